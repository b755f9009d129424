/*
 * Runs MainActivity under Robolectric on the phone state that Host prepares, and checks four
 * behaviours. At launch the activity checks the headset-service package: it prompts when the
 * package is missing or at version 12, and stays silent at version 13. The prompt's positive
 * button starts a VIEW intent and ends the process. Each of the four options puts exactly one
 * section into the host frame and selects only itself. The battery bar and its label follow the
 * headset connection.
 */
package com.lanvobex.jabrasupreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvobex.jabrasupreme.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Host.tearDown closes only the activity kept in Host.main, which only Host.startMain sets.
     * Activities built here with Robolectric.buildActivity are left as they are, but the main
     * looper is idled in every case.
     */
    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Gives the message of the newest AlertDialog that Robolectric recorded, or null when none was
     * shown since the last ShadowAlertDialog.reset, so a test can assert that no prompt appeared.
     */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startOffersTheMarketWhenTheServiceIsMissingOrTooOld() {
        // A version code of 0 makes Host.setUp install no headset-service package, so this launch
        // finds it missing.
        Host.setUp(0, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("The headset service app is not installed. Open its market page?", dialogMessage());

        PackageInfo old = new PackageInfo();
        old.packageName = "com.cylarex.jabraservice";
        old.versionCode = 12;
        shadowOf(Host.app().getPackageManager()).installPackage(old);
        // Resetting before each launch makes dialogMessage see only the dialog of the next launch,
        // not the one left over from the launch before.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("The installed headset service app is too old. Open its market page?", dialogMessage());

        // Version 12 is rejected as too old and 13 is accepted, so the lowest version the activity
        // accepts is 13.
        old.versionCode = 13;
        shadowOf(Host.app().getPackageManager()).installPackage(old);
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialogMessage());
    }

    @Test
    @SuppressWarnings("removal")
    public void yesOpensTheMarketPageAndExits() {
        Host.setUp(0, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The app leaves through System.exit. A SecurityManager whose checkExit throws turns that
        // exit into a SecurityException that carries the status, so the test JVM keeps running.
        // The empty checkPermission lets every other check pass, including installing the manager
        // itself.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The exit may come from the click or from work that Host.run delivers; either way the
            // exception leaves the try block before fail is reached.
            Host.run();
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so that later tests in the same JVM are not hit by the throwing
            // checkExit.
            System.setSecurityManager(previous);
        }
        // The market intent, started before the exit, is still queued in the shadow application.
        Intent market = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://market.android.com/details?id=com.cylarex.jabraservice", market.getDataString());
    }

    @Test
    public void eachOptionShowsItsSection() {
        Host.setUp(13, 0);
        MainActivity main = Host.startMain();
        int[] options = {R.id.main_opt1, R.id.main_opt2, R.id.main_opt3, R.id.main_opt4};
        // A view that only that section's layout has.
        int[] sections = {R.id.sound_radio_group, R.id.audio_list, R.id.call_log_flipper, R.id.manual_listview};
        // Walking from the last option to the first makes every click switch away from the section
        // shown in the round before.
        for (int i = options.length - 1; i >= 0; i--) {
            main.findViewById(options[i]).performClick();
            Host.run();
            FrameLayout host = (FrameLayout) main.findViewById(R.id.host);
            // One child after every switch shows that the new section replaced the old one instead
            // of being stacked on top of it.
            assertEquals(1, host.getChildCount());
            for (int j = 0; j < sections.length; j++) {
                // Host.find also searches embedded activity windows, so it can see each section's
                // marker view. For option i, only sections[i] may be present.
                assertEquals("section " + i + " view " + j, i == j, Host.find(host, sections[j]) != null);
            }
            for (int j = 0; j < options.length; j++) {
                assertEquals(i == j, main.findViewById(options[j]).isSelected());
            }
        }
    }

    @Test
    public void batteryFollowsTheHeadsetConnection() {
        Host.setUp(13, 0);
        MainActivity main = Host.startMain();
        ProgressBar bar = (ProgressBar) main.findViewById(R.id.main_battery_progressbar);
        TextView text = (TextView) main.findViewById(R.id.main_battery_text);
        // 64 is the battery percent that Host.setUp gives the headset.
        assertEquals(64, bar.getProgress());
        assertEquals("Battery level", text.getText().toString());

        Host.headsetService.dropConnection();
        Host.run();
        assertEquals(0, bar.getProgress());
        assertEquals("Headset not connected", text.getText().toString());

        // The headset comes back in reach with less charge.
        Host.headsetService.headset.batteryPercent = 30;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.HEADSET_ADDRESS);
        // The ACL_CONNECTED broadcast for the paired address triggers the new reading. Expecting
        // 30 instead of the earlier 64 shows the level is fetched again, not kept.
        Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.run();
        assertEquals(30, bar.getProgress());
        assertEquals("Battery level", text.getText().toString());
    }
}
