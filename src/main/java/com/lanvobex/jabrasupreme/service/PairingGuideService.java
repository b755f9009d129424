/*
 * Opens the system Bluetooth settings and lays a pairing-guide panel over them. All of this
 * happens in onCreate, so starting the service again while it runs adds no second panel. The panel
 * is a non-focusable system-alert window at the bottom of the screen. Its close button removes the
 * window and stops the service.
 */
package com.lanvobex.jabrasupreme.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvobex.jabrasupreme.R;
import com.lanvobex.lib.log.AppLog;

/**
 * Opens the system Bluetooth settings and lays the pairing guidance over them until its close
 * button is pressed.
 */
public class PairingGuideService extends Service {
    public static final String CLASS_NAME = "PairingGuideService";

    View mOverlay;

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.msg(CLASS_NAME, "Opening Bluetooth settings with the guide");
        // A Service has no task of its own, so an activity started from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        mOverlay = LayoutInflater.from(this).inflate(R.layout.pairing_guide, null);
        ((TextView) mOverlay.findViewById(R.id.textinfo)).setText(R.string.pairing_guidance_text);
        mOverlay.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The captured WindowManager removes the same window that was added below.
                wm.removeView(mOverlay);
                stopSelf();
            }
        });
        // TYPE_SYSTEM_ALERT draws the panel above other apps' windows. FLAG_NOT_FOCUSABLE leaves
        // key input to the settings screen underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        wm.addView(mOverlay, params);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
