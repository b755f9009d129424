/*
 * Plain holder for a recorded audio note's path, time, title and id. Its static helpers step
 * forward or back through a list of notes and wrap around between the second entry and the
 * second-to-last entry.
 */
package com.lanvobex.jabrasupreme.data;

import com.lanvobex.lib.log.AppLog;

import java.util.ArrayList;

public class AudioNote {
	public static final String CLASS_NAME = "AudioNote";
	public static final int TYPE_DATA = 0;
	public static final int TYPE_DUMMY = 1;
	
	public int viewType;
	public String filePath="";
	public long time;
	public String title="";
	public int id;
	/**
	 * Finds the note by identity, since equals is not overridden, and returns the entry after it.
	 * From the second-to-last index it wraps to index 1, so with 5 entries, index 3 gives index 1.
	 * Returns null when the note is not in the list.
	 */
	public static AudioNote getNextAudioNote(AudioNote note, ArrayList<AudioNote> list){
		AudioNote nextNote=null;
		for(int i=0; i<list.size(); i++){
			if(list.get(i).equals(note)){
				if(i+2==list.size()){
					AppLog.msg(CLASS_NAME, "returning note", note.title);
					nextNote=list.get(1);
				}else{
					AppLog.msg(CLASS_NAME, "returning note", note.title);
					nextNote=list.get(i+1);					
				}
				break;
			}
		}
		return nextNote;
	}
	/**
	 * Mirror of getNextAudioNote: index 1 wraps to size minus 2, which is index 3 of 5 entries.
	 * Returns null when the note is absent.
	 */
	public static AudioNote getPreviousAudioNote(AudioNote note, ArrayList<AudioNote> list){
		AudioNote previousNote=null;
		for(int i=0; i<list.size(); i++){			
			if(list.get(i).equals(note)){
				if(i==1){
					AppLog.msg(CLASS_NAME, "returning note", note.title);
					previousNote=list.get(list.size()-2);
				}else{
					AppLog.msg(CLASS_NAME, "returning note", note.title);
					previousNote=list.get(i-1);					
				}
				break;
			}
		}
		return previousNote;
	}
}
