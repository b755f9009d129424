/*
 * Logs each phone call with its location by reacting to call-state and outgoing-call broadcasts.
 * Per-call state lives in the default SharedPreferences through the is, get, set and delete
 * helpers, so values survive between broadcasts. A non-idle state marks the call active, grabs the
 * last network location, and starts GPS updates plus a watcher thread. The number and call type
 * come from the intent extras. An idle state writes one record to the callerDB DataStore through
 * putData and clears the in-call flag, which makes the watcher and the listener drop GPS updates.
 */
package com.lanvobex.jabrasupreme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.lanvobex.jabrasupreme.App;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;
import com.lanvobex.lib.log.AppLog;

public class CallEventReceiver extends BroadcastReceiver{
	public static final String CLASS_NAME="CallEventReceiver";
	public static final String DATA_LONGITUDE = "JabraLongitude";
	public static final String DATA_LATITUDE = "JabraLatitude";
	public static final String DATA_CALLER_NUMBER = "JabraCallerNumber";
	public static final String DATA_CALL_TYPE = "JabraCallType";
	public static final String DATA_CALL_ID = "JabraCallId";
	public static final String STATE_IN_CALL = "JabraCallStarted";
	public static final String STATE_LOG_RECORD_NEEDED = "JabraLogRecordNeeded";
	private static final String NUMBER_UNKNOWN = "unknown";
	/**
	 * Shared by all instances, so values set during ringing are still there when the idle
	 * broadcast arrives.
	 */
	SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
	static Location location;
	static DataStore store;	 
	LocationManager mlocManager; 
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		AppLog.msg(CLASS_NAME, "Ring Ring Ring");
		mlocManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			AppLog.msg(CLASS_NAME, "intent ", (intent.getExtras().containsKey("state") ? "HAS" : "DON'T HAVE"), " STATE");
			AppLog.msg(CLASS_NAME, intent.getExtras().getString("state"));			
			// Idle means the call ended: write the pending log record, then clear the in-call flag
			// so the watcher thread and location listener stop. A number on it is not kept for the
			// next call.
			if(intent.getExtras().getString("state").equals(TelephonyManager.EXTRA_STATE_IDLE)){
				AppLog.msg(CLASS_NAME, "putting record in onReceive");
				putData();	
				set(STATE_IN_CALL, false);
				return;
			}else{
				
				// An OFFHOOK while type "2" is stored changes it to "1", matching Caller's missed
				// and received codes.
				if(intent.getExtras().getString("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)&&get(DATA_CALL_TYPE).equals("2")){
					set(DATA_CALL_TYPE, "1");
				}				
				try {
					// getLastKnownLocation can return null. The catch below then skips both
					// coordinates and leaves any values already stored.
					location = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					set(DATA_LATITUDE, String.valueOf(location.getLatitude()));
					set(DATA_LONGITUDE, String.valueOf(location.getLongitude()));
				} catch (NullPointerException e) {
					
				}
								
				set(STATE_IN_CALL, true);					
				set(STATE_LOG_RECORD_NEEDED, true);				
				// Zero minimum time and distance ask for every GPS fix. mlocListener keeps the
				// first accurate one, and the watcher removes the listener when the call ends.
				mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
				// Polls the in-call flag set just above, so it must start after that flag is true
				// or it would remove updates at once.
				updateWatcher.start();
			}
		} catch (NullPointerException e) {			
			// An intent whose extras lack "state" throws here from the equals call and still goes
			// on to the number handling below.
			AppLog.msg(CLASS_NAME, e);
		}
		
		// Only non-idle states reach here. incoming_number sets type "2" and the outgoing number
		// extra sets "3". With neither, "unknown" is stored only when no number is saved yet, so a
		// number stored while ringing is not replaced by a later OFFHOOK without one.
		String number=NUMBER_UNKNOWN;		
		Bundle b = intent.getExtras();
		if(b.containsKey("incoming_number")){
			number =b.getString("incoming_number");
			set(DATA_CALL_TYPE, "2");
		}else if(b.containsKey("android.intent.extra.PHONE_NUMBER")){
			number =b.getString("android.intent.extra.PHONE_NUMBER");
			set(DATA_CALL_TYPE, "3");
		}
		if(number.equals(NUMBER_UNKNOWN)){
			if(!exist(DATA_CALLER_NUMBER)){
				set(DATA_CALLER_NUMBER, number);
			}
		}else{
			set(DATA_CALLER_NUMBER, number);
		}		
	}
	/**
	 * Reads the values first, then writes at most one record per call: the needed flag is cleared
	 * before writing, so a second idle broadcast finds it false. Missing coordinates read as ""
	 * and are saved as 0. The call type is not deleted and stays stored into the next call.
	 */
	void putData(){
		String lat = get(DATA_LATITUDE);
		String lon = get(DATA_LONGITUDE);
		String number = get(DATA_CALLER_NUMBER);
		String callType = get(DATA_CALL_TYPE);
		if(is(STATE_LOG_RECORD_NEEDED)){
			AppLog.msg(CLASS_NAME, "trying to write record");
			set(STATE_LOG_RECORD_NEEDED, false);
			AppLog.msg(CLASS_NAME, "getting DB");
			store = DataStore.getDB("callerDB");
			DataRecord record = store.createRecord();
			AppLog.msg(CLASS_NAME, "writting data");
			if(lat!=null&&lat.length()>0){
				record.put("locLatitude", lat);
				record.put("locLongitude", lon);
			}else{
				record.put("locLatitude", 0);
				record.put("locLongitude", 0);
			}
			record.put("callerNumber", number);				
			record.put("callType", callType);
			record.put("callTime", System.currentTimeMillis());
			store.putRecord(record, true);
			delete(DATA_LATITUDE);
			delete(DATA_LONGITUDE);
			delete(DATA_CALLER_NUMBER);
		}
	}
	
	// Stops location updates once the call has ended.
	Thread updateWatcher = new Thread(new Runnable() {
		
		@Override
		public void run() {
			// Checks the shared flag once a second. An interrupt only ends the current sleep.
			while(is(CallEventReceiver.STATE_IN_CALL)){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {		
				}
			}
			mlocManager.removeUpdates(mlocListener);
		}
	});
	LocationListener mlocListener = new LocationListener(){
		@Override
		public void onLocationChanged(Location location) {			
			// Accuracy is in meters: a fix of 150 is ignored and updates continue, while a fix of
			// 40 is saved and stops them.
			if(location.getAccuracy()<100){
				set(DATA_LATITUDE, String.valueOf(location.getLatitude()));
	            set(DATA_LONGITUDE, String.valueOf(location.getLongitude()));
	            mlocManager.removeUpdates(this);
	        }			
			// Also stops updates once the call is over, even if no fix was accurate enough.
			if(!is(CallEventReceiver.STATE_IN_CALL)){
	            mlocManager.removeUpdates(this);
	        }
		}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	/**
	 * Missing keys count as false.
	 */
	private boolean is(String s){
		if(shp.getBoolean(s, false)){
			AppLog.msg(CLASS_NAME, "GET", s, "TRUE");
		}else{
			AppLog.msg(CLASS_NAME, "GET", s, "FALSE");
		}
		return shp.getBoolean(s, false);
	}
	/**
	 * Missing keys return "" and never null, which putData and the type check in onReceive depend
	 * on.
	 */
	private String get(String s){
		AppLog.msg(CLASS_NAME, "GET", s, shp.getString(s, ""));
		return shp.getString(s, ""); 
	}
	/**
	 * Only Boolean and String values are written, each committed synchronously. Values of any
	 * other type are ignored.
	 */
	private void set(String parameter, Object value){
		AppLog.msg(CLASS_NAME, "SET", parameter, value);
		if(value instanceof Boolean){
			shp.edit().putBoolean(parameter, (Boolean) value).commit();
		}else if(value instanceof String){
			shp.edit().putString(parameter, (String) value).commit();
		} 
	}

	private void delete(String parameter){
		shp.edit().remove(parameter).commit();
	}
	private boolean exist(String parameter){
		return shp.contains(parameter);
	}
		
}
