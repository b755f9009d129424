/*
 * Lists the audio notes stored in the "notesDB" DataStore and plays the selected one with a
 * MediaPlayer. updateNotesList rebuilds audioNotes from the store, and the adapter draws each
 * entry as either a spacer or a note row with a title, a date and a delete control; the selected
 * row also gets a share control. The selected note is kept in activeNote and shared by the row
 * clicks, the play/pause/forward/back listener and prepareAndPlay, which loads that note's file
 * and starts it once asynchronous preparation finishes. isPrepared and sourceChanged record
 * whether the player holds a prepared source and whether the selection changed since, so play
 * either resumes or prepares anew. The player is released in onPause and rebuilt by setup in
 * onResume.
 */
package com.lanvobex.jabrasupreme.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.jabrasupreme.DialogBuilder;
import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.audio.FileManager;
import com.lanvobex.jabrasupreme.data.AudioNote;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;
import com.lanvobex.lib.log.AppLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AudioNotesActivity extends Activity {
    public static final String CLASS_NAME = "AudioNotesActivity";

    static String currentFilename = "";
    ArrayList<AudioNote> audioNotes = new ArrayList<AudioNote>();
    BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return audioNotes.size();
        }

        @Override
        public Object getItem(int i) {
            return audioNotes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflation and the child lookups run only for a new row; the ViewHandler kept as the
            // tag lets recycled rows skip them.
            if (view == null) {
                AppLog.msg(CLASS_NAME, "Recreating view");
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.audio_note_view, null);

                ViewHandler vh = new ViewHandler();
                vh.data = view.findViewById(R.id.audio_note_view_content);
                vh.dummy = view.findViewById(R.id.audio_note_view_spacer);
                vh.noteTitle = (TextView)view.findViewById(R.id.audio_note_title);
                vh.noteDate = (TextView)view.findViewById(R.id.audio_note_date);
                vh.noteDelete = (ImageView)view.findViewById(R.id.audio_note_delete_button);
                vh.selectShine = (ImageView) view.findViewById(R.id.audio_note_select_shine);
                vh.shareButton = (ImageView)view.findViewById(R.id.audio_note_share_button);
                vh.speaker = view.findViewById(R.id.audio_note_speaker);
                view.setTag(vh);
            }

            ViewHandler vh = (ViewHandler)view.getTag();

            AudioNote note = (AudioNote)getItem(i);

            // Both halves are hidden first because a recycled row may still show its previous
            // entry's layout; exactly one is then made visible.
            vh.data.setVisibility(View.GONE);
            vh.dummy.setVisibility(View.GONE);

            if (activeNote != null)
                AppLog.msg(CLASS_NAME, "loading listitem", note.title, "/// activeNote", activeNote.title);
            else
                AppLog.msg(CLASS_NAME, "loading listitem", note.title, "/// activeNote", "null");

            if (note.viewType == AudioNote.TYPE_DUMMY) {
                vh.dummy.setVisibility(View.VISIBLE);
            } else {
                vh.data.setVisibility(View.VISIBLE);
                // The speaker icon starts hidden on every data row; only the play button and the
                // prepared callback make the one held in the speaker field visible.
                vh.speaker.setVisibility(View.INVISIBLE);

                // Rows are matched by reference; updateNotesList points activeNote at the rebuilt
                // note with the same id.
                if (note == activeNote) {
                    // speaker is re-pointed at the selected row's icon each time that row is
                    // drawn, so it is the icon that the play, prepared and completion handlers
                    // toggle.
                    speaker = vh.speaker;
                    vh.selectShine.setVisibility(View.VISIBLE);
                    vh.shareButton.setVisibility(View.VISIBLE);

                    vh.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLog.msg(CLASS_NAME, "list item share button clicked", activeNote.title);

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, activeNote.title);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+activeNote.filePath));
                            sendIntent.setType("audio/wave");
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.audio_send_note)));
                            listAdapter.notifyDataSetChanged();
                        }
                    });

                } else {
                    vh.selectShine.setVisibility(View.GONE);
                    vh.shareButton.setVisibility(View.INVISIBLE);
                }

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(note.time);
                Date d = cal.getTime();

                vh.noteTitle.setText(note.title);
                // note.time is in epoch milliseconds and is shown in the default time zone as
                // day.month.year with a 24-hour hour:minute.
                String format = "dd.MM.yyyy HH:mm";
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                vh.noteDate.setText(dateFormat.format(d));
                // The note travels in the button's tag, and its id is copied to idDelete on tap;
                // the dialog's Runnable reads idDelete when the user confirms.
                vh.noteDelete.setTag(note);
                vh.noteDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        idDelete = ((AudioNote)view.getTag()).id;
                        DialogBuilder.showYesNoDialog(view.getContext(), "Delete", "Remove \""+((AudioNote)view.getTag()).title+"\"?", new Runnable() {
                            @Override
                            public void run() {
                                AppLog.msg(CLASS_NAME, "Resetting player and deleting note");
                                // The player is reset and isPrepared cleared before the file goes,
                                // so the next play prepares afresh instead of resuming a source
                                // whose file is deleted.
                                mediaPlayer.reset();
                                isPrepared = false;
                                DataStore store = DataStore.getDB("notesDB");
                                // The record's filename field holds the audio file's path; the
                                // file is removed before its record, and updateNotesList then
                                // rebuilds the rows without it.
                                File file = new File(store.getRecord("id", ""+idDelete).get("filename"));
                                file.delete();
                                store.deleteRecord(idDelete);
                                updateNotesList();
                            }
                        }, null);
                    }
                });

                vh.data.setTag(note);
                vh.data.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Selecting a row while audio plays switches playback at once; otherwise
                        // sourceChanged makes the next play press prepare the new note instead of
                        // resuming the old one.
                        activeNote = (AudioNote)view.getTag();
                        AppLog.msg(CLASS_NAME, "list item clicked", activeNote.title);
                        listAdapter.notifyDataSetChanged();
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.reset();
                            prepareAndPlay();
                        } else
                            sourceChanged = true;
                    }
                });
            }

            return view;
        }

        class ViewHandler {
            View data;
            View dummy;
            TextView noteTitle;
            TextView noteDate;
            ImageView noteDelete;
            ImageView selectShine;
            ImageView shareButton;
            View speaker;
        }
    };

    /**
     * activeNote is the selected note shared by the rows, mediaListener and prepareAndPlay; while
     * it is null the media buttons do nothing.
     */
    AudioNote activeNote;
    MediaPlayer mediaPlayer;
    View audioPlay;
    View audioPause;
    View audioForward;
    View audioBack;
    View speaker;

    /**
     * isPrepared becomes true only in the onPrepared callback and is cleared on delete, in onPause
     * and when loading fails; sourceChanged is set when a different row is picked while nothing
     * plays.
     */
    boolean isPrepared = false;
    int idDelete;
    boolean sourceChanged = false;

    /**
     * One listener serves all four media buttons and branches on the clicked view's id.
     */
    View.OnClickListener mediaListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppLog.msg(CLASS_NAME, "isPrepared: ", isPrepared);
            AppLog.msg(CLASS_NAME, "isPlaying: ", mediaPlayer.isPlaying());
            if (activeNote == null)
                return;

            AppLog.msg(CLASS_NAME, "active note not null");

            int id = view.getId();

            if (id == R.id.audio_play) {
                AppLog.msg(CLASS_NAME, "play pressed");
                // Play while prepared and idle either prepares the newly chosen note (when
                // sourceChanged is set) or resumes with start(). If nothing is prepared, it
                // prepares and plays. While already playing it does nothing. After completion
                // isPrepared stays true, so play starts the same note again through start().
                if (isPrepared && !mediaPlayer.isPlaying()) {
                    AppLog.msg(CLASS_NAME, "starting to play #1");
                    if (sourceChanged) {
                        prepareAndPlay();
                    }else {
                        speaker.setVisibility(View.VISIBLE);
                        mediaPlayer.start();
                        audioPause.setSelected(false);
                        audioPlay.setSelected(true);
                    }
                } else if (!mediaPlayer.isPlaying()){
                    AppLog.msg(CLASS_NAME, "starting to play #2");
                    prepareAndPlay();
                }
            } else {
                AppLog.msg(CLASS_NAME, "Active note is null!!!");
            }

            if (id == R.id.audio_pause) {
                AppLog.msg(CLASS_NAME, "pause pressed");
                // Pause acts only while playing, so a second press leaves the player and the
                // button states unchanged.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    audioPause.setSelected(true);
                    audioPlay.setSelected(false);
                }
            }

            if (id == R.id.audio_forward) {
                AppLog.msg(CLASS_NAME, "fwd pressed");
                // Forward and back stop the player and move activeNote to what
                // AudioNote.getNextAudioNote or getPreviousAudioNote returns for the current list.
                // They then start that note and redraw the list so the highlight follows.
                mediaPlayer.reset();
                activeNote = AudioNote.getNextAudioNote(activeNote, audioNotes);
                prepareAndPlay();
                listAdapter.notifyDataSetChanged();
            }

            if (id == R.id.audio_back) {
                AppLog.msg(CLASS_NAME, "bck pressed");
                mediaPlayer.reset();
                activeNote = AudioNote.getPreviousAudioNote(activeNote, audioNotes);
                prepareAndPlay();
                listAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume follows onCreate and calls setup too, so on first launch setup runs twice and
        // the second run releases the player made by the first.
        setup();
    }

    /**
     * setup runs from both onCreate and onResume, so the layout, list, listeners and a new
     * MediaPlayer are built again each time the activity becomes visible; the previous player is
     * released first.
     */
    void setup() {
        setContentView(R.layout.audio_notes_actvity);
        // A bad data ID makes FileManager recreate its data id before notes are listed.
        if (FileManager.getDataStatus() == FileManager.DATA_STATUS_BAD_ID)
            FileManager.recreateDataID();

        ((ListView)findViewById(R.id.audio_list)).setAdapter(listAdapter);
        // Recording happens in RecordDialogActivity; the new note shows up when this window's
        // focus changes or the activity resumes, both of which reload the list.
        findViewById(R.id.audio_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), RecordDialogActivity.class);

                startActivity(intent);
            }
        });

        updateNotesList();


        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();

        audioPlay = findViewById(R.id.audio_play);
        audioPause = findViewById(R.id.audio_pause);
        audioForward = findViewById(R.id.audio_forward);
        audioBack = findViewById(R.id.audio_back);

        audioPlay.setOnClickListener(mediaListener);
        audioPause.setOnClickListener(mediaListener);
        audioForward.setOnClickListener(mediaListener);
        audioBack.setOnClickListener(mediaListener);

        // On completion the buttons show the paused state and the speaker icon hides; isPrepared
        // stays true.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AppLog.msg(CLASS_NAME, "media player - oncomplete");
                audioPause.setSelected(true);
                audioPlay.setSelected(false);
                speaker.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on both gaining and losing focus, reloading the list, for example when the
        // recording dialog closes.
        updateNotesList();
    }

    private void updateNotesList() {
        audioNotes.clear();

        DataStore store = DataStore.getDB("notesDB");
        ArrayList<DataRecord> data = store.getRecords();

        // An empty store leaves audioNotes empty with no spacers; otherwise three records give
        // five entries: spacer, three notes, spacer.
        if (data.size() != 0) {
            // spacer rows surround the data rows
            AudioNote audioNote = new AudioNote();
            audioNote.viewType = AudioNote.TYPE_DUMMY;
            audioNotes.add(audioNote);

            for (DataRecord record : data) {
                audioNote = new AudioNote();
                audioNote.title = record.get("title");
                // id and time are stored as strings and parsed here; time is the epoch-millisecond
                // value that getView formats.
                audioNote.id = Integer.parseInt(record.get("id"));
                audioNote.time = Long.parseLong(record.get("time"));
                audioNote.filePath = record.get("filename");
                // Without this swap the old object would match no row, and the highlight and share
                // button would vanish after every reload.
                if (activeNote != null && activeNote.id == audioNote.id) activeNote = audioNote;

                audioNote.viewType = AudioNote.TYPE_DATA;

                audioNotes.add(audioNote);
            }


            audioNote = new AudioNote();
            audioNote.viewType = AudioNote.TYPE_DUMMY;
            audioNotes.add(audioNote);
        }

        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released here and a new one is made in setup on resume; using the old one
        // after this is not valid, and the new one must be prepared again.
        mediaPlayer.reset();
        mediaPlayer.release();
        isPrepared = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.msg(CLASS_NAME, "Re-setup");
        setup();
    }

    /**
     * Prepares asynchronously: the source is set and prepareAsync returns at once, and playback,
     * the speaker icon, the button states and isPrepared are set later in onPrepared. That
     * callback then removes itself, so a later call installs a fresh one. Nothing happens when no
     * note is selected.
     */
    void prepareAndPlay() {
        if (activeNote != null) {
            try {
                // sourceChanged is cleared up front because this call loads whatever activeNote is
                // now.
                sourceChanged = false;
                mediaPlayer.reset();
                AppLog.msg(CLASS_NAME, "trying to get player");
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        AppLog.msg(CLASS_NAME, "prepared - starting to play");
                        mediaPlayer.start();
                        speaker.setVisibility(View.VISIBLE);
                        audioPause.setSelected(false);
                        audioPlay.setSelected(true);
                        isPrepared = true;
                        mediaPlayer.setOnPreparedListener(null);
                    }
                });

                AppLog.msg(CLASS_NAME, "setting data source", activeNote.filePath);
                // setDataSource can throw IOException when the path cannot be opened; the catch
                // below handles it.
                mediaPlayer.setDataSource(activeNote.filePath);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // The player was reset above and holds no source now.
                isPrepared = false;
            }
        }
    }
}
