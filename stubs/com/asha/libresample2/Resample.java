/*
 * Stand-in for libresample2's JNI resampler (no registry here serves it, and its native code
 * could not load on the JVM): mono 16-bit little-endian PCM, resampled by linear interpolation.
 */
package com.asha.libresample2;

import java.nio.ByteBuffer;

public class Resample {

    private int inputRate;
    private int outputRate;

    public void create(int inputRate, int outputRate, int bufferSize, int channels) {
        this.inputRate = inputRate;
        this.outputRate = outputRate;
    }

    public void destroy() {
    }

    public double getFactor() {
        return (double) outputRate / inputRate;
    }

    /**
     * Resamples len bytes read from index 0 of in, writes them from index 0 of out and
     * returns the number of bytes written.
     */
    public int resampleEx(ByteBuffer in, ByteBuffer out, int len) {
        int inSamples = len / 2;
        int outSamples = (int) (inSamples * getFactor());
        for (int i = 0; i < outSamples; i++) {
            double position = i / getFactor();
            int from = (int) position;
            int to = Math.min(from + 1, inSamples - 1);
            double sample = sampleAt(in, from) + (sampleAt(in, to) - sampleAt(in, from)) * (position - from);
            int value = (int) Math.round(sample);
            out.put(i * 2, (byte) value);
            out.put(i * 2 + 1, (byte) (value >> 8));
        }
        return outSamples * 2;
    }

    private static int sampleAt(ByteBuffer in, int index) {
        return (short) ((in.get(index * 2) & 0xFF) | (in.get(index * 2 + 1) << 8));
    }
}
