package com.lanvobex.jabrasupreme.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvobex.jabrasupreme.Const;
import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.data.ManPage;
import com.lanvobex.jabrasupreme.service.BroadcastSender;
import com.lanvobex.jabrasupreme.service.JabraServiceUtils;
import com.lanvobex.jabrasupreme.service.PairingGuideService;
import com.lanvobex.lib.log.AppLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ManPageActivity extends Activity {

    public static final String CLASS_NAME = "ManPageActivity";
    private WebView mWebView;
    /**
     * Defaults used when the start intent lacks the extra; html is handed to loadUrl, so it holds
     * an address rather than markup.
     */
    private String html = "";
    private String title = "Title";
    /**
     * Static, so the last state received is kept across instances; false until the first connection
     * broadcast arrives.
     */
    public static boolean connectionStatus = false;
    /**
     * Created with the activity on the main thread, so anything posted to it runs on the UI
     * thread, where WebView calls must be made.
     */
    private Handler mHandler = new Handler();
    private BroadcastReceiver mReceiver;
    private ScheduledExecutorService mExec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_man_page_activity);

        Intent startintent = getIntent();

        if (startintent.hasExtra(ManPage.EXTRA_HTML)) {
            html = (String) startintent.getExtras().get(ManPage.EXTRA_HTML);
        }
        if (startintent.hasExtra(ManPage.EXTRA_TITLE)) {
            title = (String) startintent.getExtras().get(ManPage.EXTRA_TITLE);
        }

        // Only TYPE_CONNECTION is handled: "connected" sets the flag true, any other value sets it
        // false, and a missing "data" extra throws on equals.
        registerReceiver(mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("type")) {
                    switch (intent.getIntExtra("type", -1)) {
                        case BroadcastSender.TYPE_CONNECTION: {
                            if (intent.getStringExtra("data").equals("connected")) {
                                ManPageActivity.connectionStatus = true;
                            } else {
                                ManPageActivity.connectionStatus = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }, new IntentFilter(Const.JABRA_INTENT_FILTER));

        initManualTextView();
        initManualWebView();
        JabraServiceUtils.get("cmd_config");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Stops the repeating status task if pairingPageOnLoad ever started one; mExec stays null
        // otherwise.
        if (mExec != null) mExec.shutdownNow();
    }

    private void initManualWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        // JavaScript is enabled so the page can call manual.pairingPageOnLoad() and so the
        // javascript: URLs below run changeTagInnerHTML.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new ManualJavascriptInterface(), "manual");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLog.msg(CLASS_NAME, "GOT URL", url);
                if (url.equals("pair://now")) {
                    startService(new Intent(ManPageActivity.this, PairingGuideService.class));
                } else if (url.equals("pair://multi")) {
                    JabraServiceUtils.set("cmd_pairing", "");
                }
                return true;
            }
        });
        // The transparent color is set first, then the background drawable, which shows behind the
        // page.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setBackgroundResource(R.drawable.manual_bg);
        mWebView.loadUrl(html);
    }

    private void initManualTextView() {
        TextView titleView = (TextView) findViewById(R.id.manual_man_page_title);
        titleView.setText(title);
        titleView.setBackgroundColor(Color.TRANSPARENT);
    }

    @SuppressWarnings("unused")
    private class ManualJavascriptInterface {

        private String innerHtml;

        public void pairingPageOnLoad() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // For example, connectionStatus true loads
                    // "javascript:changeTagInnerHTML('connection_status','Connected','connected');".
                    String connectionText = connectionStatus ? "Connected" : "Disconnected";
                    String connectionTag = connectionStatus ? "connected" : "disconnected";
                    mWebView.loadUrl("javascript:changeTagInnerHTML('connection_status','"
                            + connectionText
                            + "','" + connectionTag + "');");
                    // Each page load replaces the task that repeats every three seconds, and
                    // onDestroy ends the last one.
                    if (mExec != null) mExec.shutdownNow();
                    mExec = Executors
                            .newSingleThreadScheduledExecutor();
                    final Runnable periodicTask = new Runnable() {
                        public void run() {
                            String connectionText = connectionStatus ? "Connected" : "Disconnected";
                            String connectionTag = connectionStatus ? "connected" : "disconnected";
                            // Posted to the UI thread by the executor, like the first call above.
                            mWebView.loadUrl("javascript:changeTagInnerHTML('connection_status','"
                                    + connectionText
                                    + "','" + connectionTag + "');");
                        }
                    };
                    // First run after 3 seconds, then every 3 seconds; the executor thread only
                    // posts periodicTask to mHandler.
                    mExec.scheduleAtFixedRate(new Runnable() {
                        public void run() {
                            mHandler.post(periodicTask);
                        }
                    }, 3, 3, TimeUnit.SECONDS);
                }
            });
        }
    }
}
