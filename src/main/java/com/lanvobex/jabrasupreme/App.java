/*
 * Runs once when the process starts: it starts the service connector, keeps a static context, sets
 * up logging and creates two databases.
 */
package com.lanvobex.jabrasupreme;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanvobex.jabrasupreme.service.JabraServiceConnector;
import com.lanvobex.lib.data.DataStore;
import com.lanvobex.lib.log.AppLog;

public class App extends Application {
	public static final String CLASS_NAME = "App"; 
	
    /**
     * Null until onCreate runs; the service's own onCreate runs after this method returns, so it
     * sees the value already set.
     */
    private static Context sContext;	
    public static Context getContext() { return sContext; }

    @Override
    public void onCreate()
    {    	
    	super.onCreate(); 	
        this.startService(new Intent(this, JabraServiceConnector.class));
        sContext = this;
        
        AppLog.init("JabraSupreme", false, false);
        AppLog.msg(CLASS_NAME, "Application startup");               
        
        // Column names and types are matched by position, for example callerNumber TEXT and
        // callType INTEGER; both arrays hold five entries.
        DataStore.initDB(this, "callerDB", 2, 
        		new String[]{"callerNumber", "callType", "callTime", "locLatitude", "locLongitude"}, 
        		new String[]{"TEXT", "INTEGER", "NUMERIC", "NUMERIC", "NUMERIC"});
        
        // Same layout as above, with three matched columns.
        DataStore.initDB(this, "notesDB", 3, 
        		new String[]{"filename", "title", "time"}, 
        		new String[]{"TEXT", "TEXT", "NUMERIC"});
    }    
}
