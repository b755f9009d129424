/*
 * Embeds CallLogActivity as a child activity named "map" and shows its window as this screen's
 * content; the child is removed on every pause and started fresh on every resume.
 */
package com.lanvobex.jabrasupreme.activities;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

public class CallLogMapHandlerActivity extends ActivityGroup {
	LocalActivityManager manager = getLocalActivityManager();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		addMapView();
		manager.dispatchCreate(icicle);
		manager.dispatchResume();
	}

	@Override
	protected void onResume() {
		super.onResume();
		addMapView();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeMapView();

	}
	
	private void addMapView() {
		// Clearing first makes each call replace any running child; onCreate and onResume both
		// call this, so first launch starts the child twice.
		removeMapView();
		Intent mapIntent = new Intent(this, CallLogActivity.class);
		Window w = 
				manager.startActivity("map", mapIntent);
		setContentView(w.getDecorView());
	}
	
	private void removeMapView() {
		// Swapping in an empty view detaches the child's decor view before its activity is
		// removed.
		setContentView(new FrameLayout(this));
		manager.removeAllActivities();
	}
}
