/*
 * Checks the sound section against the headset values that Host.setUp gives: the profile radio
 * group, the active-noise-cancellation slider, whether both are enabled when the headset is
 * disconnected or lacks support, and the microphone meter that Host's square-wave tone feeds.
 * After each click or slider move, Host.run is called so that the resulting message reaches the
 * headset service before its fields are read.
 */
package com.lanvobex.jabrasupreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylarex.jabraservice.Headset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    View mScreen;

    @After
    public void tearDown() {
        Host.tearDown();
    }

    View view(int id) {
        return Host.find(mScreen, id);
    }

    void start(int micAmplitude) {
        Host.setUp(13, micAmplitude);
        mScreen = Host.startMain().getWindow().getDecorView();
    }

    @Test
    public void profileFollowsTheHeadsetAndAClickSendsIt() {
        start(0);
        RadioGroup group = (RadioGroup) view(R.id.sound_radio_group);
        // setUp gives soundMode 1, which shows as button p2, and clicking p3 sends 2, so modes
        // count from 0 while the buttons count from 1.
        assertEquals(R.id.sound_radio_p2, group.getCheckedRadioButtonId());

        view(R.id.sound_radio_p3).performClick();
        Host.run();
        assertEquals(2, Host.headsetService.headset.soundMode);
        assertEquals("Profile 3: clear voices", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.sound_radio_p3, group.getCheckedRadioButtonId());
        assertTrue(view(R.id.sound_radio_p1).isEnabled());
    }

    @Test
    public void ancSliderShowsTheRangeAndSendsTheLevel() {
        start(0);
        SeekBar bar = (SeekBar) view(R.id.sound_active_noise_cancellation_bar);
        assertTrue(bar.isEnabled());
        // The slider is offset by the minimum gain. The range 2..8 gives max 8 − 2 = 6, and gain 5
        // shows as 5 − 2 = 3; setting progress 5 then sends 5 + 2 = 7.
        assertEquals(6, bar.getMax());
        assertEquals(3, bar.getProgress());

        bar.setProgress(5);
        Host.run();
        assertEquals(7, Host.headsetService.headset.activeNoiseCancellationGain);

        // A touch released where it began keeps the level; a drag sends its last position.
        SeekBar.OnSeekBarChangeListener touch = shadowOf(bar).getOnSeekBarChangeListener();
        // A touch without a move keeps gain 7; the drag below ends at progress 1, which sends 1 +
        // 2 = 3.
        touch.onStartTrackingTouch(bar);
        touch.onStopTrackingTouch(bar);
        Host.run();
        assertEquals(7, Host.headsetService.headset.activeNoiseCancellationGain);
        touch = shadowOf(bar).getOnSeekBarChangeListener();
        touch.onStartTrackingTouch(bar);
        bar.setProgress(1);
        touch.onStopTrackingTouch(bar);
        Host.run();
        assertEquals(3, Host.headsetService.headset.activeNoiseCancellationGain);
    }

    @Test
    public void controlsAreDisabledWhenUnsupportedOrDisconnected() {
        start(0);
        Host.headsetService.dropConnection();
        Host.run();
        assertFalse(view(R.id.sound_radio_p1).isEnabled());
        assertFalse(view(R.id.sound_active_noise_cancellation_bar).isEnabled());
        // -1 means no radio button is checked while the headset is disconnected.
        assertEquals(-1, ((RadioGroup) view(R.id.sound_radio_group)).getCheckedRadioButtonId());

        Host.headsetService.headset.soundModeSupport = Headset.Supported.NO;
        Host.headsetService.headset.activeNoiseCancellationSupport = Headset.Supported.NO;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.HEADSET_ADDRESS);
        // After reconnecting with support set to NO, the controls stay disabled, so being enabled
        // takes support as well as a connection.
        Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.run();
        assertEquals(Headset.ConnectStatus.CONNECTED, Host.headsetService.headset.connected);
        assertFalse(view(R.id.sound_radio_p1).isEnabled());
        assertFalse(view(R.id.sound_active_noise_cancellation_bar).isEnabled());
    }

    @Test
    public void meterShowsTheMicrophoneLevel() {
        // 3276 is about a tenth of the 16-bit full scale of 32767, and a square wave's RMS equals
        // its amplitude: 20·log10(0.1) = −20 dB.
        start(3276);
        TextView text = (TextView) view(R.id.sound_levels_textview);
        // Host.tone delivers samples in real time, so the test polls up to 50 times at 100 ms,
        // about five seconds, and runs Host each time to take the meter thread's posts.
        for (int i = 0; i < 50 && !text.getText().toString().equals("-20 dB"); i++) {
            Host.sleep(100);
            Host.run();
        }
        assertEquals("-20 dB", text.getText().toString());
        ImageView level = (ImageView) view(R.id.sound_levels);
        assertEquals(R.drawable.level_fill_7, shadowOf(level.getDrawable()).getCreatedFromResId());
    }
}
