/*
 * Runs the note-recording dialog: the two buttons and headset button presses all call
 * toggleRecording, which uses the shared Recorder singleton's isRecording state to choose between
 * starting and stopping. Starting plays a cue, starts the recorder and relabels the screen.
 * Stopping ends the recording, writes a notesDB row with the file, title and time, and closes the
 * activity. The headset receiver is registered in onCreate and unregistered in onDestroy, so
 * presses count for this activity's whole lifetime, including while it is paused.
 */
package com.lanvobex.jabrasupreme.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.jabrasupreme.Const;
import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.audio.Recorder;
import com.lanvobex.jabrasupreme.service.BroadcastSender;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;
import com.lanvobex.lib.log.AppLog;

/**
 * Records an audio note: either button, or the headset's button, starts and stops the recording;
 * stopping saves the note in notesDB and closes the dialog.
 */
public class RecordDialogActivity extends Activity {
    public static final String CLASS_NAME = "RecordDialogActivity";

    EditText mTitleInput;
    TextView mRecText;
    Button mComboButton;

    /**
     * Headset button presses arrive as audio actions from the service.
     */
    BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an audio-action broadcast whose data is the toggle-recording action reacts;
            // broadcasts of any other type or data are ignored.
            if (intent.getIntExtra(BroadcastSender.INTENT_KEY_TYPE, -1) == BroadcastSender.TYPE_AUDIO_ACTION
                    && BroadcastSender.AUDIO_ACTION_TOGGLE_RECORDING.equals(intent.getStringExtra(BroadcastSender.INTENT_KEY_DATA))) {
                toggleRecording();
            }
        }
    };

    /**
     * One listener serves both buttons, so either of them toggles the same recording.
     */
    View.OnClickListener mToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleRecording();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_record);

        ((TextView) findViewById(R.id.record_dialog_title)).setText(R.string.notes_dialog_title);
        mTitleInput = (EditText) findViewById(R.id.record_dialog_title_input);
        mRecText = (TextView) findViewById(R.id.record_dialog_rec_text);
        mComboButton = (Button) findViewById(R.id.record_dialog_combo_button);
        mComboButton.setText(R.string.notes_button_record);
        mComboButton.setOnClickListener(mToggleListener);
        findViewById(R.id.record_dialog_rec_button).setOnClickListener(mToggleListener);

        // The matching unregisterReceiver is in onDestroy.
        registerReceiver(mHeadsetReceiver, new IntentFilter(Const.JABRA_INTENT_FILTER));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mHeadsetReceiver);
    }

    /**
     * The recording state lives in Recorder, not in this activity, so the direction of each toggle
     * follows what the recorder is doing at that moment.
     */
    void toggleRecording() {
        Recorder recorder = Recorder.getInstance();
        if (!recorder.isRecording()) {
            AppLog.msg(CLASS_NAME, "Start recording");
            playSound(R.raw.record_on_sound);
            recorder.startRecording();
            mComboButton.setText(R.string.notes_button_save);
            mRecText.setText(R.string.notes_dialog_recording);
        } else {
            AppLog.msg(CLASS_NAME, "Stop recording");
            recorder.stopRecording();
            playSound(R.raw.record_off_sound);

            // An empty title becomes the untitled string, for example "" turns into "Untitled
            // note"; a title of one space has length 1 and is kept.
            String title = mTitleInput.getText().toString();
            if (title.length() == 0) {
                title = getString(R.string.notes_dialog_untitled);
            }
            DataStore store = DataStore.getDB("notesDB");
            DataRecord record = store.createRecord();
            // The file name is read after stopRecording, so it names the finished take.
            record.put("filename", recorder.getFileName());
            record.put("title", title);
            record.put("time", System.currentTimeMillis());
            // With true the record is stored as a new row and gets its id.
            store.putRecord(record, true);
            // Only the stop path closes the dialog, so each dialog saves at most one note.
            finish();
        }
    }

    private void playSound(int resId) {
        // create may return null, for example when the resource cannot be prepared; then no cue
        // plays and recording goes on.
        MediaPlayer player = MediaPlayer.create(this, resId);
        if (player != null) {
            // Every call makes its own player, and each one releases itself once its sound ends.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            player.start();
        }
    }
}
