package com.lanvobex.jabrasupreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarex.jabraservice.Headset;
import com.cylarex.jabraservice.JabraServiceConstants;
import com.lanvobex.jabrasupreme.activities.ManPageActivity;
import com.lanvobex.jabrasupreme.data.ManPage;
import com.lanvobex.jabrasupreme.service.JabraServiceUtils;
import com.lanvobex.jabrasupreme.service.PairingGuideService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManualTest {
    /**
     * Title and asset URL of each page in list order; the page at index i sits in list row i + 1.
     */
    static final String[][] PAGES = {{"Sound", "file:///android_asset/manual/sound.html"},
            {"Audio notes", "file:///android_asset/manual/notes.html"},
            {"Call log", "file:///android_asset/manual/calllog.html"},
            {"Pairing", "file:///android_asset/manual/pairing.html"}};
    /**
     * The two URLs the page loads to show the connection state; the tests compare the web view's
     * last loaded URL with them.
     */
    static final String CONNECTED = "javascript:changeTagInnerHTML('connection_status','Connected','connected');";
    static final String DISCONNECTED = "javascript:changeTagInnerHTML('connection_status','Disconnected','disconnected');";
    View mScreen;

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Opens the main screen, clicks the fourth option and returns the manual list. mScreen keeps
     * the decor view for later lookups.
     */
    ListView showManual() {
        Host.setUp(13, 0);
        mScreen = Host.startMain().getWindow().getDecorView();
        Host.find(mScreen, R.id.main_opt4).performClick();
        Host.run();
        return (ListView) Host.find(mScreen, R.id.manual_listview);
    }

    static WebView webView(ManPageActivity page) {
        return (WebView) page.findViewById(R.id.webview);
    }

    /**
     * Calls pairingPageOnLoad on the object registered under "manual", as the page's own script
     * would on load. setAccessible lets the reflective call work even when that object's class is
     * not public. Host.run then delivers the state reply.
     */
    static void pageLoaded(ManPageActivity page) throws Exception {
        Object manual = shadowOf(webView(page)).getJavascriptInterface("manual");
        Method onLoad = manual.getClass().getMethod("pairingPageOnLoad");
        onLoad.setAccessible(true);
        onLoad.invoke(manual);
        Host.run();
    }

    /**
     * The guidance windows on the screen, beside the activities' own.
     */
    static List<View> overlays() {
        // Of all the windows Robolectric's window manager holds, only those that contain a
        // textinfo view are counted, so activity windows are left out.
        WindowManager wm = (WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE);
        List<View> guides = new ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.textinfo) != null) guides.add(view);
        }
        return guides;
    }

    @Test
    public void pairingPageShowsTheStateAndPairs() throws Exception {
        ListView list = showManual();
        // Position 4 is the Pairing row, because position 0 is a spacer.
        View row = list.getAdapter().getView(4, null, list);
        assertEquals("Pairing", ((TextView) row.findViewById(R.id.manual_man_page_title)).getText().toString());
        row.findViewById(R.id.manual_man_page_data).performClick();
        Intent open = shadowOf(Host.app()).getNextStartedActivity();
        // The click only queues an intent, so the test builds the page activity from that intent
        // itself.
        ActivityController<ManPageActivity> controller = Robolectric.buildActivity(ManPageActivity.class, open).setup();
        ManPageActivity page = controller.get();
        Host.run();
        assertEquals("Pairing", ((TextView) page.findViewById(R.id.manual_man_page_title)).getText().toString());
        assertEquals(PAGES[3][1], shadowOf(webView(page)).getLastLoadedUrl());
        assertNotNull(shadowOf(webView(page)).getWebViewClient());

        // The headset is still connected from setup, so the onload call leads to the CONNECTED
        // URL.
        pageLoaded(page);
        assertEquals(CONNECTED, shadowOf(webView(page)).getLastLoadedUrl());
        Host.headsetService.dropConnection();
        Host.run();
        pageLoaded(page);
        assertEquals(DISCONNECTED, shadowOf(webView(page)).getLastLoadedUrl());
        // The headset comes back: within three seconds the page shows it, from the UI thread.
        Host.headsetService.headset.connected = Headset.ConnectStatus.CONNECTED;
        // Setting connected directly sends no notice; the cmd_config query makes the service
        // report the new state.
        JabraServiceUtils.get("cmd_config");
        Host.run();
        Host.sleep(3300);
        // 3.3 seconds is past the three-second repeat, yet the page still shows DISCONNECTED: the
        // load waits on the main looper until Host.run idles it.
        assertEquals(DISCONNECTED, shadowOf(webView(page)).getLastLoadedUrl());
        Host.run();
        assertEquals(CONNECTED, shadowOf(webView(page)).getLastLoadedUrl());

        // pair://now: the Bluetooth settings with the guide over them, until it is closed.
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "pair://now");
        Host.run();
        Intent settings = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from outside an
        // activity context, and the test checks that it is set.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, overlays().size());
        View guide = overlays().get(0);
        assertEquals(Host.app().getString(R.string.pairing_guidance_text),
                ((TextView) guide.findViewById(R.id.textinfo)).getText().toString());
        guide.findViewById(R.id.closeButton).performClick();
        assertEquals(0, overlays().size());
        // The close button removes the overlay window, and the guide service stops itself.
        // Host.service can return that service because Host.run started it earlier.
        assertTrue(shadowOf(Host.service(PairingGuideService.class)).isStoppedBySelf());

        // pair://multi: the headset goes into pairing mode.
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "pair://multi");
        Host.run();
        assertTrue(Host.headsetService.received.contains(JabraServiceConstants.MSG_STARTPAIR_HEADSET));

        // Closing the page ends its receiver and its repeating update.
        Intent state = new Intent("JabraIntentFilter");
        // Counting the receivers for this action before and after destroy shows that the page
        // unregisters exactly one receiver, its own.
        int receivers = shadowOf(Host.app()).getReceiversForIntent(state).size();
        controller.pause().stop().destroy();
        assertEquals(receivers - 1, shadowOf(Host.app()).getReceiversForIntent(state).size());
        // Clearing the static flag and waiting past another period checks that nothing repeating
        // still changes the page after destroy; the last URL stays CONNECTED.
        ManPageActivity.connectionStatus = false;
        Host.sleep(3300);
        Host.run();
        assertEquals(CONNECTED, shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void menuEntriesOpenTheirPagesAndOtherLinksDoNothing() {
        ListView list = showManual();
        // Four pages plus one spacer row at each end make six rows.
        assertEquals(PAGES.length + 2, list.getAdapter().getCount());
        assertEquals(ManPage.TYPE_DUMMY, ((ManPage) list.getAdapter().getItem(0)).viewType);
        assertEquals(ManPage.TYPE_DUMMY, ((ManPage) list.getAdapter().getItem(PAGES.length + 1)).viewType);
        for (int i = 0; i < PAGES.length; i++) {
            // Row i + 1 skips the leading spacer; each click queues one intent, which the next
            // lines read and remove.
            list.getAdapter().getView(i + 1, null, list).findViewById(R.id.manual_man_page_data).performClick();
            Intent open = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(PAGES[i][0], open.getStringExtra(ManPage.EXTRA_TITLE));
            assertEquals(PAGES[i][1], open.getStringExtra(ManPage.EXTRA_HTML));
        }

        // This intent carries only the HTML extra, so the title view keeps the "Title" text
        // checked below.
        ManPageActivity page = Robolectric.buildActivity(ManPageActivity.class,
                new Intent().putExtra(ManPage.EXTRA_HTML, PAGES[0][1])).setup().get();
        Host.run();
        // A baseline count of messages, so the last assertion can show the link sent nothing.
        int sent = Host.headsetService.received.size();
        // The client returns true for an ordinary http link, so the WebView does not load it. No
        // activity, overlay or headset message follows.
        assertTrue(shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "http://example.org/"));
        Host.run();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(0, overlays().size());
        assertEquals("Title", ((TextView) page.findViewById(R.id.manual_man_page_title)).getText().toString());
        assertEquals(sent, Host.headsetService.received.size());
    }
}
