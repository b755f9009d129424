/*
 * Builds the map balloon shown over a call marker. The constructor inflates the balloon layout
 * once, setData fills it for a given marker, and a tap on the balloon opens the extra-callers
 * screen for that marker's id. Caller details come from static state held by CallLogActivity, so
 * its callers list or selected caller must be set before setData runs.
 */
package com.lanvobex.jabrasupreme.overlay;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.activities.AdditionalCallersActivity;
import com.lanvobex.jabrasupreme.activities.CallLogActivity;
import com.lanvobex.jabrasupreme.data.Caller;
import com.lanvobex.lib.log.AppLog;

public class BalloonOverlayView<Item extends MyOverlayItem> extends FrameLayout
{	
	public static final String CLASS_NAME = "BalloonOverlayView";
	TextView title;
	TextView date;
	TextView info;
	ImageView image;
	LinearLayout layout;	
	Context context;	
	int objectIndex;
	/**
	 * balloonBottomOffset becomes the bottom padding, and each side gets 10 pixels.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset)
	{
		super(context);		
		this.context=context;
		
		setPadding(10, 0, 10, balloonBottomOffset);
		
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		
		LayoutInflater  inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing layout as the root attaches the inflated views to it, so the lookups below
		// search inside that container.
		View v = inflater.inflate(R.layout.balloon_overlay, layout);
	    
		title = (TextView) v.findViewById(R.id.balloon_view_name);
		date = (TextView) v.findViewById(R.id.balloon_view_date);
		info = (TextView) v.findViewById(R.id.balloon_view_more_info);
		image = (ImageView)v.findViewById(R.id.balloon_view_call_type);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = 0;
		
		addView(layout, params);
	}
	/**
	 * Sends the marker's id under the key "id" so the opened screen can find the matching call.
	 */
	public void onBalloonTap(Item item){		
		Intent i = new Intent(context, AdditionalCallersActivity.class);
		i.putExtra("id", item.getId());
		context.startActivity(i);
	}
	public void setObjectIndex(int objectIndex){
		this.objectIndex=objectIndex;
	}
	public void setData(Item item)
	{
		AppLog.msg(CLASS_NAME, "setData");
		Caller caller;
		// When a child caller is selected, its details are shown whichever item is passed in.
		// Otherwise the item's id is looked up in the shared callers list.
		if(CallLogActivity.isSelectedChildCaller){
			caller=CallLogActivity.selCaller;
			AppLog.msg(CLASS_NAME, "is not top item");
		}else{
			AppLog.msg(CLASS_NAME, "is top item");
			caller=Caller.getCallerById(item.getId(), CallLogActivity.callers);
		}
		title.setText(caller.callerName);
		date.setText(String.valueOf(caller.callTimeText));	
		
		// Call types other than the three known codes leave the icon as it was before.
		switch (caller.callType) {
		case Caller.CALL_TYPE_INC_RECEIVED:
			image.setImageResource(R.drawable.incoming);
			break;
		case Caller.CALL_TYPE_INC_MISSED:
			image.setImageResource(R.drawable.missed);
			break;
		case Caller.CALL_TYPE_OUT_OUTGOING:
			image.setImageResource(R.drawable.outgoing);
			break;			
		default:
			break;
		}
		// The message shows hiddenItemCount minus one, so it appears only for counts above 1. A
		// count of 3 puts 2 between the two strings.
		if(item.getHiddenItemCount()>1){
			info.setVisibility(View.VISIBLE);
			info.setText(getContext().getResources().getString(R.string.map_more_before_x)+" "+(item.getHiddenItemCount()-1)+" "+getContext().getResources().getString(R.string.map_more_after_x));
		}else{
			info.setVisibility(View.GONE);
		}		
	}
}
