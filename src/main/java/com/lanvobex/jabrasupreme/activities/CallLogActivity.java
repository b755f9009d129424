package com.lanvobex.jabrasupreme.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.lanvobex.jabrasupreme.App;
import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.data.Caller;
import com.lanvobex.jabrasupreme.overlay.MyItemizedOverlay;
import com.lanvobex.jabrasupreme.overlay.MyOverlayItem;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;
import com.lanvobex.lib.log.AppLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Shows stored calls as a list and as map pins. The two views are switched with a ViewFlipper, and
 * the list and grouping state is kept in static fields.
 */
public class CallLogActivity extends MapActivity implements View.OnTouchListener {
	// Debug info
	public static final String CLASS_NAME="CallLogActivity";
	
	// Caller list
	public static ArrayList<Caller> callers=new ArrayList<Caller>();
	/**
	 * Holds the grouped child caller chosen from the list when its pin is a group's top caller
	 * instead of itself.
	 */
	public static Caller selCaller=null;
	public static boolean isSelectedChildCaller = false;
	public static int mapZoomLevel=-1;
	/**
	 * The grouping threshold in degrees is distanceVariable / 2^zoom. At zoom 15 that is 50/32768
	 * ≈ 0.0015; at zoom 10 it is 50/1024 ≈ 0.049.
	 */
	static double distanceVariable=50;//distance between locs at which they are groupped, divided by 2^zoom level

	//Overlay
	static ArrayList<ArrayList<Caller>> groupedCallers=new ArrayList<ArrayList<Caller>>();
	/**
	 * Runs parallel to groupedCallers: index i of each list describes the same group.
	 */
	static ArrayList<Caller> groupedTopCallers=new ArrayList<Caller>();
	//delaycheck
	private Handler handler = new Handler();
	/**
	 * Polling period of zoomChecker, in milliseconds.
	 */
	public static final int zoomCheckingDelay=1000;
	

	ViewFlipper flipper;
	Animation slideInLeft;
	Animation slideInRight;
	Animation slideOutLeft;
	Animation slideOutRight;
	int active;

	MapView mMapView;
	MapController mMapController;
	MyItemizedOverlay overlay;
	MyOverlayItem overlayItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.call_log_actvity);

		//Adapter
		ListView list=(ListView)findViewById(R.id.call_list);
		list.setAdapter(listAdapter);
		findViewById(R.id.call_log_button_list).setOnClickListener(pageButtonListener);
		findViewById(R.id.call_log_button_map).setOnClickListener(pageButtonListener);

		flipper=(ViewFlipper)findViewById(R.id.call_log_flipper);
		// The list page is shown first, so flip() starts from the list state.
		active=R.id.call_log_button_list;
		prepareList();
		
		//Animation
		slideInLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left_noalpha);
        slideInRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_noalpha);
        slideOutLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_noalpha);
        slideOutRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right_noalpha);
                
       // Map Start
     	mMapView = new MapView(this, getLicenseKey(this));
     	mMapView.setBuiltInZoomControls(false);
     	((FrameLayout) this.findViewById(R.id.call_map)).removeAllViews();
     	((FrameLayout) findViewById(R.id.call_map)).addView(mMapView);
     	mMapView.setClickable(true);
     	mMapController = mMapView.getController();

     	mMapView.setOnTouchListener(this);
     	// Grouping needs mMapView for its zoom level, so it runs only after the map exists.
     	prepareOverlayData();
     	prepareMap();
     	
	}
	//delay checker (delay zoomChecker)
	private Runnable zoomChecker = new Runnable(){
		   // Zoom changes are polled rather than observed, so pins are regrouped at most once per
		   // zoomCheckingDelay.
		   public void run() {
			   // check is zoomlevel changed, if so - rebuildOverlay
			   if(CallLogActivity.mapZoomLevel!=mMapView.getZoomLevel()){
				   
				   CallLogActivity.mapZoomLevel=mMapView.getZoomLevel();
		    	   prepareOverlayData();
		    	   prepareMap();
			   }
			   // Removing before posting keeps only one pending zoomChecker, even if onResume
			   // posted another.
			   handler.removeCallbacks(zoomChecker);
			   handler.postDelayed(zoomChecker, zoomCheckingDelay);  
		   	}
		};

	
	
	//adapter to control listview and provide data changing/reloading
	BaseAdapter listAdapter=new BaseAdapter() {
		@Override
		public int getCount() {
			return callers.size();
		}
		@Override
		public Object getItem(int position) {
			return callers.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			
			// Rows are recycled, so views are looked up once and kept in the tag.
			if(convertView==null){
				AppLog.msg(CLASS_NAME, "Recreating view");
				LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v=inflater.inflate(R.layout.call_log_view, null);
				
				ViewHandler h=new ViewHandler();
				h.data=v.findViewById(R.id.call_view_content);
				h.dummy=v.findViewById(R.id.call_view_spacer);
				h.callerName=(TextView)v.findViewById(R.id.call_view_name);
				h.callTime=(TextView)v.findViewById(R.id.call_view_date);
				h.callTypeImage=(ImageView)v.findViewById(R.id.call_view_call_type);
				h.buttonCall=(ImageView)v.findViewById(R.id.call_view_button_call);
				h.buttonMap=(ImageView)v.findViewById(R.id.call_view_button_map);
				h.buttonSms=(ImageView)v.findViewById(R.id.call_view_button_sms);

				v.setTag(h);
			}
			
			ViewHandler h=(ViewHandler)v.getTag();
			Caller c=(Caller)getItem(position);
			
			// Both parts are hidden first because a recycled row may have shown the other type.
			h.data.setVisibility(View.GONE);
			h.dummy.setVisibility(View.GONE);

			// TYPE_DUMMY marks the padding items at the list's start and end. They show only the
			// spacer.
			if(c.viewType==Caller.TYPE_DUMMY){
				h.dummy.setVisibility(View.VISIBLE);
			}else{
				h.data.setVisibility(View.VISIBLE);

				h.callerName.setText(c.callerName+" / "+c.callerNumber);
				h.callTime.setText(c.callTimeText);
				
				
				// Any other callType clears the icon from a recycled row.
				switch(c.callType){
				case Caller.CALL_TYPE_INC_RECEIVED:
					h.callTypeImage.setImageResource(R.drawable.incoming);
					break;
				case Caller.CALL_TYPE_INC_MISSED:
					h.callTypeImage.setImageResource(R.drawable.missed);
					break;
				case Caller.CALL_TYPE_OUT_OUTGOING:
					h.callTypeImage.setImageResource(R.drawable.outgoing);
					break;
				default:
					h.callTypeImage.setImageDrawable(null);
				}
				// The Caller rides on each button's tag, so the shared listeners act on the row
				// that was clicked, not on the last row bound.
				h.buttonCall.setTag(c);
				h.buttonSms.setTag(c);
				h.buttonMap.setTag(c);
				

				h.buttonCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Caller c = (Caller) v.getTag();
						try {
							Intent callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + c.callerNumber));
							callIntent.setData(Uri.parse("tel:" + c.callerNumber));
						    AppLog.msg(CLASS_NAME, 
						    		"Attempting to call " + c.callerNumber);
						    startActivity(callIntent);
						} catch (Exception ex) {
							AppLog.msg(CLASS_NAME,
									"Failed to invoke call", ex);
						}

					}
				});

				h.buttonSms.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Caller c = (Caller) v.getTag();
						try {
							Intent smsIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("sms:" + c.callerNumber));
							smsIntent.setData(Uri.parse("sms:" + c.callerNumber));
						    AppLog.msg(CLASS_NAME,
						    		"Attempting to invoke SMS app " + c.callerNumber);
						    startActivity(smsIntent);
						} catch (Exception ex) {
							AppLog.msg(CLASS_NAME,"Failed to invoke SMS app", ex);
						}

					}
				});			
				
				h.buttonMap.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						isSelectedChildCaller=false;

						//Check if clicked item is top item or contained
						Caller caller = (Caller) v.getTag();
						
						// Only a group's top caller has a pin. For a child, the group's pin is
						// selected and the child is kept in selCaller.
						if (!isTopItem(caller)){
							//getHigher caller for contained item
							CallLogActivity.selCaller=caller;
							caller=getTopItem(caller);
							isSelectedChildCaller=true;
						}
						//If top caller - nothing changes
						
						if(caller.locLatitude==0.0 && caller.locLongitude==0.0){
							Toast.makeText(v.getContext(),  
									"Location Not Available", 
									Toast.LENGTH_SHORT).show();

							AppLog.msg(CLASS_NAME, "Location Not Available");
						} else {
							// GeoPoint takes microdegrees, so 56.95° becomes 56950000.
							GeoPoint p = new GeoPoint(
									(int) (caller.locLatitude * 1000000),
									(int) (caller.locLongitude * 1000000));
							
							flip(findViewById(R.id.call_log_button_map));
							//Only force Map prepare data if map is not built already
							if (CallLogActivity.this.overlay==null){
								prepareOverlayData();
						     	prepareMap();
							}
							
							CallLogActivity.this.overlay.selectBalloonById(caller.id);
							mMapController.animateTo(p);
							mMapController.setZoom(15);
							// Recording the zoom here keeps zoomChecker from regrouping just
							// because of this setZoom.
							mapZoomLevel=15;
						}
					}
				});
			}
			return v;
		}

		class ViewHandler {

			View data;
			View dummy;

			TextView callerName;
			TextView callTime;

			ImageView callTypeImage;

			ImageView buttonCall;
			ImageView buttonMap;
			ImageView buttonSms;
		}
	};
	
	float lastX=0;
	float lastY=0;
	
	@Override
	public boolean onTouch(View view, MotionEvent event) { 
		isSelectedChildCaller = false;
		
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        lastX = event.getX();
	        lastY = event.getY();
	    }
	    if (event.getAction() == MotionEvent.ACTION_UP) {
	        // A touch that moves less than 5 px on both axes between down and up counts as a tap.
	        if(   ( Math.abs(event.getX()-lastX)< 5 ) && ( Math.abs( event.getY()-lastY ) < 5 ) &&callers.size()>0) {
	        //a tap without movement hides the balloons
        	 overlay.hideActiveBalloon();
        	 overlay.hideOtherBalloons();
	       }
	        
	    }
	    
	    //after processing - pass it for map
		mMapView.onTouchEvent(event);
		return true;
	}
	
	View.OnClickListener pageButtonListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			flip(view);
			
		}
	};
	
	private void flip(View view) {
		switch(view.getId()){
		case R.id.call_log_button_list:
			// Each branch flips only when the other page is active, so repeated clicks on the same
			// button do nothing.
			if(active==R.id.call_log_button_map){
				flipper.setInAnimation(slideInLeft);
				flipper.setOutAnimation(slideOutRight);
				flipper.showPrevious();
				active=R.id.call_log_button_list;
			}
			break;
		case R.id.call_log_button_map:
			if(active==R.id.call_log_button_list){
				flipper.setInAnimation(slideInRight);
				flipper.setOutAnimation(slideOutLeft);
				flipper.showNext();
				active=R.id.call_log_button_map;
				
				// Index 0 is the leading padding item, so index 1 is the newest real call.
				if(callers.size()>1){
					GeoPoint p = new GeoPoint(
							(int) (callers.get(1).locLatitude * 1000000),
							(int) (callers.get(1).locLongitude * 1000000));
					mMapController.animateTo(p);
					
				}
				mMapController.setZoom(15);
			}
			break;
		}
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The list, groups and overlay are rebuilt on every focus change, whether gained or lost.
		prepareList();
		prepareOverlayData();
		prepareMap();
	}
	
	void prepareList(){
		DataStore store = DataStore.getDB("callerDB");
		final ArrayList<DataRecord> data = store.getRecords();

		AppLog.msg(CLASS_NAME, "PrepareList called");
		
		if(data.size()>0 ){
			//Check is there was updates in DB and rebuild list if updates available
			
			if(store.getRecords().size()!=callers.size()-2){//-2 because with dummy items we add 2 more items.
				
				AppLog.msg(CLASS_NAME, "Preparing list");
				callers=new ArrayList<Caller>();
				
				//make dummy for list
				Caller callerDummy = new Caller();
				callerDummy.viewType = Caller.TYPE_DUMMY;
				//add dummy item to start of  array list
				callers.add(callerDummy);
				
				//set for callTime formatting
				final Calendar cal = Calendar.getInstance();
				String format = "dd.MM.yyyy HH:mm";
				// For example, 14.03.2012 09:05.
				final SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				
				//newest records go on top, so iterate from the end
				for (int i = data.size()-1; i >=0; i--) {
					try {
						Caller c = new Caller();
						c.callerName=lookupName(data.get(i).get("callerNumber"));
						c.callerNumber=data.get(i).get("callerNumber");
						c.callTime = Long.parseLong(data.get(i).get("callTime"));
						c.callType = Integer.parseInt(data.get(i).get("callType"));
						
						cal.setTimeInMillis(c.callTime);
						Date d = cal.getTime();
						
						c.callTimeText = dateFormat.format(d);
						
						
						try
						{
							c.locLatitude = Double.parseDouble(data.get(i).get("locLatitude"));
							c.locLongitude = Double.parseDouble(data.get(i).get("locLongitude"));
						}
						catch(NumberFormatException nfe){
						    c.locLatitude=0;
						    c.locLongitude=0;
						}
						
						c.id=Integer.parseInt(data.get(i).get("id"));
						
						c.viewType=Caller.TYPE_DATA;
						
						callers.add(c);
					} catch (Exception ex) {
					}
				}
				
				//make dummy for list
				callerDummy = new Caller();
				callerDummy.viewType = Caller.TYPE_DUMMY;
				//add dummy item to end of array list
				callers.add(callerDummy);
				
				// callers was replaced with a new list, and the adapter reads the static field on
				// each call, so it only needs notifying.
				listAdapter.notifyDataSetChanged();
				
			} else {
				AppLog.msg(CLASS_NAME, "List Already prepared");
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// This runs on every resume because records may have been added while the activity was
		// hidden.
		prepareList();
        // Start timing checker
		handler.postDelayed(zoomChecker, zoomCheckingDelay);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(zoomChecker);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Selects the Maps key that matches how the installed package was signed.
	 */
	private String getLicenseKey(Context c) {
		String result = "";

		if (isDebugBuild(c)) {
			result = getResources().getString(R.string.map_debug_key);
		} else {
			result = getResources().getString(R.string.map_release_key);
		}

		return result;
	}
	
	// Attempt to determine whether the application is installed on a debug
	// or a release build.
	
	protected static final int DEBUG_SIGNATURE_HASH = 678212088;

	/**
	 * Debug means one of the package's signatures has a hashCode equal to DEBUG_SIGNATURE_HASH.
	 * Other hashes are logged. If the package is not found, this returns false.
	 */
	public static Boolean isDebugBuild(Context context) {
		boolean isDebug = false;

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);

			Signature[] sigs = pInfo.signatures;
			for (Signature sig : sigs) {
				if (sig.hashCode() == DEBUG_SIGNATURE_HASH) {
					isDebug = true;
					break;
				} else {
					// log the hash of a non-matching signature
					AppLog.msg(CLASS_NAME, "Maps", sig.hashCode());
				}
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		AppLog.msg(CLASS_NAME, "Maps", "This is a "
				+ (isDebug ? "debug" : "release") + " build!");

		return isDebug;
	}
	
	//Lookup name from contact DB
	private String lookupName(final String number){
		String callerName = null;

		if (number != null && number.length() > 0) {
			String encodedNumber = Uri.encode(number);
			ContentResolver localContentResolver;
			
			localContentResolver = App.getContext().getContentResolver();

			Cursor c = localContentResolver.query(
					Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							encodedNumber), new String[] { 
									ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

			if (c.moveToFirst()) {
				callerName = c.getString(c.getColumnIndexOrThrow(
						ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
			c.close();

			// Still can't find the caller name, resort to using the phone
			// number.
			if (callerName == null) {
				callerName = number;
			}
		}

		return callerName;
		
	}
		
	//Prepare overlayMap (pass 1 overlay object from resources and edit items in it)
    public void prepareMap(){
		
		//Prepare map or edit existing!! get map overlays in case we change them and need to delete
		List<Overlay> mapOverlays = mMapView.getOverlays();
		
		AppLog.msg(CLASS_NAME, "PREPARING MAP OVERLAY");
		
		//Add Items only if we did have something in ovelrayItem Array!
		if(groupedTopCallers.size()>0){
			//hide Balloon confirm
	        for (Overlay o: mapOverlays) {
	            // Open balloons are hidden first, before the overlay they belong to is dropped.
	            if (o instanceof MyItemizedOverlay) {
	                ((MyItemizedOverlay)o).hideOtherBalloons();
	                ((MyItemizedOverlay)o).hideActiveBalloon();
	            }
	        }
	        //remove old overlay
			mapOverlays.remove(overlay);
			
			//Get drawable for markers on map 
	        Drawable drawable = getResources().getDrawable(R.drawable.map_pin);
	        
	        //make overlay
	        overlay = new MyItemizedOverlay(drawable, mMapView);
	        // Each top caller becomes one pin, identified by its caller id so selectBalloonById
	        // can find it.
	        overlay.setBalloonBottomOffset(0);
	        //Register new overlay to maps
		    mapOverlays.add(overlay);

		    for(int i=0;i<groupedTopCallers.size();i++){
		    	//Get caller from topCallers where received callers contained in balloon callers (ArrayList<ArrayList<Caller>>)
		    	Caller caller = groupedTopCallers.get(i);
		    	overlayItem = new MyOverlayItem(new GeoPoint(
						(int) (caller.locLatitude * 1000000),
						(int) (caller.locLongitude * 1000000)),
						caller.callerName, String.valueOf(caller.callTime) );
		    	overlayItem.setId(caller.id);
			    overlayItem.setMarker(drawable);
			    
			    //Set hidden item count
			    overlayItem.setHiddenItemCount(getHiddenItemCount(caller));
			    AppLog.msg(CLASS_NAME, overlayItem.getHiddenItemCount());
	        	//Add overlay to the mapOverlay
		        overlay.addOverlay(overlayItem);
		    }

		    //Hide empty overlays
		    if(overlay.getOverlayItems().size()<1) {
		    	mapOverlays.remove(overlay);
		    }
		    
		    //force map overlay rebuilding and createing objects (like balloons)
		    mMapView.invalidate();
		}
	}
    
    //Prepare groupedCallers and groupedTopCallers
    //set CallLogActivity.distanceVariable to set distance on what callers are greped
    //NOT SORTED (simple approach)
	private void prepareOverlayData() {
		groupedCallers=new ArrayList<ArrayList<Caller>>();
		groupedTopCallers=new ArrayList<Caller>();
		
		int zoomLevel = mMapView.getZoomLevel();
		AppLog.msg(CLASS_NAME, "ZOOOM LEVEL", zoomLevel);
		// a caller joins every group whose top caller is closer than distanceVariable / 2^zoomLevel
		Caller c;

		for(int callerPos=0;callerPos<callers.size();callerPos++){
			c=callers.get(callerPos);
			// The padding items at the list's ends have no call, so they get no pin.
			if(c.viewType==Caller.TYPE_DUMMY) continue;
			boolean grouped = false;
			
			for(int j=0; j<groupedTopCallers.size(); j++){
				//get distance for current zoom
				if(Math.abs(groupedTopCallers.get(j).locLatitude-c.locLatitude)<distanceVariable/Math.pow(2, zoomLevel) && 
						Math.abs(groupedTopCallers.get(j).locLongitude-c.locLongitude)<distanceVariable/Math.pow(2, zoomLevel)){
					
					//Add to group of top callers (callers contained in balloon)
					groupedCallers.get(j).add(c);
					
					AppLog.msg(CLASS_NAME, "hidden",  c.callTimeText+ "   _ lat "+c.locLatitude+" _ lon "+ c.locLongitude);

					grouped = true;
				}
			}

			if(!grouped){
				AppLog.msg(CLASS_NAME, "unsorted",  c.callTimeText+ "   _ lat "+c.locLatitude+" _ lon "+ c.locLongitude);
				groupedCallers.add(new  ArrayList<Caller>());
				// The new group's index equals the current size of groupedTopCallers, so both
				// lists stay aligned.
				groupedCallers.get(groupedTopCallers.size()).add(c);
				groupedTopCallers.add(c);
			}	
		}
	}	

	/**
	 * Return how many items behind each caller top item
	 */
	private int getHiddenItemCount(Caller caller){
		int ret = -1;
		int size = groupedTopCallers.size();
		
		for (int i = 0; i < size; i++) {
			Caller topCaller = groupedTopCallers.get(i);
			
			if (caller.id == topCaller.id){
				ret = groupedCallers.get(i).size();
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Return hidden callers behind each caller top item
	 */
	public static ArrayList<Caller> getHiddenCallers(Caller caller){
		ArrayList<Caller> ret = null;
		int size = groupedTopCallers.size();
		
		for (int i = 0; i < size; i++) {
			Caller topCaller = groupedTopCallers.get(i);
			
			if (topCaller.id == caller.id){
				ret = groupedCallers.get(i);
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Check is caller is top item in balloon list 
	 */
	private boolean isTopItem(Caller c){
		boolean result = false;
		for (Caller topCaller : groupedTopCallers) {
			if (c.id == topCaller.id){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Get top item for selected caller 
	 */
	private Caller getTopItem(Caller caller) {
		Caller topCaller = null;
		
		int size = groupedCallers.size();
		for (int i = 0; i < size; i++) {
			ArrayList<Caller> group = groupedCallers.get(i);
			if (group.contains(caller)){
				topCaller = groupedTopCallers.get(i);
				break;
			}
		}
		return topCaller;
	}
}
