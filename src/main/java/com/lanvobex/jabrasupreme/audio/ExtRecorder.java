/*
 * Records microphone audio as 16-bit or 8-bit PCM into a WAV file through a fixed state sequence.
 * The constructor sets up an AudioRecord and enters INITIALIZING (or ERROR); setOutputFile stores
 * the path; prepare writes a 44-byte header with zeroed sizes and enters READY; start begins
 * capture and runs run() on a new thread that appends each read to the file; stop ends the loop,
 * waits for that thread to leave it, then patches the two size fields. The state field is shared
 * between the caller's thread and the recording thread, and each method checks it before acting.
 */
package com.lanvobex.jabrasupreme.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lanvobex.lib.log.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Each call out of state order logs and moves to ERROR instead of throwing.
 */
public class ExtRecorder implements Runnable {
	public static final String CLASS_NAME = "ExtRecorder";
    /**
     * Rates tried by getInstance, highest first unless reversed.
     */
    private static final int[] sampleRates = {48000, 44100, 22050, 11025, 8000};
    /**
     * Milliseconds of audio per read period; framePeriod is the number of frames in that span.
     */
    private static final int TIMER_INTERVAL = 128;

    /**
     * True only while run() is inside its loop; stop() polls it before touching the header.
     */
    volatile boolean mRecordingInProgress = false;

    private AudioRecord aRecorder = null;

    private RandomAccessFile fWriter;

    /**
     * Frames per read period, e.g. 48000 * 128 / 1000 = 6144 frames at 48 kHz.
     */
    private int framePeriod;

    private short nChannels;
    private int sRate;

    private short bSamples;
	private byte[] buffer;

    /**
     * Count of PCM bytes written after the header; stop() puts it into the header.
     */
    private int payloadSize;

    private int aSource;
    private int aFormat;
    private int bufferSize;
    @SuppressWarnings("FieldCanBeLocal")
	private float bufferClearSpeed = 1f;

    private String fPath = null;

    /**
     * Volatile because run() reads it on the recording thread while stop() changes it on the
     * caller's.
     */
    private volatile State state;

    public ExtRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        try {
            if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
                bSamples = 16;
            } else {
                bSamples = 8;
            }

            if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
                nChannels = 1;
            } else {
                nChannels = 2;
            }

            aSource = audioSource;
            sRate = sampleRate;
            aFormat = audioFormat;

            // At 48000 Hz mono 16-bit: framePeriod 6144 and bufferSize 6144 * 2 * 16 * 1 / 8 =
            // 24576 bytes, two periods' worth.
            framePeriod = sampleRate * TIMER_INTERVAL / 1000;
            bufferSize = framePeriod * 2 * bSamples * nChannels / 8;
            AppLog.msg(CLASS_NAME, "Buffer size", bufferSize);
            // When the device minimum is larger, framePeriod is recomputed from it; for 16-bit
            // mono the divisor is 2 * 16 * 1 / 8 = 4.
            if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                // Set frame period accordingly
                framePeriod = bufferSize / (2 * bSamples * nChannels / 8);
                AppLog.msg(CLASS_NAME, "Increasing buffer size to " + Integer.toString(bufferSize));
            }

            // The AudioRecord's own buffer is eight times bufferSize, much larger than each read
            // run() makes.
            aRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat,
                    bufferSize * 8);
            // The native recorder is released before throwing, and the catch below turns the
            // failure into ERROR.
            if (aRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                aRecorder.release();
                throw new Exception("AudioRecord initialization failed");
            }
            fPath = null;
            state = State.INITIALIZING;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                AppLog.msg(CLASS_NAME, e.getMessage());
            } else {
                AppLog.msg(CLASS_NAME, "Unknown error occured while initializing recording");
            }
            state = State.ERROR;
        }
    }

    @SuppressWarnings("SameParameterValue")
	public static ExtRecorder getInstance(boolean reverse) {
        ExtRecorder result;
        int rateIndex = 0;
        if(reverse) rateIndex = sampleRates.length-1;
        do {
            result = new ExtRecorder(MediaRecorder.AudioSource.MIC, sampleRates[rateIndex],
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

            if (result.getState() == State.INITIALIZING) break;
            
            if (reverse) rateIndex--; else rateIndex++;
        } while(rateIndex < sampleRates.length && rateIndex > -1);
        // On failure rateIndex is out of range here, so it is only read when a rate succeeded.
        if (result.getState() == State.INITIALIZING)
            AppLog.msg(CLASS_NAME, "Selected rate: " + sampleRates[rateIndex]);
        else
            AppLog.msg(CLASS_NAME, "No rates found :(");
        return result;
    }

    @Override
    public void run() {
        AppLog.msg(CLASS_NAME, "Starting to notify buffer changes");
        mRecordingInProgress = true;
		while (getState() == State.RECORDING) {
            int rLen = aRecorder.read(buffer, 0, buffer.length);
            // A read of zero, or a negative AudioRecord error code, ends the loop.
            if (rLen < 1) {
                AppLog.msg(CLASS_NAME, "No bytes available");
                break;
            }
            try {
                fWriter.write(buffer, 0, rLen);
                payloadSize += rLen;
            } catch (IOException e) {
                AppLog.msg(CLASS_NAME, "Error occured in updateListener, recording is aborted");
                // Cleared before stop() because stop() runs on this same thread and would
                // otherwise wait on this flag forever.
                mRecordingInProgress = false;
                stop();
            }
        }
        mRecordingInProgress = false;
    }

    public State getState() {
        return state;
    }

    /**
     * The path is taken only in INITIALIZING; in any other state it is ignored without changing
     * state.
     */
    public void setOutputFile(String output) {
        try {
            if (state == State.INITIALIZING) {
                fPath = output;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                AppLog.msg(CLASS_NAME, e.getMessage());
            } else {
                AppLog.msg(CLASS_NAME, "Unknown error occured while setting output path");
            }
            state = State.ERROR;
        }
    }

    /**
     * Needs INITIALIZING plus a path; on success the file holds only the header and buffer is
     * sized for one period.
     */
    public void prepare() {
        AppLog.msg(CLASS_NAME, "Prepare");
        try {
            if (state == State.INITIALIZING) {
                // Both sides are evaluated (non-short-circuit &); a null path from skipping
                // setOutputFile leads to ERROR.
                if ((aRecorder.getState() == AudioRecord.STATE_INITIALIZED) & (fPath != null)) {
                    // write file header
                    fWriter = new RandomAccessFile(fPath, "rw");
                    fWriter.setLength(0); // Set file length to 0, to prevent unexpected behavior
                    // in case the file already existed
                    fWriter.writeBytes("RIFF");
                    // RIFF size placeholder at offset 4, filled in by stop().
                    fWriter.writeInt(0); // Final file size not known yet, write 0
                    fWriter.writeBytes("WAVE");
                    fWriter.writeBytes("fmt ");
                    // RandomAccessFile writes big-endian, while WAV fields are little-endian,
                    // hence reverseBytes on every non-zero value.
                    fWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
                    fWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
                    fWriter.writeShort(Short.reverseBytes(nChannels));// Number of channels, 1 for
                    // mono, 2 for stereo
                    fWriter.writeInt(Integer.reverseBytes(sRate)); // Sample rate
                    // Bytes per second, e.g. 48000 * 16 * 1 / 8 = 96000.
                    fWriter.writeInt(Integer.reverseBytes(sRate * bSamples * nChannels / 8)); // Byte
                    // rate, SampleRate*NumberOfChannels*BitsPerSample/8
                    fWriter.writeShort(Short.reverseBytes((short) (nChannels * bSamples / 8))); // Block
                    // align,
                    // NumberOfChannels*BitsPerSample/8
                    fWriter.writeShort(Short.reverseBytes(bSamples)); // Bits per sample
                    fWriter.writeBytes("data");
                    // Data size placeholder at offset 40, filled in by stop().
                    fWriter.writeInt(0); // Data chunk size not known yet, write 0
                    // One period of samples, e.g. 6144 * 16 / 8 * 1 = 12288 bytes at 48 kHz mono.
                    buffer = new byte[framePeriod * bSamples / 8 * nChannels];
                    state = State.READY;
                } else {
                    AppLog.msg(CLASS_NAME, "prepare() method called on uninitialized recorder");
                    state = State.ERROR;
                }
            } else {
                AppLog.msg(CLASS_NAME, "prepare() method called on illegal state");
                // A prepare() in the wrong state also frees the recorder, so this instance can't
                // be reused.
                release();
                state = State.ERROR;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
            	AppLog.msg(CLASS_NAME, e.getMessage());
            } else {
            	AppLog.msg(CLASS_NAME, "Unknown error occured in prepare()");
            }
            state = State.ERROR;
        }
    }

    /**
     * While recording it finalises the file through stop(); while READY it closes and deletes the
     * header-only file. The AudioRecord is released in every state.
     */
    public void release() {
        if (state == State.RECORDING) {
            stop();
        } else if (state == State.READY) {
            try {
                fWriter.close(); // Remove prepared file
            } catch (IOException e) {
            	AppLog.msg(CLASS_NAME, "I/O exception occured while closing output file");
            }
            (new File(fPath)).delete();
        }

        if (aRecorder != null) {
            aRecorder.release();
        }
    }

    /**
     * From any state but ERROR, it frees everything and builds a new AudioRecord from the stored
     * settings, so setOutputFile and prepare must be called again.
     */
    public void reset() {
        try {
            if (state != State.ERROR) {
                release();
                fPath = null; // Reset file path
                aRecorder = new AudioRecord(aSource, sRate, nChannels + 1, aFormat, bufferSize);
                state = State.INITIALIZING;
            }
        } catch (Exception e) {
        	AppLog.msg(CLASS_NAME, e.getMessage());
            state = State.ERROR;
        }
    }

    public void start() {
    	AppLog.msg(CLASS_NAME, "Starting record");
        if (state == State.READY) {
            payloadSize = 0;
            aRecorder.startRecording();
            state = State.RECORDING;
            // The new thread executes run(), which loops only while the state is RECORDING.
            new Thread(this).start();
        } else {
        	AppLog.msg(CLASS_NAME, "start() called on illegal state");
            state = State.ERROR;
        }
    }

    public void stop() {
        if (state == State.RECORDING) {
            aRecorder.stop();
            // Setting STOPPED ends run()'s loop at its next check.
            state = State.STOPPED;
            // Waits until run() has left its loop, so no write follows the header.
            while (mRecordingInProgress) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // RIFF size is everything after its own field: 36 + payloadSize, e.g. 96036 for
                // 96000 data bytes in a 96044-byte file.
                fWriter.seek(4); // Write file size to the header
                fWriter.writeInt(Integer.reverseBytes(36 + payloadSize));

                fWriter.seek(40); // Write data size to the header
                fWriter.writeInt(Integer.reverseBytes(payloadSize));
                // Forces the patched header and data to storage before closing.
                fWriter.getFD().sync();

                fWriter.close();
                AppLog.msg(CLASS_NAME, "Recording end!");
            } catch (IOException e) {
            	AppLog.msg(CLASS_NAME, "I/O exception occured while closing output file");
                state = State.ERROR;
            }
        } else {
        	AppLog.msg(CLASS_NAME, "stop() called on illegal state");
            state = State.ERROR;
        }
    }

    @SuppressWarnings("unused")
	private short getShort(byte argB1, byte argB2) {
        return (short) (argB2 << 8 | argB1);
    }

    /**
     * Lifecycle values; STOPPED is only set by stop(), ERROR by any failure or out-of-order call.
     */
    public enum State {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED
    }
    
}
