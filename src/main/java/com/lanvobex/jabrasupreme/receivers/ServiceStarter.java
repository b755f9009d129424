/*
 * Starts the JabraServiceConnector service whenever this receiver gets any broadcast it is
 * registered for, without reading the intent.
 */
package com.lanvobex.jabrasupreme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvobex.jabrasupreme.service.JabraServiceConnector;

public class ServiceStarter extends BroadcastReceiver {	
	public static final String CLASS_NAME = "ServiceStarter";	
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context,JabraServiceConnector.class));		
		
	}
	
}
