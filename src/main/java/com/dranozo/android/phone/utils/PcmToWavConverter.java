package com.dranozo.android.phone.utils;

import android.media.AudioFormat;
import android.util.Log;

import com.dranozo.utils.HttpHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wraps raw PCM as recorded by AudioRecord into a WAV file. Takes the recorder's settings:
 * sample rate, channel config (AudioFormat.CHANNEL_IN_MONO = 16) and encoding
 * (AudioFormat.ENCODING_PCM_16BIT = 2).
 */
public class PcmToWavConverter {
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;

    public PcmToWavConverter(int sampleRate, int channelConfig, int encoding) {
        this.sampleRate = sampleRate;
        this.channels = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
        this.bitsPerSample = encoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }

    /**
     * Writes the 44-byte RIFF header and then the samples. A missing PCM file leaves wavPath as
     * it is; failures are only logged.
     */
    public void convert(String pcmPath, String wavPath) {
        File pcm = new File(pcmPath);
        try (FileInputStream in = new FileInputStream(pcm);
             DataOutputStream out = new DataOutputStream(new FileOutputStream(wavPath))) {
            int dataLength = (int) pcm.length();
            int blockAlign = channels * bitsPerSample / 8;
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataLength));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(sampleRate));
            out.writeInt(Integer.reverseBytes(sampleRate * blockAlign));
            out.writeShort(Short.reverseBytes((short) blockAlign));
            out.writeShort(Short.reverseBytes((short) bitsPerSample));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLength));
            HttpHelper.copy(in, out);
        } catch (IOException e) {
            Log.e("PcmToWavConverter", "convert: " + e.getMessage());
        }
    }
}
