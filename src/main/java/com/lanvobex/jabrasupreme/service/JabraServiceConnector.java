/*
 * Bridges the app's screens and the separate headset-service app over Messengers. onCreate binds
 * that service; once it is connected, the connector registers for unsolicited status and button
 * focus, asks for the configuration and starts a HeadsetSearcher. onStartCommand turns the string
 * commands sent by JabraServiceUtils into service messages. Every send sets replyTo to mMessenger,
 * so answers arrive in handleAnswer, which turns them into BroadcastSender events. A not-connected
 * status makes the searcher try its next device, and onHeadsetFound selects and connects that
 * device.
 */
package com.lanvobex.jabrasupreme.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.cylarex.jabraservice.Headset;
import com.cylarex.jabraservice.JabraServiceConstants;
import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.utils.VersionChecker;
import com.lanvobex.lib.log.AppLog;

/**
 * Binds the headset-service app, connects the headset that HeadsetSearcher finds, turns the
 * screens' requests into service messages and the service's answers into BroadcastSender events.
 */
public class JabraServiceConnector extends Service implements IHeadsetFoundListener {
    public static final String CLASS_NAME = "JabraServiceConnector";
    public static final String SERVICE_PACKAGE = "com.cylarex.jabraservice";

    /**
     * The headset-service app's Messenger, null until bound.
     */
    Messenger mService = null;
    /**
     * Created once the service is connected, and dismissed in onDestroy.
     */
    HeadsetSearcher mSearcher = null;

    /**
     * The Handler is created while the service is being constructed, on the main thread, so
     * answers are handled on that thread's looper.
     */
    final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleAnswer(msg);
        }
    });

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AppLog.msg(CLASS_NAME, "Connected to", name);
            mService = new Messenger(binder);
            // The registrations go out before the configuration request, so status changes that
            // come after the reply are also received.
            send(Message.obtain(null, JabraServiceConstants.MSG_REGISTER_UNSOLICITED));
            send(Message.obtain(null, JabraServiceConstants.MSG_REGISTER_MMIFOCUS));
            send(Message.obtain(null, JabraServiceConstants.MSG_GET_CONFIG));
            // The searcher starts only after mService is set, because its findings are sent
            // through it.
            mSearcher = new HeadsetSearcher(JabraServiceConnector.this, JabraServiceConnector.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.msg(CLASS_NAME, "Disconnected from", name);
            // Until the service reconnects, onStartCommand drops every request.
            mService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // setPackage makes the intent explicit for the service app; BIND_AUTO_CREATE starts that
        // service if it is not running.
        bindService(new Intent(JabraServiceConstants.HS_SERVICE).setPackage(SERVICE_PACKAGE), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mSearcher is still null if the connection never came up.
        if (mSearcher != null) mSearcher.dismiss();
        unbindService(mConnection);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; screens reach this service only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service restarted by the system gets a null intent, which is treated as
        // having no command.
        String cmd = intent == null ? null : intent.getStringExtra(JabraServiceUtils.EXTRA_CMD);
        // Requests made before the binding are dropped; the MSG_GET_CONFIG sent on binding makes
        // the screens ask again.
        if (cmd == null || mService == null) {
            AppLog.msg(CLASS_NAME, "Dropping request", cmd);
            return START_STICKY;
        }
        String value = intent.getStringExtra(JabraServiceUtils.EXTRA_VALUE);
        // Whether a request sets or gets depends only on whether the value extra is present;
        // JabraServiceUtils.get leaves it out.
        boolean set = intent.hasExtra(JabraServiceUtils.EXTRA_VALUE);
        Message msg = null;
        if (cmd.equals("cmd_config")) {
            msg = Message.obtain(null, JabraServiceConstants.MSG_GET_CONFIG);
        } else if (cmd.equals("cmd_battery_level")) {
            msg = Message.obtain(null, JabraServiceConstants.MSG_GET_BATTERY_STATUS);
        } else if (cmd.equals("cmd_sndprf")) {
            // The headset counts sound modes from 0, the screens from 1.
            msg = set ? Message.obtain(null, JabraServiceConstants.MSG_SET_CONFIG_SOUNDMODE, Integer.parseInt(value) - 1, 0)
                    : Message.obtain(null, JabraServiceConstants.MSG_GET_CONFIG_SOUNDMODE);
        } else if (cmd.equals("cmd_anc")) {
            // The ANC gain goes over unchanged, for example "5" becomes arg1 5; a sound mode of
            // "2" becomes arg1 1.
            msg = set ? Message.obtain(null, JabraServiceConstants.MSG_SET_CONFIG_ANC_GAIN, Integer.parseInt(value), 0)
                    : Message.obtain(null, JabraServiceConstants.MSG_GET_CONFIG_ANC_GAIN);
        } else if (cmd.equals("cmd_pairing") && set) {
            msg = Message.obtain(null, JabraServiceConstants.MSG_STARTPAIR_HEADSET);
        }
        if (msg != null) send(msg);
        return START_STICKY;
    }

    @Override
    public void onHeadsetFound(String headset) {
        AppLog.msg(CLASS_NAME, "Headset found", headset);
        Message select = Message.obtain(null, JabraServiceConstants.MSG_SELECT_HEADSET);
        Bundle data = new Bundle();
        data.putString(JabraServiceConstants.KEY_HEADSET_ADDRESS, headset);
        select.setData(data);
        send(select);
        // Select is queued before connect, and the Messenger delivers them in that order.
        send(Message.obtain(null, JabraServiceConstants.MSG_CONNECT_HEADSET));
    }

    private void send(Message msg) {
        msg.replyTo = mMessenger;
        try {
            // A failed send is only logged; the request is lost and is not retried.
            mService.send(msg);
        } catch (RemoteException e) {
            AppLog.msg(CLASS_NAME, "Sending failed", e);
        }
    }

    void handleAnswer(Message msg) {
        AppLog.msg(CLASS_NAME, "Answer", msg.what, msg.arg1);
        // A no-connection status in arg1 ends handling for any message type and reports a
        // disconnect.
        if (msg.arg1 == JabraServiceConstants.ST_NO_CONNECTION) {
            BroadcastSender.send(BroadcastSender.TYPE_CONNECTION, BroadcastSender.CONNECTION_DISCONNECTED);
            return;
        }
        boolean unsupported = msg.arg1 == JabraServiceConstants.ST_UNSUPPORTED;
        // The headset is read for every message type that gets past the no-connection check.
        Headset headset = (Headset) msg.getData().getSerializable(JabraServiceConstants.KEY_HEADSET);
        switch (msg.what) {
            case JabraServiceConstants.MSG_GET_CONFIG_REPLY:
            case JabraServiceConstants.MSG_UNSOLICITED_STATUS:
                if (headset.connected == Headset.ConnectStatus.CONNECTED) {
                    BroadcastSender.send(BroadcastSender.TYPE_CONNECTION, BroadcastSender.CONNECTION_CONNECTED);
                    if (headset.versionSupport == Headset.Supported.YES) {
                        BroadcastSender.send(BroadcastSender.TYPE_VERSION, headset.version);
                        // The version is broadcast, and the old-firmware toast may show, on every
                        // config reply or unsolicited status that reports a connected headset.
                        if (VersionChecker.isHeadsetVersionTooOld(headset.version)) {
                            Toast.makeText(this, R.string.jabra_firmware_old, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (headset.connected == Headset.ConnectStatus.CONNECTING) {
                    BroadcastSender.send(BroadcastSender.TYPE_CONNECTION, BroadcastSender.CONNECTION_IN_PROGRESS);
                } else {
                    BroadcastSender.send(BroadcastSender.TYPE_CONNECTION, BroadcastSender.CONNECTION_DISCONNECTED);
                    // A disconnected state moves the search on to its next candidate device.
                    if (mSearcher != null) mSearcher.processNextDevice();
                }
                break;
            case JabraServiceConstants.MSG_GET_BATTERY_STATUS_REPLY:
                // The battery percent is sent as text, for example 80 becomes "80".
                sendValue(BroadcastSender.TYPE_BATTERY_LEVEL, unsupported, headset.batteryStatusSupport, "" + headset.batteryPercent);
                break;
            case JabraServiceConstants.MSG_GET_CONFIG_SOUNDMODE_REPLY:
            case JabraServiceConstants.MSG_SET_CONFIG_SOUNDMODE_REPLY:
                sendValue(BroadcastSender.TYPE_SOUND_MODE, unsupported, headset.soundModeSupport, "" + headset.soundMode);
                break;
            case JabraServiceConstants.MSG_GET_CONFIG_ANC_GAIN_REPLY:
            case JabraServiceConstants.MSG_SET_CONFIG_ANC_GAIN_REPLY:
                // ANC is sent as "min,gain,max", for example 0, 3 and 7 become "0,3,7".
                sendValue(BroadcastSender.TYPE_ANC_LEVEL, unsupported, headset.activeNoiseCancellationSupport,
                        headset.activeNoiseCancellationMin + "," + headset.activeNoiseCancellationGain + ","
                                + headset.activeNoiseCancellationMax);
                break;
            case JabraServiceConstants.MSG_BUTTON_EVENT:
                // The button event carries its MMI event in arg2.
                if (msg.arg2 == JabraServiceConstants.MMI_EVENT_MFB_TAP) {
                    BroadcastSender.send(BroadcastSender.TYPE_AUDIO_ACTION, BroadcastSender.AUDIO_ACTION_TOGGLE_RECORDING);
                }
                break;
        }
    }

    /**
     * Sends the value, or NOT_SUPPORTED when the service or the headset's flag says so.
     */
    private static void sendValue(int type, boolean unsupported, Headset.Supported support, String value) {
        // For example: not unsupported and a flag of YES sends the value; either an unsupported
        // status or a flag other than YES sends NOT_SUPPORTED.
        BroadcastSender.send(type, unsupported || support != Headset.Supported.YES ? BroadcastSender.NOT_SUPPORTED : value);
    }
}
