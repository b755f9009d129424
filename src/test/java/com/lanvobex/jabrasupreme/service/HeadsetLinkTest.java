/*
 * Drives the headset connector service under Robolectric against the headset service that Host
 * sets up. It covers the requests sent on start, the old-firmware toast, the start on boot, how
 * each reply Message becomes a JabraIntentFilter broadcast, and the dropping of commands sent
 * before the binding. Each test begins with Host.setUp and reads the service's headset state and
 * its received list of request codes. answer() builds the replies fed to handleAnswer, and
 * lastEvent() reads back the broadcast they cause.
 */
package com.lanvobex.jabrasupreme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.cylarex.jabraservice.Headset;
import com.cylarex.jabraservice.JabraServiceConstants;
import com.lanvobex.jabrasupreme.Host;
import com.lanvobex.jabrasupreme.receivers.ServiceStarter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadsetLinkTest {
    /**
     * Runs after every test, passed or failed, and pairs with the Host.setUp call each test makes
     * first.
     */
    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void connectorConnectsThePairedHeadset() {
        Host.setUp(13, 0);
        Host.startMain();
        assertEquals(Headset.ConnectStatus.CONNECTED, Host.headsetService.headset.connected);
        assertEquals(Host.HEADSET_ADDRESS, Host.headsetService.headset.bluetoothAddress);
        // The first three requests must come in exactly this order, with both registrations before
        // the config read; MSG_SELECT_HEADSET only has to appear somewhere in the list.
        assertEquals(Arrays.asList(JabraServiceConstants.MSG_REGISTER_UNSOLICITED, JabraServiceConstants.MSG_REGISTER_MMIFOCUS,
                JabraServiceConstants.MSG_GET_CONFIG), Host.headsetService.received.subList(0, 3));
        assertTrue(Host.headsetService.received.contains(JabraServiceConstants.MSG_SELECT_HEADSET));
        // A null text means no toast was shown at all, so a current firmware raises no warning.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldHeadsetFirmwareIsReported() {
        Host.setUp(13, 0);
        // The version is set before startMain so the check made during the start sees it.
        Host.headsetService.headset.version = "1.27.9";
        Host.startMain();
        assertEquals("The headset firmware is old, please update it.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceStarterStartsTheConnector() {
        Host.setUp(13, 0);
        while (shadowOf(Host.app()).getNextStartedService() != null) ;
        new ServiceStarter().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(JabraServiceConnector.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Builds a reply in the shape handleAnswer reads: what is the reply code, arg1 the status,
     * arg2 is 0, and the headset is serialized under KEY_HEADSET; button tests set arg2
     * afterwards.
     */
    static Message answer(int what, int status, Headset headset) {
        Message msg = Message.obtain(null, what, status, 0);
        Bundle data = new Bundle();
        data.putSerializable(JabraServiceConstants.KEY_HEADSET, headset);
        msg.setData(data);
        return msg;
    }

    /**
     * The last JabraIntentFilter broadcast as "type:data".
     */
    static String lastEvent() {
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // Scans from the newest broadcast backwards, so a later event hides earlier ones. A
        // missing type extra shows as -9, and no matching broadcast gives null; type 0 with data
        // "42" yields "0:42".
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("JabraIntentFilter".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("type", -9) + ":" + sent.get(i).getStringExtra("data");
            }
        }
        return null;
    }

    @Test
    public void answersBecomeEvents() {
        Host.setUp(13, 0);
        Host.run();
        // Host.run brings the connector up, and handleAnswer is then called on that instance
        // directly instead of through a Messenger.
        JabraServiceConnector connector = Host.service(JabraServiceConnector.class);
        Headset headset = new Headset();
        headset.connected = Headset.ConnectStatus.CONNECTED;
        headset.batteryStatusSupport = Headset.Supported.YES;
        headset.batteryPercent = 42;
        headset.soundModeSupport = Headset.Supported.NO;
        headset.activeNoiseCancellationSupport = Headset.Supported.YES;
        headset.activeNoiseCancellationMin = 1;
        headset.activeNoiseCancellationGain = 4;
        headset.activeNoiseCancellationMax = 9;

        // A battery reply with success sends type 0 with the percent, 42. An unsupported status
        // sends -1 instead. The sound-mode reply sends -1 despite success, because
        // soundModeSupport is NO.
        connector.handleAnswer(answer(JabraServiceConstants.MSG_GET_BATTERY_STATUS_REPLY, JabraServiceConstants.ST_SUCCESS, headset));
        assertEquals("0:42", lastEvent());
        connector.handleAnswer(answer(JabraServiceConstants.MSG_GET_BATTERY_STATUS_REPLY, JabraServiceConstants.ST_UNSUPPORTED, headset));
        assertEquals("0:-1", lastEvent());
        connector.handleAnswer(answer(JabraServiceConstants.MSG_GET_CONFIG_SOUNDMODE_REPLY, JabraServiceConstants.ST_SUCCESS, headset));
        assertEquals("1:-1", lastEvent());
        // The ANC reply sends min, gain and max joined by commas, here 1,4,9. ST_NO_CONNECTION
        // then gives 999:disconnected although the headset still says CONNECTED, so the status
        // wins over that field.
        connector.handleAnswer(answer(JabraServiceConstants.MSG_SET_CONFIG_ANC_GAIN_REPLY, JabraServiceConstants.ST_SUCCESS, headset));
        assertEquals("2:1,4,9", lastEvent());
        connector.handleAnswer(answer(JabraServiceConstants.MSG_GET_CONFIG_ANC_GAIN_REPLY, JabraServiceConstants.ST_NO_CONNECTION, headset));
        assertEquals("999:disconnected", lastEvent());
        headset.connected = Headset.ConnectStatus.CONNECTING;
        connector.handleAnswer(answer(JabraServiceConstants.MSG_UNSOLICITED_STATUS, JabraServiceConstants.ST_SUCCESS, headset));
        assertEquals("999:connecting", lastEvent());

        Message press = answer(JabraServiceConstants.MSG_BUTTON_EVENT, JabraServiceConstants.ST_SUCCESS, headset);
        // A double press sends no broadcast, so the last event is still the connecting one; only a
        // tap maps to toggleRecording under type 3.
        press.arg2 = JabraServiceConstants.MMI_EVENT_MFB_DOUBLE;
        connector.handleAnswer(press);
        assertEquals("999:connecting", lastEvent());
        press = answer(JabraServiceConstants.MSG_BUTTON_EVENT, JabraServiceConstants.ST_SUCCESS, headset);
        press.arg2 = JabraServiceConstants.MMI_EVENT_MFB_TAP;
        connector.handleAnswer(press);
        assertEquals("3:toggleRecording", lastEvent());
    }

    @Test
    public void requestsBeforeTheBindingAreDropped() {
        Host.setUp(13, 0);
        // The binding is answered on the main looper, after these calls.
        JabraServiceConnector connector = Robolectric.buildService(JabraServiceConnector.class).get();
        connector.onCreate();
        connector.onStartCommand(new Intent().putExtra(JabraServiceUtils.EXTRA_CMD, "cmd_battery_level"), 0, 1);
        // Idling delivers the binding. GET_CONFIG then proves the connection was made, while the
        // absent MSG_GET_BATTERY_STATUS proves the earlier command was not kept for later.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.headsetService.received.contains(JabraServiceConstants.MSG_GET_CONFIG));
        assertFalse(Host.headsetService.received.contains(JabraServiceConstants.MSG_GET_BATTERY_STATUS));
    }
}
