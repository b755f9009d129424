/*
 * Hosts four embedded activities in one FrameLayout and shows battery and connection state taken
 * from broadcasts. Clicking one of four option views swaps the window of the chosen activity into
 * the frame. onCreate runs the version check first; if it fails, a yes/no dialog is shown whose
 * two buttons both end the process. onCreate then sets up the LocalActivityManager and the option
 * listeners, shows SoundActivity and registers the receiver that onDestroy unregisters. switchView
 * relies on initView, which starts each embedded class once in locAct and records it in
 * activeClasses. Every onResume sends a config request and, three seconds later, a battery-level
 * request; the replies arrive through that receiver.
 */
package com.lanvobex.jabrasupreme.activities;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvobex.jabrasupreme.Const;
import com.lanvobex.jabrasupreme.DialogBuilder;
import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.service.BroadcastSender;
import com.lanvobex.jabrasupreme.service.JabraServiceUtils;
import com.lanvobex.jabrasupreme.utils.VersionChecker;
import com.lanvobex.lib.log.AppLog;

import java.util.ArrayList;

public class MainActivity extends ActivityGroup {

    public static final String CLASS_NAME = "MainActivity";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dispatchDestroy passes isFinishing() so the embedded activities in locAct are torn down
        // together with this one; the receiver registered in onCreate is released after that.
        locAct.dispatchDestroy(isFinishing());
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                AppLog.msg(CLASS_NAME, "Requesting battery info");
                JabraServiceUtils.get("cmd_battery_level");
            }

        }).start();
        JabraServiceUtils.get("cmd_config");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        // When the check fails, the dialog text depends on whether the service is installed: "too
        // old" if it is, "nonexistent" if not, each followed by the same question; the buttons are
        // the same in both cases.
        if (!VersionChecker.isJabraServiceVersionOk(MainActivity.this)) {
            Runnable positiveButtonAction = new Runnable() {

                @Override
                public void run() {
                    Uri uri = Uri
                            .parse("http://market.android.com/details?id=com.cylarex.jabraservice");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(goToMarket);
                    try {
                        // After the view intent is started, the thread sleeps one second and then
                        // exits the process; an interrupt only prints its stack trace, and the
                        // exit still happens.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.exit(0);
                }
            };
            Runnable negativeButtonAction = new Runnable() {

                @Override
                public void run() {
                    System.exit(0);
                }
            };
            if (VersionChecker.isJabraServiceInstalled(MainActivity.this)) {
                DialogBuilder.showYesNoDialog(MainActivity.this, getResources().getString(R.string.jabra_service_required),
                        getResources().getString(R.string.jabra_service_too_old)
                        + getResources().getString(R.string.question_open_android_market),
                        positiveButtonAction, negativeButtonAction);
            } else {
                DialogBuilder.showYesNoDialog(MainActivity.this, getResources().getString(R.string.jabra_service_required),
                        getResources().getString(R.string.jabra_service_nonexistent)
                        + getResources().getString(R.string.question_open_android_market),
                        positiveButtonAction, negativeButtonAction);
            }
        }
        host = (FrameLayout) findViewById(R.id.host);
        // singleMode is false, so several embedded activities can stay alive at once;
        // dispatchCreate must run before initView calls locAct.startActivity.
        locAct = new LocalActivityManager(this, false);
        locAct.dispatchCreate(null);
        mainOpt1 = findViewById(R.id.main_opt1);
        mainOpt2 = findViewById(R.id.main_opt2);
        mainOpt3 = findViewById(R.id.main_opt3);
        mainOpt4 = findViewById(R.id.main_opt4);
        mainOpt1.setOnClickListener(optionOnClick);
        mainOpt2.setOnClickListener(optionOnClick);
        mainOpt3.setOnClickListener(optionOnClick);
        mainOpt4.setOnClickListener(optionOnClick);
        // Initial state: every option is cleared, SoundActivity fills the host, and mainOpt1 is
        // marked selected to match it.
        deselectAll();
        switchView(SoundActivity.class);
        mainOpt1.setSelected(true);
        registerReceiver(mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("type")) {
                    // TYPE_BATTERY_LEVEL carries the level as a decimal string in "data"; a
                    // non-numeric or missing value throws in parseInt. TYPE_CONNECTION reports
                    // connection state; a missing "data" extra throws on equals.
                    switch (intent.getIntExtra("type", -1)) {
                        case BroadcastSender.TYPE_BATTERY_LEVEL: {
                            ((ProgressBar) findViewById(R.id.main_battery_progressbar)).setProgress(Integer
                                    .parseInt(intent.getStringExtra("data")));
                            ((TextView) findViewById(R.id.main_battery_text)).setText(context.getResources().getString(
                                    R.string.battery_battery_level));
                            break;
                        }
                        case BroadcastSender.TYPE_CONNECTION: {
                            // On "connected", the text is cleared only if it currently shows the
                            // not-connected string, and a fresh battery level is requested; any
                            // other value resets the bar to 0 and shows the not-connected text.
                            if (intent.getStringExtra("data").equals("connected")) {
                                if (((TextView) findViewById(R.id.main_battery_text)).getText().toString()
                                        .equalsIgnoreCase(
                                                context.getResources().getString(
                                                R.string.battery_not_connected))) {
                                    ((TextView) findViewById(R.id.main_battery_text)).setText("");
                                }
                                JabraServiceUtils.get("cmd_battery_level");
                            } else {
                                ((ProgressBar) findViewById(R.id.main_battery_progressbar)).setProgress(0);
                                ((TextView) findViewById(R.id.main_battery_text)).setText((context.getResources()
                                        .getString(R.string.battery_not_connected)));
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }, new IntentFilter(Const.JABRA_INTENT_FILTER));
        // When isBluetoothSCOCrashable returns true, the second option (AudioNotesActivity) is
        // hidden so it can't be chosen.
        if (VersionChecker.isBluetoothSCOCrashable()) mainOpt2.setVisibility(View.GONE);
    }
    /**
     * Holds the classes already started in locAct; initView checks it so each class is started
     * once, and switchView removes an entry to force a restart.
     */
    ArrayList<Class> activeClasses = new ArrayList<Class>(5);
    /**
     * Only ever set here, so the check in initView always passes and every start intent carries
     * activeID 0.
     */
    private int mActiveID = 0;
    FrameLayout host;
    LocalActivityManager locAct;
    BroadcastReceiver mReceiver;

    View mainOpt1;
    View mainOpt2;
    View mainOpt3;
    View mainOpt4;
    /**
     * deselectAll runs before the switch and the clicked view is selected after it, so only one
     * option is marked at a time; a view with any other id is just reselected, without switching.
     */
    View.OnClickListener optionOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            deselectAll();
            switch (v.getId()) {
                case R.id.main_opt1: {
                    switchView(SoundActivity.class);
                    break;
                }
                case R.id.main_opt2: {
                    switchView(AudioNotesActivity.class);
                    break;
                }
                case R.id.main_opt3: {
                    switchView(CallLogMapHandlerActivity.class);
                    break;
                }
                case R.id.main_opt4: {
                    switchView(ManualMenuActivity.class);
                    break;
                }
            }
            v.setSelected(true);
        }
    };

    /**
     * Looks each option up by id rather than through the mainOpt fields, with the same effect once
     * onCreate has run.
     */
    void deselectAll() {
        findViewById(R.id.main_opt1).setSelected(false);
        findViewById(R.id.main_opt2).setSelected(false);
        findViewById(R.id.main_opt3).setSelected(false);
        findViewById(R.id.main_opt4).setSelected(false);
    }

    @SuppressWarnings("rawtypes")
    void initView(Class clz) {
        // The key passed to locAct is clz.toString(), such as "class ...SoundActivity"; switchView
        // looks the activity up with the same string.
        if (!activeClasses.contains(clz)) {
            activeClasses.add(clz);

            String id = clz.toString();
            Intent i = new Intent(getApplicationContext(), clz);
            if (mActiveID >= 0) {
                i.putExtra("activeID", mActiveID);
            }
            locAct.startActivity(id, i);
        }
    }

    @SuppressWarnings("rawtypes")
    synchronized void switchView(Class clz) {
        // Empties the host before the chosen window's decor view is added, so the frame shows one
        // activity.
        for (int i = 0; i < host.getChildCount(); ++i) {
            host.removeView(host.getChildAt(i));
        }
        initView(clz);
        // Uses the same key as initView; the activity was started just before, either now or on an
        // earlier switch.
        Window w = locAct.getActivity(clz.toString()).getWindow();
        View wd = null;
        if (w != null) {
            wd = w.getDecorView();
        }
        // FOCUS_AFTER_DESCENDANTS together with requestFocus lets views inside the embedded
        // activity take focus before its decor view does.
        if (wd != null) {
            wd.setVisibility(View.VISIBLE);
            wd.setFocusableInTouchMode(true);
            ((ViewGroup) wd).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            wd.requestFocus();
            host.addView(wd);
        } else {
            // no window yet: restart the embedded activity and try again
            activeClasses.remove(clz);
            switchView(clz);
        }
    }
}
