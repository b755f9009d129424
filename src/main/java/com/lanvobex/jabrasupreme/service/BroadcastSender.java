package com.lanvobex.jabrasupreme.service;

import android.content.Intent;

import com.lanvobex.jabrasupreme.App;
import com.lanvobex.jabrasupreme.Const;
import com.lanvobex.lib.log.AppLog;

/**
 * Broadcasts headset events as intents with the "JabraIntentFilter" action.
 * You may listen for those events via a BroadcastReceiver.
 * <p/>
 * Event types: battery level, sound mode (P1-3), anc level, audio actions,
 * connection changes and headset version.
 */
public class BroadcastSender {
    /**
     * Used as the log tag for every broadcast this class sends.
     */
    public static final String CLASS_NAME = "BroadcastSender";

    public static final int TYPE_BATTERY_LEVEL = 0;
    public static final int TYPE_SOUND_MODE = 1;
    public static final int TYPE_ANC_LEVEL = 2;
    public static final int TYPE_AUDIO_ACTION = 3;
    public static final int TYPE_VERSION = 4;
    /**
     * Kept far from the 0..4 event codes so a connection event never collides with a headset value
     * type.
     */
    public static final int TYPE_CONNECTION = 999;

    public static final String INTENT_KEY_TYPE = "type";
    public static final String INTENT_KEY_DATA = "data";

    public static final String CONNECTION_DISCONNECTED = "disconnected";
    public static final String CONNECTION_CONNECTED = "connected";
    public static final String CONNECTION_IN_PROGRESS = "connecting";

    /**
     * Sound modes travel as zero-based strings, so P1 arrives as "0".
     */
    public static final String SOUND_MODE_P1 = "0";
    public static final String SOUND_MODE_P2 = "1";
    public static final String SOUND_MODE_P3 = "2";

    public static final String AUDIO_ACTION_START_RECORDING = "startRecording";
    public static final String AUDIO_ACTION_STOP_RECORDING = "stopRecording";
    public static final String AUDIO_ACTION_TOGGLE_RECORDING = "toggleRecording";

    /**
     * Sent as data when the headset cannot report the requested value.
     */
    public static final String NOT_SUPPORTED = "-1";
    /**
     * Broadcast an event of type {@param type} with empty data.
     *
     * @param type - see TYPE_ variables in {@link BroadcastSender} class above.
     */
    public static void send(int type) {
        log(type, "no data");
        // Receivers get an empty string rather than a missing extra, so reading INTENT_KEY_DATA
        // never yields null for these events.
        send(type, "");
    }

    /**
     * Broadcast {@param data} of type {@param type}. Does not add any extra parsing.
     * Just sends the data as is via Intent#putExtra.
     *
     * @param type - see TYPE_ variables in {@link BroadcastSender} class above.
     * @param data
     */
    public static void send(int type, String data) {
        log(type, data);
        // Receivers must filter on this exact action string; changing it silently cuts off every
        // listener.
        Intent intent = new Intent(Const.JABRA_INTENT_FILTER);
        intent.putExtra(INTENT_KEY_TYPE, type);
        intent.putExtra(INTENT_KEY_DATA, data);
        App.getContext().sendBroadcast(intent);
    }

    /**
     * Logging only; the broadcast data is not altered, e.g. battery "80" is logged as "80%" but
     * sent as "80".
     */
    private static void log(int t, String data) {
        String type = String.valueOf(t);
        switch (t) {
            case TYPE_BATTERY_LEVEL:
                type = "Battery Level";
                data = data + "%";
                break;
            case TYPE_ANC_LEVEL:
                type = "ANC";
                break;
            case TYPE_SOUND_MODE:
                type = "SoundMode";
                break;
            case TYPE_CONNECTION:
                type = "Connection";
                break;
        }
        AppLog.msg(CLASS_NAME, "Broadcast", type, data);
    }
}
