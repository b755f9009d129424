/*
 * Tests the call log. CallEventReceiver turns phone-state broadcasts into records in the callerDB
 * store, each with number, type and last known place. The list shows the newest call first, with
 * contact names, type icons and call and SMS buttons. The map groups nearby calls under one pin,
 * whose balloon opens the group's list, and whether two calls share a pin depends on the zoom.
 * Each broadcast goes to a new receiver, and the log is shown only after the calls are made,
 * through the main screen's third option.
 */
package com.lanvobex.jabrasupreme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.lanvobex.jabrasupreme.Host;
import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.data.Caller;
import com.lanvobex.jabrasupreme.overlay.BalloonOverlayView;
import com.lanvobex.jabrasupreme.receivers.CallEventReceiver;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import contacts.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    View mScreen;

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * The phone is at this place, or has no fix when null.
     */
    static void at(Double latitude, Double longitude) {
        // The stored place follows the network provider's last known location, as the expected
        // values below show; null leaves the phone without a fix.
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        if (latitude != null) {
            location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /**
     * The phone delivers each call broadcast to a new receiver.
     */
    static void phone(String state, String incomingNumber) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state);
        if (incomingNumber != null) intent.putExtra("incoming_number", incomingNumber);
        // Each broadcast gets a new receiver, so anything the receiver keeps from one broadcast to
        // the next cannot live in its instance.
        new CallEventReceiver().onReceive(Host.app(), intent);
    }

    /**
     * Ringing, off-hook then idle is stored as type 1; ringing then idle as 2; an outgoing call
     * then off-hook and idle as 3.
     */
    static void answered(String number) {
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    static void missed(String number) {
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    static void outgoing(String number) {
        new CallEventReceiver().onReceive(Host.app(),
                new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /**
     * Ann answered at a place, Bob missed near it, Cid called from nowhere known.
     */
    void threeCallsThenShowTheLog() {
        Host.setUp(13, 0);
        // The contacts provider answers for the contacts authority, so Ann and Bob get names; +333
        // has no contact and is shown as its number twice.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        contacts.addContact("+111", "Ann");
        contacts.addContact("+222", "Bob");
        at(56.95, 24.1);
        answered("+111");
        // Bob's place is 0.0001 degrees from Ann's in each axis, close enough for their calls to
        // share a pin.
        at(56.9501, 24.1001);
        missed("+222");
        // With no fix, Cid's outgoing call is stored at 0, 0.
        at(null, null);
        outgoing("+333");
        mScreen = Host.startMain().getWindow().getDecorView();
        Host.find(mScreen, R.id.main_opt3).performClick();
        Host.run();
    }

    ListView list() {
        return (ListView) Host.find(mScreen, R.id.call_list);
    }

    View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    @Test
    public void callsAreStoredWithTypeAndPlace() {
        threeCallsThenShowTheLog();
        ArrayList<DataRecord> calls = DataStore.getDB("callerDB").getRecords();
        assertEquals(3, calls.size());
        String[][] expected = {{"+111", "1", "56.95", "24.1"}, {"+222", "2", "56.9501", "24.1001"}, {"+333", "3", "0", "0"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], calls.get(i).get("callerNumber"));
            assertEquals(expected[i][1], calls.get(i).get("callType"));
            assertEquals(Double.parseDouble(expected[i][2]), calls.get(i).getDouble("locLatitude"), 1e-9);
            assertEquals(Double.parseDouble(expected[i][3]), calls.get(i).getDouble("locLongitude"), 1e-9);
        }
    }

    @Test
    public void listShowsNewestFirstWithNamesAndActions() {
        threeCallsThenShowTheLog();
        ListAdapter adapter = list().getAdapter();
        // Three calls plus a spacer row at each end.
        assertEquals(5, adapter.getCount());
        assertEquals(Caller.TYPE_DUMMY, ((Caller) adapter.getItem(0)).viewType);
        assertEquals(Caller.TYPE_DUMMY, ((Caller) adapter.getItem(4)).viewType);
        // Newest first, so rows 1 to 3 are Cid, Bob and Ann.
        String[] names = {"+333 / +333", "Bob / +222", "Ann / +111"};
        int[] icons = {R.drawable.outgoing, R.drawable.missed, R.drawable.incoming};
        for (int i = 0; i < 3; i++) {
            View row = row(i + 1);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.call_view_name)).getText().toString());
            ImageView type = (ImageView) row.findViewById(R.id.call_view_call_type);
            assertEquals(icons[i], shadowOf(type.getDrawable()).getCreatedFromResId());
        }

        // Row 3 is Ann's call and row 2 is Bob's.
        row(3).findViewById(R.id.call_view_button_call).performClick();
        Intent call = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+111", call.getDataString());
        row(2).findViewById(R.id.call_view_button_sms).performClick();
        Intent sms = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+222", sms.getDataString());
    }

    MapView map() {
        // The call_map view is a container whose first child is the MapView.
        return (MapView) ((android.view.ViewGroup) Host.find(mScreen, R.id.call_map)).getChildAt(0);
    }

    View balloon() {
        // Searches the map's children on every call, so a later check sees whichever balloon is
        // attached then; returns null when there is none.
        for (int i = 0; i < map().getChildCount(); i++) {
            if (map().getChildAt(i) instanceof BalloonOverlayView) return map().getChildAt(i);
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) Host.find(root, id)).getText().toString();
    }

    void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make a tap; Host.run then delivers what
        // the tap posted.
        map().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.run();
    }

    @Test
    public void mapShowsGroupedCallsInBalloons() {
        threeCallsThenShowTheLog();
        row(1).findViewById(R.id.call_view_button_map).performClick();
        // Row 1 is Cid's call, recorded without a fix, so its map button shows only a toast.
        assertEquals("Location Not Available", ShadowToast.getTextOfLatestToast());

        // Ann's call is grouped under Bob's pin; her balloon tells of one more call there.
        row(3).findViewById(R.id.call_view_button_map).performClick();
        Host.run();
        assertEquals(View.VISIBLE, map().getVisibility());
        assertTrue(map().isShown());
        View balloon = balloon();
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals("Ann", text(balloon, R.id.balloon_view_name));
        assertEquals(((Caller) list().getAdapter().getItem(3)).callTimeText, text(balloon, R.id.balloon_view_date));
        assertEquals(R.drawable.incoming,
                shadowOf(((ImageView) Host.find(balloon, R.id.balloon_view_call_type)).getDrawable()).getCreatedFromResId());
        // Ann's call and Bob's share a pin, so the balloon counts one call beyond hers.
        assertEquals("and 1 more calls here", text(balloon, R.id.balloon_view_more_info));

        balloon.performClick();
        Intent more = shadowOf(Host.app()).getNextStartedActivity();
        AdditionalCallersActivity others = Robolectric.buildActivity(AdditionalCallersActivity.class, more).setup().get();
        ListView group = (ListView) others.findViewById(R.id.additional_callers_list);
        // The group's list holds both calls, Bob's newer one first.
        assertEquals(2, group.getAdapter().getCount());
        assertEquals("Bob / +222", text(group.getAdapter().getView(0, null, group), R.id.call_view_name));
        assertEquals("Ann / +111", text(group.getAdapter().getView(1, null, group), R.id.call_view_name));

        // A tap away from the pins hides the balloon; a tap on Bob's pin, in the middle, opens his.
        tap(5, 5);
        assertEquals(View.GONE, balloon.getVisibility());
        tap(map().getWidth() / 2f, map().getHeight() / 2f);
        assertEquals(View.VISIBLE, balloon().getVisibility());
        assertEquals("Bob", text(balloon(), R.id.balloon_view_name));
        assertEquals("and 1 more calls here", text(balloon(), R.id.balloon_view_more_info));
    }

    @Test
    public void callsGroupWithinFiftyDegreesOverTwoToTheZoom() {
        Host.setUp(13, 0);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        at(56.95, 24.1);
        missed("+111");
        at(56.96, 24.11);
        missed("+222");
        mScreen = Host.startMain().getWindow().getDecorView();
        Host.find(mScreen, R.id.main_opt3).performClick();
        Host.run();
        CallLogActivity log = (CallLogActivity) map().getContext();
        // The spacer rows make no group.
        int[][] zoomAndGroups = {{10, 1}, {15, 2}, {6, 1}};
        for (int[] zg : zoomAndGroups) {
            log.mMapController.setZoom(zg[0]);
            // Regrouping is posted on the main looper with a delay of zoomCheckingDelay, so idling
            // that long runs it.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(CallLogActivity.zoomCheckingDelay));
            assertEquals("zoom " + zg[0], zg[1], CallLogActivity.groupedTopCallers.size());
        }
    }

    @Test
    public void receiverKeepsTheNumberAndOneRecordPerCall() {
        Host.setUp(13, 0);
        // The number arrives only with the ringing broadcast, yet the record written at idle
        // carries it.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+444");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The phone may name the caller again once the call has ended.
        phone(TelephonyManager.EXTRA_STATE_IDLE, "+444");
        // A call whose number never comes is logged as unknown.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        ArrayList<DataRecord> calls = DataStore.getDB("callerDB").getRecords();
        // Two records: the repeated idle that names +444 adds none, and the call whose number
        // never came is stored as unknown.
        assertEquals(2, calls.size());
        assertEquals("+444", calls.get(0).get("callerNumber"));
        assertEquals("1", calls.get(0).get("callType"));
        assertEquals("unknown", calls.get(1).get("callerNumber"));
    }
}
