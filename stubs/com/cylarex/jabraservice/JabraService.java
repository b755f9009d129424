// Stand-in for the headset-service app and its Bluetooth headset (another app and a device, not
// rebuilt): a Service whose Messenger answers the requests this project sends from the state of
// one Headset, which its caller may set. pressButton() and dropConnection() stand for the device.
package com.cylarex.jabraservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class JabraService extends Service {
    public final Headset headset = new Headset();
    /**
     * The what of every request received, in order.
     */
    public final List<Integer> received = new ArrayList<Integer>();

    private Messenger mUnsolicited;
    private Messenger mMmiFocus;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleRequest(msg);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void handleRequest(Message msg) {
        received.add(msg.what);
        boolean connected = headset.connected == Headset.ConnectStatus.CONNECTED;
        int status = JabraServiceConstants.ST_SUCCESS;
        switch (msg.what) {
            case JabraServiceConstants.MSG_REGISTER_UNSOLICITED:
                mUnsolicited = msg.replyTo;
                break;
            case JabraServiceConstants.MSG_REGISTER_MMIFOCUS:
                mMmiFocus = msg.replyTo;
                break;
            case JabraServiceConstants.MSG_SELECT_HEADSET:
                headset.bluetoothAddress = msg.getData().getString(JabraServiceConstants.KEY_HEADSET_ADDRESS);
                break;
            case JabraServiceConstants.MSG_CONNECT_HEADSET:
                headset.connected = Headset.ConnectStatus.CONNECTED;
                reply(msg.replyTo, msg.what + 1, status, 0);
                reply(mUnsolicited, JabraServiceConstants.MSG_UNSOLICITED_STATUS, status, 0);
                return;
            case JabraServiceConstants.MSG_GET_CONFIG:
            case JabraServiceConstants.MSG_GET_BATTERY_STATUS:
            case JabraServiceConstants.MSG_GET_CONFIG_SOUNDMODE:
            case JabraServiceConstants.MSG_GET_CONFIG_ANC_GAIN:
                if (!connected) status = JabraServiceConstants.ST_NO_CONNECTION;
                break;
            case JabraServiceConstants.MSG_SET_CONFIG_SOUNDMODE:
                if (!connected) status = JabraServiceConstants.ST_NO_CONNECTION;
                else if (headset.soundModeSupport != Headset.Supported.YES) status = JabraServiceConstants.ST_UNSUPPORTED;
                else headset.soundMode = msg.arg1;
                break;
            case JabraServiceConstants.MSG_SET_CONFIG_ANC_GAIN:
                if (!connected) status = JabraServiceConstants.ST_NO_CONNECTION;
                else if (headset.activeNoiseCancellationSupport != Headset.Supported.YES) status = JabraServiceConstants.ST_UNSUPPORTED;
                else headset.activeNoiseCancellationGain = msg.arg1;
                break;
        }
        reply(msg.replyTo, msg.what + 1, status, 0);
    }

    /**
     * The headset's button is pressed with an MMI_EVENT_ value.
     */
    public void pressButton(int mmiEvent) {
        reply(mMmiFocus, JabraServiceConstants.MSG_BUTTON_EVENT, JabraServiceConstants.ST_SUCCESS, mmiEvent);
    }

    /**
     * The headset goes out of reach.
     */
    public void dropConnection() {
        headset.connected = Headset.ConnectStatus.NOTCONNECTED;
        reply(mUnsolicited, JabraServiceConstants.MSG_UNSOLICITED_STATUS, JabraServiceConstants.ST_SUCCESS, 0);
    }

    private void reply(Messenger to, int what, int status, int arg2) {
        if (to == null) return;
        Message answer = Message.obtain(null, what, status, arg2);
        Bundle data = new Bundle();
        data.putSerializable(JabraServiceConstants.KEY_HEADSET, copyOfHeadset());
        answer.setData(data);
        try {
            to.send(answer);
        } catch (RemoteException e) {
            mUnsolicited = null;
        }
    }

    private Headset copyOfHeadset() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(headset);
            out.close();
            return (Headset) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
