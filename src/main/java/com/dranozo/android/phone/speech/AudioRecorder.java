/*
 * Records the microphone on a background thread. start creates an AudioRecord sized to the minimum
 * buffer and starts a thread that copies each chunk it reads into the file at pcmPath until
 * recording stops. stop ends recording, joins that thread so the file is complete, then releases
 * the recorder and notifies the callback.
 */
package com.dranozo.android.phone.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone as raw 16 kHz mono 16-bit PCM into a file, for the Google speech path;
 * PcmToWavConverter later turns the file into a WAV.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 16000;

    public interface RecorderCallback {
        void onRecorderStopped();
    }

    private final String pcmPath;
    private final RecorderCallback callback;
    private AudioRecord audioRecord;
    private Thread writeThread;

    public AudioRecorder(String pcmPath, RecorderCallback callback) {
        this.pcmPath = pcmPath;
        this.callback = callback;
    }

    public void start() {
        // This minimum size is used both for the recorder's buffer and for each chunk read by the
        // write thread.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        record.startRecording();
        // stop checks this field, so it does nothing until recording has started.
        audioRecord = record;
        writeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try (FileOutputStream out = new FileOutputStream(pcmPath)) {
                    // The loop ends once stop() changes the recording state; reads that return
                    // zero or an error code write nothing.
                    while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        int n = record.read(buffer, 0, buffer.length);
                        if (n > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "write pcm: " + e.getMessage());
                }
            }
        });
        writeThread.start();
    }

    /**
     * Stops recording, waits until the file is written and then tells the callback. Does nothing
     * when not recording.
     */
    public void stop() {
        if (audioRecord == null) {
            return;
        }
        audioRecord.stop();
        try {
            // Joining before release keeps the thread from reading a released recorder and makes
            // sure the file is complete before the callback runs.
            writeThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "stop: " + e.getMessage());
        }
        audioRecord.release();
        // Clearing the field makes a second stop return at once.
        audioRecord = null;
        if (callback != null) {
            callback.onRecorderStopped();
        }
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }
}
