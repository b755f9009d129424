/*
 * Keeps one app-wide recording session over ExtRecorder. prepareRecorder builds a timestamped
 * ".wav" path from FileManager and makes a prepared ExtRecorder; startRecording prepares on demand
 * and starts it; stopRecording stops and releases it. The flags enforce order by throwing
 * IllegalStateException when a call doesn't fit the current state.
 */
package com.lanvobex.jabrasupreme.audio;

import com.lanvobex.lib.log.AppLog;

public class Recorder {
	public static final String CLASS_NAME = "Recorder";
	/**
	 * Created when the class loads; getInstance always returns this object.
	 */
	private static Recorder ourInstance = new Recorder();
	
	private ExtRecorder mRecorder = null;
	
	private boolean mRecording = false;
	private boolean mPrepared = false;
	
	private String mFilename = "";

    public static Recorder getInstance() {
        return ourInstance;
    }
    private Recorder() {
    }
    
    public void prepareRecorder(boolean reverse) {
    	prepareRecorder(FileManager.getCurrentTimeFullFilename("wav"), reverse);
    }
    
    private void prepareRecorder(String filename, boolean reverse) {
    	AppLog.msg(CLASS_NAME, "OnPrepare");
    	
    	// A second prepare while prepared is ignored, keeping the first file name.
    	if (mRecording) throw new IllegalStateException("Can't prepare recorder while recording");
    	if (mPrepared) {
    		AppLog.msg(CLASS_NAME, "Recorder already prepared");
    	} else {
    		mRecorder = ExtRecorder.getInstance(reverse);
    		mRecorder.setOutputFile(filename);
    		mRecorder.prepare();
    		mPrepared = true;
    		
    		mFilename = filename;
    	}
    }
    
    public void startRecording() {
    	AppLog.msg(CLASS_NAME, "OnStart");
    	
    	if (mRecording) throw new IllegalStateException("Already recording");
    	if (!mPrepared) {
    		// After this prepare mPrepared is true, so the recursive call takes the start branch.
    		prepareRecorder(false);
    		startRecording();
    	} else {
    		mRecording = true;
    		// Cleared so the next session prepares a fresh ExtRecorder and file.
    		mPrepared = false;
    		
    		// Polls every 100 ms while the recorder is still INITIALIZING.
    		while (mRecorder.getState() == ExtRecorder.State.INITIALIZING) {
    			AppLog.msg(CLASS_NAME, "Still initializing...");
    			try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    		AppLog.msg(CLASS_NAME, "Starting record");
    		mRecorder.start();
    	}
    }
    
    public void stopRecording() {
    	AppLog.msg(CLASS_NAME, "OnStop");
    	
    	if (!mRecording) throw new IllegalStateException("Can't stop not running recording");
    	mRecorder.stop();
    	// After stop() the state is STOPPED, so release() only frees the AudioRecord and keeps the
    	// finished file.
    	mRecorder.release();
    	mRecorder = null;
    	mRecording = false;
    }
    
    public boolean isPrepared() {
    	return mPrepared;
    }
    
    public boolean isRecording() {
    	return mRecording;
    }
    
    public String getFileName() {
    	return mFilename;
    }
    
}
