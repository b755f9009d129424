/*
 * Shows live microphone loudness and lets the user view and change a headset's sound profile and
 * active noise cancellation (ANC) level. A broadcast receiver takes replies from the headset
 * service and updates the radio group and the ANC seek bar, and user changes go back to the
 * service through JabraServiceUtils.set. A watcher thread polls the visibility flag once a second
 * and starts or stops a recording thread to match it. That thread reads 8 kHz mono 16-bit samples,
 * finds the peak of each 800-sample fragment and posts a dB text and a level image to the UI
 * thread. The threads coordinate only through the boolean flags mVisible, mRecording and
 * mRecorderRunning.
 */
package com.lanvobex.jabrasupreme.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.jabrasupreme.Const;
import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.service.BroadcastSender;
import com.lanvobex.jabrasupreme.service.JabraServiceUtils;
import com.lanvobex.lib.log.AppLog;

public class SoundActivity extends Activity {
    public final static String CLASS_NAME = "SoundActivity";

    /**
     * Flag indicating whether activity is visible
     */
    boolean mVisible = false;

    /**
     * Flag indicating whether we're recording or not
     */
    boolean mRecording = false;

    /**
     * Flag indicating whether Headset is connected or not
     */
    boolean mServiceHsConnected = false;

    /**
     * Flag indicating whether service is being setup
     */
    boolean mServiceSetup = false;

    boolean mHeadsetConnected = false;

    /**
     * Receiver of service's messages
     */
    BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The flag stays true while this method runs, so the checked-change listener fired by
            // mSoundGroup.check below can tell a service update from a user click and shows no
            // toast.
            mServiceSetup = true;
            AppLog.msg(CLASS_NAME, "Service update started");
            if (intent.hasExtra("type")) {
                switch (intent.getIntExtra("type", -1)) {
                    case BroadcastSender.TYPE_SOUND_MODE: {
                        enableSoundSelection();
                        String data = intent.getStringExtra("data");
                        AppLog.msg(CLASS_NAME, "Got SOUND MODE! Data: " + data);

                        // mLastActiveProfile is set before check() so the listener sees the
                        // profile already active and does not send the same profile back to the
                        // service.
                        if (BroadcastSender.SOUND_MODE_P1.equals(data)) {
                            mLastActiveProfile = 1;
                            mSoundGroup.check(R.id.sound_radio_p1);
                            AppLog.msg(CLASS_NAME, "Check first");
                        }
                        if (BroadcastSender.SOUND_MODE_P2.equals(data)) {
                            mLastActiveProfile = 2;
                            mSoundGroup.check(R.id.sound_radio_p2);
                            AppLog.msg(CLASS_NAME, "Check second");
                        }
                        if (BroadcastSender.SOUND_MODE_P3.equals(data)) {
                            mLastActiveProfile = 3;
                            mSoundGroup.check(R.id.sound_radio_p3);
                            AppLog.msg(CLASS_NAME, "Check third");
                        }
                        if (BroadcastSender.NOT_SUPPORTED.equals(data)) {
                            mLastActiveProfile = 0;
                            disableSoundSelection();
                            AppLog.msg(CLASS_NAME, "Check disabled - not supported");
                        }
                    }
                    break;
                    case BroadcastSender.TYPE_CONNECTION:
                        if ("connected".equals(intent.getStringExtra("data"))) {

                            // On connect, ask the headset for its sound profile and ANC range; the
                            // replies arrive later as sound mode and ANC intents.
                            JabraServiceUtils.get("cmd_sndprf");
                            JabraServiceUtils.get("cmd_anc");

                            mServiceHsConnected = true;
                        } else {
                            // On any connection value other than "connected", profiles are greyed
                            // out and the ANC bar is reset to a disabled zero-of-one state with no
                            // listener, so stale values cannot be sent.
                            mServiceHsConnected = false;
                            disableSoundSelection();

                            SeekBar activeNoiseCancellationBar = (SeekBar) findViewById(R.id.sound_active_noise_cancellation_bar);
                            activeNoiseCancellationBar.setEnabled(false);
                            activeNoiseCancellationBar.setProgress(0);
                            activeNoiseCancellationBar.setMax(1);
                            activeNoiseCancellationBar.setOnSeekBarChangeListener(null);
                        }
                        break;
                    case BroadcastSender.TYPE_ANC_LEVEL:
                        SeekBar activeNoiseCancellationBar = (SeekBar) findViewById(R.id.sound_active_noise_cancellation_bar);

                        String data = intent.getStringExtra("data");
                        AppLog.msg(CLASS_NAME, "ANC data", data);

                        // A null range means the headset reported no ANC support or the data could
                        // not be parsed, and both cases disable the bar the same way.
                        final int[] range = parseAncRange(data);

                        if (range == null) {
                            AppLog.msg(CLASS_NAME, "ANC not supported");
                            activeNoiseCancellationBar.setEnabled(false);
                            activeNoiseCancellationBar.setProgress(0);
                            activeNoiseCancellationBar.setMax(1);
                            activeNoiseCancellationBar.setOnSeekBarChangeListener(null);
                        } else {
                            final int min = range[0];
                            final int max = range[2];
                            final int now = range[1];

                            // The bar always starts at zero, so the device range is shifted by
                            // min. For "2,4,6" the maximum becomes 4 and the progress 2, and
                            // progress p later maps back to the device value min + p.
                            activeNoiseCancellationBar.setMax(max - min);
                            activeNoiseCancellationBar.setProgress(now - min);

                            activeNoiseCancellationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                // While the thumb is being dragged, each progress change is only
                                // stored in value. A single set command goes out on release, not
                                // one for every step.
                                int value = 0;
                                boolean touching = false;

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                    // When the user is not dragging (for example a key press or a
                                    // programmatic setProgress), each change is sent to the
                                    // headset at once.
                                    if (!touching)
                                        JabraServiceUtils.set("cmd_anc", "" + (min + progress));
                                    else
                                        value = progress;
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    touching = true;
                                    value = seekBar.getProgress();
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    JabraServiceUtils.set("cmd_anc", "" + (value + min));
                                    touching = false;
                                }
                            });
                            activeNoiseCancellationBar.setEnabled(true);


                        }
                        break;
                }
            }
            mServiceSetup = false;
            AppLog.msg(CLASS_NAME, "Service update finished");
        }
    };

    /**
     * Parses "min,now,max" ANC data; returns null if not supported or malformed.
     */
    private static int[] parseAncRange(String data) {
        // The expected order is min, current, max. For example "0,3,5" gives {0, 3, 5}. Fields
        // after the third are ignored, and a missing or non-integer field gives null.
        if (data == null || data.equals(BroadcastSender.NOT_SUPPORTED))
            return null;
        String[] values = data.split("\\,");
        if (values.length < 3)
            return null;
        try {
            return new int[] { Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]) };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Our selection group
     */
    RadioGroup mSoundGroup;

    /**
     * The sample rate, the fragment size used for each level update (800 samples, a tenth of a
     * second at 8 kHz) and the capacity of the sample buffer in samples.
     */
    static private final int BR = 8000;          // rate in [Hz]
    static private final int FRAG = 800;         // amount of samples per fragment
    static private final int PROC = 10 * BR;     // amount of reserved memory, 10s * 8000samp

    /**
     * Audio data with our reserved max 10sec
     */
    short mData[];

    /**
     * Audio Recorder object
     */
    AudioRecord mRecorder;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_activity);

        // Profiles start disabled until the service reports a sound mode. The change listener is
        // attached after this, so the clearing here sends nothing.
        mSoundGroup = (RadioGroup) findViewById(R.id.sound_radio_group);
        disableSoundSelection();

        // register headset listener
        registerReceiver(mHeadsetReceiver, new IntentFilter(Const.JABRA_INTENT_FILTER));

        // force update of status
        JabraServiceUtils.get("cmd_config");

        // The receiver is already registered, so the reply to cmd_config can reach it.
        mSoundGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

        watcherThread.start();
    }

    long mHeartbeatCounter = 0;

    /**
     * Runs on a worker thread and posts to the view. Only strings shorter than four characters are
     * shown, such as "-20" or "0". A silent fragment gives log10(0), negative infinity, whose int
     * cast is Integer.MIN_VALUE, so that text is never shown and the label keeps its previous
     * value.
     */
    void updateDecibelsText(String decibels) {
        final TextView textView = (TextView) findViewById(R.id.sound_levels_textview);
        textView.post(new Runnable() {
            @Override
            public void run() {

                if (decibels.length() < 4)
                    textView.setText(decibels + " dB");
            }
        });
    }

    void updateSoundView(final int percent) {
        final ImageView imageView = (ImageView) findViewById(R.id.sound_levels);
        imageView.post(new Runnable() {

            @Override
            public void run() {
                // Percent is rounded to the nearest tenth to pick one of eleven images. For
                // example 71 gives 7 and level_fill_7, 100 gives 10, and values outside 0 to 10
                // fall back to level_fill_0.
                switch (Math.round(percent / 10f)) {
                    case 0:
                        imageView.setImageResource(R.drawable.level_fill_0);
                        break;
                    case 1:
                        imageView.setImageResource(R.drawable.level_fill_1);
                        break;
                    case BroadcastSender.TYPE_ANC_LEVEL:
                        imageView.setImageResource(R.drawable.level_fill_2);
                        break;
                    case 3:
                        imageView.setImageResource(R.drawable.level_fill_3);
                        break;
                    case 4:
                        imageView.setImageResource(R.drawable.level_fill_4);
                        break;
                    case 5:
                        imageView.setImageResource(R.drawable.level_fill_5);
                        break;
                    case 6:
                        imageView.setImageResource(R.drawable.level_fill_6);
                        break;
                    case 7:
                        imageView.setImageResource(R.drawable.level_fill_7);
                        break;
                    case 8:
                        imageView.setImageResource(R.drawable.level_fill_8);
                        break;
                    case 9:
                        imageView.setImageResource(R.drawable.level_fill_9);
                        break;
                    case 10:
                        imageView.setImageResource(R.drawable.level_fill_10);
                        break;
                    default:
                        imageView.setImageResource(R.drawable.level_fill_0);
                        break;
                }
            }});
    }

    Runnable visibilityWatcher = new Runnable() {
        @Override
        public void run() {
            while(!mWatcherThreadToKill)
            {
                // When recording already matches visibility, the loop sleeps one second. Otherwise
                // it starts or stops measuring and checks again straight away, so a change in
                // visibility takes effect within about a second.
                if((mRecording && mVisible) || (!mRecording && !mVisible))
                {
                    try {
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    AppLog.msg(CLASS_NAME, "Watcher heartbeat");
                    mHeartbeatCounter++;
                }
                else if(mRecording && !mVisible)
                {
                    AppLog.msg(CLASS_NAME, "Watcher STOP MEASURE");
                    stopMeasure(true);
                }
                else // !mRecording && mVisible
                {
                    AppLog.msg(CLASS_NAME, "Watcher START MEASURE");
                    startMeasure(true);
                }
            }

            // force stop when we're finishing
            stopMeasure(true);
        }};

    /**
     * Started once in onCreate. It runs until mWatcherThreadToKill is set in onDestroy, then stops
     * any recording before it ends.
     */
    Thread watcherThread = new Thread(visibilityWatcher);

    /**
     * Indicator that AudioCapturer is running or not
     */
    boolean mRecorderRunning = false;

    /**
     * Starts capturing audio on a background thread unless it is
     * already running.
     */
    void startRecord() {
        // check if we have already started
        if(mRecorderRunning) {
            return;
        }
        else {
            // Both flags are set on the calling thread before the worker starts, so a second call
            // that arrives while the recorder is starting returns early instead of opening another
            // AudioRecord.
            mRecorderRunning = true;
            mRecording = true;
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // do initialise
                mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, BR, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, (AudioRecord.getMinBufferSize(BR, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT)));

                // start recording
                boolean success = false;
                // This runs at most once: success leaves the loop, and failure releases the
                // recorder, waits 100 ms, clears both flags and ends the thread.
                while (!success) {
                    try {
                        mRecorder.startRecording();
                        success = true;
                    } catch (IllegalStateException ise) {
                        AppLog.msg(CLASS_NAME, "Illegal state :(");
                        ise.printStackTrace();
                        mRecorder.release();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mRecorderRunning = false;
                        mRecording = false;
                        return;
                    }
                }

                // init counter values
                mData = new short[PROC];
                // counter is the total number of samples stored in mData so far. loop is the
                // number of full fragments already analysed.
                int counter = 0;
                int loop = 0;

                // start fetching audio data
                while (mRecording) {

                    // Each read appends up to FRAG samples at the write position counter. A read
                    // may return fewer samples, so fragments are detected from the running total
                    // and not from each call.
                    int read = mRecorder.read(mData, counter, FRAG);

                    if (read > 0) // everything is fine
                    {
                        counter += read;
                        mProgressI = counter;

                        // For example, with reads of 500 samples the first fragment, samples 0 to
                        // 799, is analysed only after the second read brings counter to 1000. Only
                        // one fragment is analysed per read, so loop can trail counter.
                        if (counter >= (loop + 1) * FRAG) // we got a full new fragment
                        {
                            double maximum = 0;

                            for (int i = loop * FRAG; i < (loop + 1) * FRAG; i++)   // end of fragment
                            {
                                if (maximum < Math.abs(mData[i]))
                                    maximum = Math.abs(mData[i]);
                            }

                            loop++;

                            // get data and update view
                            double decibels = (float) (20 * Math.log10(maximum / (Short.MAX_VALUE + 0.0)));
                            // The peak is turned into dBFS as 20·log10(peak/32767). A peak of
                            // 3276.7 gives -20 and shows "-20 dB", and a full-scale peak gives 0.
                            updateDecibelsText(String.valueOf((int) decibels));
                            // dBFS is mapped to a percentage by (70 + dB)/0.7, so -70 dB gives 0
                            // and 0 dB gives 100. For example -20 dB gives 71.4, which is cast to
                            // 71 for the level image.
                            decibels = (70 + decibels) / 0.7;
                            updateSoundView((int) decibels);
                        }
                    } else if (read == AudioRecord.ERROR_BAD_VALUE) // invalid read parameters
                    {
                        AppLog.msg(CLASS_NAME, "Audio - Bad VALUE");
                        mRecording = false;
                    }
                }

                // The recorder is stopped and released before mRecorderRunning is cleared.
                // stopMeasure waits on that flag, so the microphone is free before any later
                // startRecord opens it again.
                mRecorder.stop();
                mRecorder.release();
                mRecorderRunning = false;
                mRecording = false;
            }
        })).start();

    }

    /**
     * Restarts the measure - convenience method
     */
    private void restartMeasure() {
        // Stopping first matters because startRecord returns early while the previous recorder
        // thread is still marked as running.
        stopMeasure(false);
        startMeasure(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppLog.msg(CLASS_NAME, "AttachedToWindow");
        mVisible = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppLog.msg(CLASS_NAME, "DeattachedToWindow");
        mVisible = false;
    }

    /**
     * Starts the measure via AudioRecord.
     *
     * @param modifySco Unused.
     */
    private synchronized void startMeasure(boolean modifySco) {
        startRecord();
    }

    /**
     * Stops the measure and waits until the recorder has finished.
     *
     * @param modifySco Unused.
     */
    private synchronized void stopMeasure(boolean modifySco) {
        // Clearing mRecording ends the capture loop. The loop then waits, sleeping in 100 ms
        // steps, until the recorder thread has released the recorder and cleared mRecorderRunning,
        // so this call blocks its caller for up to one read plus cleanup.
        mRecording = false;

        while (mRecorderRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 100 rounds to case 10, so the meter shows the full level_fill_10 image once measuring
        // stops.
        updateSoundView(100);
    }

    /**
     * Last sound profile reported by the headset (1-3), 0 if not supported.
     */
    int mLastActiveProfile = 0;

    /**
     * Disables all the sound profiles view and un-selects them.
     */
    private void disableSoundSelection() {
        // Clears the group and also unchecks each button one by one. The loop casts every child to
        // RadioButton, so the group must contain only radio buttons.
        mSoundGroup.clearCheck();
        for (int i = 0; i < mSoundGroup.getChildCount(); i++) {
            mSoundGroup.getChildAt(i).setEnabled(false);
            ((RadioButton) mSoundGroup.getChildAt(i)).setChecked(false);
        }
        mSoundGroup.setEnabled(false);
    }

    /**
     * Enables all the sound profiles view.
     */
    private void enableSoundSelection() {
        for (int i = 0; i < mSoundGroup.getChildCount(); i++)
            mSoundGroup.getChildAt(i).setEnabled(true);
        mSoundGroup.setEnabled(true);
        // clearCheck fires the change listener with no button checked. No case matches then, so
        // enabling the profiles never sends a profile command.
        mSoundGroup.clearCheck();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mHeadsetReceiver);

        // Only the flag is set here. The watcher thread sees it on its next pass, at most about a
        // second later, and stops the recorder on its own thread.
        mWatcherThreadToKill = true;
    }

    boolean mWatcherThreadToKill = false;


    int mProgressI = 0;

    /**
     * Radio Group listener
     */
    RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Checks are ignored until the service reports a connected headset. The lookup uses
            // mSoundGroup's current checked id, and a cleared group matches no case.
            if (mServiceHsConnected) {
                switch (mSoundGroup.getCheckedRadioButtonId()) {
                    case R.id.sound_radio_p1:

                        // Sending only when the choice differs from the last reported profile
                        // stops service-driven checks from being echoed back as commands.
                        if (mLastActiveProfile != 1) {
                            JabraServiceUtils.set("cmd_sndprf", "1");
                            // During onReceive mServiceSetup is true, so a toast appears only when
                            // the user picked the profile.
                            if (!mServiceSetup) // on click
                            {
                                AppLog.msg(CLASS_NAME, "It was a click");
                                Toast.makeText(mSoundGroup.getContext(), mSoundGroup.getResources().getString(R.string.sound_profile_1_info), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case R.id.sound_radio_p2:

                        if (mLastActiveProfile != 2) {
                            JabraServiceUtils.set("cmd_sndprf", "2");
                            if (!mServiceSetup) // on click
                            {
                                AppLog.msg(CLASS_NAME, "It was a click");
                                Toast.makeText(mSoundGroup.getContext(), mSoundGroup.getResources().getString(R.string.sound_profile_2_info), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case R.id.sound_radio_p3:

                        if (mLastActiveProfile != 3) {
                            JabraServiceUtils.set("cmd_sndprf", "3");
                            if (!mServiceSetup) // on click
                            {
                                AppLog.msg(CLASS_NAME, "It was a click");
                                Toast.makeText(mSoundGroup.getContext(), mSoundGroup.getResources().getString(R.string.sound_profile_3_info), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Losing window focus, for example to a dialog or the notification shade, counts as not
        // visible, so the watcher stops measuring even while the window stays attached.
        if(!hasFocus)
            mVisible = false;
        else
            mVisible = true;
    }
}
