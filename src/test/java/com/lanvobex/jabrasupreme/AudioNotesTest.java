/*
 * Robolectric tests that drive the notes screen through the Host helper. recordingSavesWavNotes
 * records two notes, checks the WAV headers and that every sample matches Host's tone, then checks
 * that stopping a recorder during capture, or stopping a silent one, returns.
 * notesPlayMoveShareAndDelete covers selection, play, pause, resume, wrap-around navigation,
 * sharing and confirmed deletion. noteRulesHoldAtTheEnds unit-tests AudioNote navigation, the
 * FileManager data-id check and DataStore records. tearDown resets Host after each test.
 */
package com.lanvobex.jabrasupreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarex.jabraservice.JabraServiceConstants;
import com.lanvobex.jabrasupreme.activities.RecordDialogActivity;
import com.lanvobex.jabrasupreme.audio.ExtRecorder;
import com.lanvobex.jabrasupreme.audio.FileManager;
import com.lanvobex.jabrasupreme.data.AudioNote;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioNotesTest {
    /**
     * The same amplitude goes to Host.setUp and to the expected sample values.
     */
    static final int AMPLITUDE = 5000;
    View mScreen;

    @After
    public void tearDown() {
        Host.tearDown();
    }

    void showNotes() {
        Host.setUp(13, AMPLITUDE);
        mScreen = Host.startMain().getWindow().getDecorView();
        Host.find(mScreen, R.id.main_opt2).performClick();
        Host.run();
    }

    /**
     * Records a note through the record button's dialog; the headset's button stops it when asked.
     */
    void record(String title, boolean stopWithHeadset) {
        Host.find(mScreen, R.id.audio_record).performClick();
        // Robolectric only records the started intent, so the test builds RecordDialogActivity
        // from that intent itself.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        // The main window loses focus while the dialog is up and gets it back at the end.
        Host.main.windowFocusChanged(false);
        ActivityController<RecordDialogActivity> controller = Robolectric.buildActivity(RecordDialogActivity.class, intent).setup();
        RecordDialogActivity dialog = controller.get();
        ((EditText) dialog.findViewById(R.id.record_dialog_title_input)).setText(title);
        TextView combo = (TextView) dialog.findViewById(R.id.record_dialog_combo_button);
        assertEquals("Record", combo.getText().toString());
        dialog.findViewById(R.id.record_dialog_rec_button).performClick();
        assertEquals("Save", combo.getText().toString());
        assertEquals("Recording…", ((TextView) dialog.findViewById(R.id.record_dialog_rec_text)).getText().toString());
        // Note files are named to the second.
        Host.sleep(1100);
        if (stopWithHeadset) {
            // The simulated tap travels as MSG_BUTTON_EVENT with MFB_TAP, then as a toggle
            // broadcast, to the dialog's receiver.
            Host.headsetService.pressButton(JabraServiceConstants.MMI_EVENT_MFB_TAP);
            Host.run();
        } else {
            combo.performClick();
        }
        assertTrue(dialog.isFinishing());
        // Taking the dialog through destroy unregisters its receiver, so a later headset press
        // reaches only the next dialog.
        controller.pause().stop().destroy();
        Host.main.windowFocusChanged(true);
    }

    ListView list() {
        return (ListView) Host.find(mScreen, R.id.audio_list);
    }

    View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    static short sampleAt(byte[] wav, int i) {
        // Samples start after the 44-byte header as 16-bit little-endian values. The low byte is
        // masked and the high byte keeps its sign, so 0x18 and 0xFC give -1024 | 24 = -1000.
        return (short) ((wav[44 + 2 * i] & 0xff) | (wav[45 + 2 * i] << 8));
    }

    static int intAt(byte[] wav, int offset) {
        // Reads a 32-bit little-endian int, for example bytes 0x2C, 0, 0, 0 give 44.
        return (wav[offset] & 0xff) | (wav[offset + 1] & 0xff) << 8 | (wav[offset + 2] & 0xff) << 16 | (wav[offset + 3] & 0xff) << 24;
    }

    @Test
    public void recordingSavesWavNotes() throws Exception {
        showNotes();
        record("Shopping", false);
        record("", true);

        ArrayList<DataRecord> notes = DataStore.getDB("notesDB").getRecords();
        assertEquals(2, notes.size());
        for (DataRecord note : notes) {
            RandomAccessFile file = new RandomAccessFile(note.get("filename"), "r");
            byte[] wav = new byte[(int) file.length()];
            file.readFully(wav);
            file.close();
            assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
            // The RIFF size at offset 4 counts everything after its first 8 bytes.
            assertEquals(wav.length - 8, intAt(wav, 4));
            // Offset 40 holds the data size in bytes, which halves into 16-bit samples; header
            // plus data must fill the file exactly.
            int samples = intAt(wav, 40) / 2;
            assertEquals(wav.length - 44, samples * 2);
            assertTrue(samples > 0);
            for (int i = 0; i < samples; i++) {
                assertEquals(Host.toneSample(AMPLITUDE, i), sampleAt(wav, i));
            }
        }

        ListAdapter adapter = list().getAdapter();
        // Four rows: the two notes plus a spacer row, of view type 1, at each end.
        assertEquals(4, adapter.getCount());
        assertEquals(1, ((AudioNote) adapter.getItem(0)).viewType);
        assertEquals(1, ((AudioNote) adapter.getItem(3)).viewType);
        assertEquals("Shopping", ((TextView) row(1).findViewById(R.id.audio_note_title)).getText().toString());
        assertEquals("Untitled note", ((TextView) row(2).findViewById(R.id.audio_note_title)).getText().toString());

        // A take stopped while the microphone is being read ends cleanly, after its last write.
        ExtRecorder take = ExtRecorder.getInstance(false);
        take.setOutputFile(FileManager.getFullFilename("take.wav"));
        take.prepare();
        take.start();
        Host.sleep(300);
        take.stop();
        Host.sleep(300);
        assertEquals(ExtRecorder.State.STOPPED, take.getState());
        // A microphone that gives nothing ends the take, and stop still returns.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return 0;
            }
        });
        final ExtRecorder silent = ExtRecorder.getInstance(false);
        silent.setOutputFile(FileManager.getFullFilename("silent.wav"));
        silent.prepare();
        silent.start();
        Host.sleep(200);
        Thread stopping = new Thread(silent::stop);
        stopping.start();
        // The test fails if stop is still blocked after two seconds.
        stopping.join(2000);
        assertFalse(stopping.isAlive());
    }

    boolean selected(int position) {
        return row(position).findViewById(R.id.audio_note_select_shine).getVisibility() == View.VISIBLE;
    }

    @Test
    public void notesPlayMoveShareAndDelete() throws Exception {
        showNotes();
        record("First", false);
        record("Second", false);
        // Row 1 is the first note, because row 0 is a spacer.
        row(1).findViewById(R.id.audio_note_view_content).performClick();
        assertTrue(selected(1));

        // Play: the active row shows its speaker.
        Host.find(mScreen, R.id.audio_play).performClick();
        Host.run();
        assertTrue(Host.find(mScreen, R.id.audio_play).isSelected());
        assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.audio_note_speaker).getVisibility());

        Host.find(mScreen, R.id.audio_pause).performClick();
        assertTrue(Host.find(mScreen, R.id.audio_pause).isSelected());
        assertFalse(Host.find(mScreen, R.id.audio_play).isSelected());

        // Back on the screen after leaving it, Play loads the note again into the new player.
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every MediaPlayer created from here on is collected, so the newest one can be checked
        // after resuming.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The main screen passes its pause and resume on to the shown section.
        Activity notes = (Activity) list().getContext();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(notes);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(notes);
        Host.find(mScreen, R.id.audio_play).performClick();
        Host.run();
        assertTrue(players.get(players.size() - 1).isPlaying());

        // Next and previous wrap over the spacer rows.
        Host.find(mScreen, R.id.audio_forward).performClick();
        assertTrue(selected(2));
        Host.find(mScreen, R.id.audio_forward).performClick();
        assertTrue(selected(1));
        Host.find(mScreen, R.id.audio_back).performClick();
        assertTrue(selected(2));

        row(2).findViewById(R.id.audio_note_share_button).performClick();
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String second = DataStore.getDB("notesDB").getRecord("title", "Second").get("filename");
        assertEquals(Uri.parse("file://" + second), send.getParcelableExtra(Intent.EXTRA_STREAM));

        row(2).findViewById(R.id.audio_note_delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing No keeps both the row and the file.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run();
        assertEquals(4, list().getAdapter().getCount());
        assertTrue(new File(second).exists());

        row(2).findViewById(R.id.audio_note_delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run();
        assertFalse(new File(second).exists());
        // After Yes, three rows remain: a spacer, First and a spacer.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("First", ((TextView) row(1).findViewById(R.id.audio_note_title)).getText().toString());
    }

    @Test
    public void noteRulesHoldAtTheEnds() throws Exception {
        // AudioNote: the list has a spacer at each end.
        ArrayList<AudioNote> notes = new ArrayList<AudioNote>();
        // Indices 0 and 3 act as spacers. Next from 1 is 2, next from 2 wraps to 1, previous from
        // 1 wraps to 2, and a note that is not in the list gives null.
        for (int i = 0; i < 4; i++) notes.add(new AudioNote());
        assertSame(notes.get(2), AudioNote.getNextAudioNote(notes.get(1), notes));
        assertSame(notes.get(1), AudioNote.getNextAudioNote(notes.get(2), notes));
        assertSame(notes.get(2), AudioNote.getPreviousAudioNote(notes.get(1), notes));
        assertNull(AudioNote.getNextAudioNote(new AudioNote(), notes));

        // FileManager: the folder is used only while its id file matches the stored id.
        FileManager.checkData();
        FileManager.recreateDataID();
        assertTrue(FileManager.checkData());
        String folder = new File(FileManager.getFullFilename("x")).getParent();
        // Other content in the folder's DATA_ID file makes the check fail with BAD_ID, and no file
        // names are handed out until the id is recreated.
        FileWriter other = new FileWriter(new File(folder, "DATA_ID"));
        other.write("someone else's");
        other.close();
        assertFalse(FileManager.checkData());
        assertEquals(FileManager.DATA_STATUS_BAD_ID, FileManager.getDataStatus());
        assertNull(FileManager.getCurrentTimeFullFilename("wav"));
        FileManager.recreateDataID();
        assertTrue(FileManager.checkData());

        // DataStore: records take only the store's fields and get ids on insert.
        DataStore store = DataStore.getDB("notesDB");
        DataRecord record = store.createRecord();
        // A record carries id "-1" until it is inserted.
        assertEquals("-1", record.get("id"));
        try {
            record.put("colour", "red");
            // Reaching this line means put accepted an unknown field, which fails the test.
            throw new AssertionError("an unknown field was taken");
        } catch (IllegalArgumentException expected) {
        }
        record.put("title", "a");
        record.put("filename", "/a.wav");
        store.putRecord(record, true);
        DataRecord other2 = store.createRecord();
        other2.put("title", "b");
        store.putRecord(other2, true);
        assertEquals("/a.wav", store.getRecord("id", record.get("id")).get("filename"));
        assertEquals(1, store.getRecords(new String[]{"title"}, new String[]{"b"}, null).size());
        record.put("title", "c");
        // false updates the existing row in place, so there are still two records, which sort by
        // title as b, c.
        store.putRecord(record, false);
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(store.getRecords("title").get(0).get("title"),
                store.getRecords("title").get(1).get("title")));
        store.deleteRecord(record);
        assertNull(store.getRecord("title", "c"));
        // Only the record titled b is left.
        assertEquals(1, store.getRecords().size());
    }
}
