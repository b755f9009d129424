/*
 * Map OverlayItem that also carries an integer id, used to look up its caller, and a hidden-item
 * count that BalloonOverlayView turns into a more-callers note.
 */
package com.lanvobex.jabrasupreme.overlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MyOverlayItem extends OverlayItem {
	int overlayItemId;
	int hiddenItemCount=0;
	
	public MyOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);		
	}
	public void setId(int id){
		this.overlayItemId=id;
	}
	public int getId(){
		return overlayItemId;
	}
	public int getHiddenItemCount(){
		return hiddenItemCount;
	}
	public void setHiddenItemCount(int count){
		this.hiddenItemCount=count;
	}
}
