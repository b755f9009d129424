package com.lanvobex.jabrasupreme.service;

import android.content.Intent;

import com.lanvobex.jabrasupreme.App;

/**
 * Screens' requests to the headset: each starts JabraServiceConnector with the command, and for a
 * setter its value, as intent extras.
 */
public class JabraServiceUtils {
    public static final String CLASS_NAME = "JabraServiceUtils";

    public static final String EXTRA_CMD = "cmd";
    public static final String EXTRA_VALUE = "value";

    /**
     * Without a value extra the connector treats the command as a get.
     */
    public static void get(String cmd) {
        App.getContext().startService(new Intent(App.getContext(), JabraServiceConnector.class)
                .putExtra(EXTRA_CMD, cmd));
    }

    /**
     * The value extra is set even for a null value, so the connector still treats it as a set.
     */
    public static void set(String cmd, String value) {
        App.getContext().startService(new Intent(App.getContext(), JabraServiceConnector.class)
                .putExtra(EXTRA_CMD, cmd).putExtra(EXTRA_VALUE, value));
    }
}
