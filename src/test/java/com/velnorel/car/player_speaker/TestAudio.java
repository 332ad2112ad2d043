package com.velnorel.car.player_speaker;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part for the tests and the example: tones, a microphone and a music file that
 * give them, a device that keeps what it receives, and the pitch of what came out.
 */
class TestAudio {

    static short sample(int hz, int rate, long index) {
        // Amplitude 8000 stays well within 16 bits. The 0.3 phase makes the first sample 2364, not
        // 0.
        return (short) (8000 * Math.sin(2 * Math.PI * hz * index / rate + 0.3));
    }

    /** A tone as 16-bit little-endian PCM, the same on every channel. */
    static byte[] pcm(int hz, int rate, int channels, int frames) {
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0; i < pcm.length; i += 2) {
            // i / 2 / channels is the frame index, so every channel of a frame gets the same
            // sample.
            short sample = sample(hz, rate, i / 2 / channels);
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    static byte[] decode(byte[] g711) {
        byte[] pcm = new byte[g711.length * 2];
        G711.decode(g711, 0, g711.length, pcm);
        return pcm;
    }

    /** The pitch of 16-bit little-endian PCM, from its upward zero crossings. */
    static double pitch(byte[] pcm, int rate) {
        int crossings = 0;
        // Starting at 0 means a first sample at or above zero is not counted as a crossing.
        short previous = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            short sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            if (previous < 0 && sample >= 0)
                crossings++;
            previous = sample;
        }
        // Upward crossings per second: 500 crossings in 8000 samples at 8 kHz give 500 Hz.
        return crossings * (double) rate / (pcm.length / 2);
    }

    /** Gives the microphone a tone, as slowly as a real 8 kHz microphone would. */
    static void microphone(final int hz) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Carries on across reads, so the tone does not jump between buffers.
            private long recorded = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                long start = System.nanoTime();
                try {
                    // 8000 samples a second is 16 bytes per millisecond, so 320 bytes take 20 ms.
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    // When interrupted, returns only what the elapsed time covers, at 62500 ns per
                    // byte, rounded down to whole samples.
                    sizeInBytes = (int) Math.min(sizeInBytes, (System.nanoTime() - start) / 62500) & ~1;
                }
                for (int i = 0; i < sizeInBytes; i += 2) {
                    short sample = sample(hz, 8000, recorded++);
                    audioData[offsetInBytes + i] = (byte) sample;
                    audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
                }
                return sizeInBytes;
            }
        });
    }

    /** Registers a music file of a tone at path, with no bit rate in its format, and a PCM pass-through decoder for its type. */
    static void music(String path, int hz, int rate, int channels, double seconds) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        // rate times seconds frames: a second at 44100 Hz stereo is 176400 bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm(hz, rate, channels, (int) (rate * seconds)));
        // The decoder copies its input to its output unchanged, so the extracted PCM is what
        // Speaker gets.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        }));
    }

    /** Waits until out holds at least size bytes, five seconds at most. */
    static void waitFor(ByteArrayOutputStream out, int size) throws InterruptedException {
        // 100 waits of 50 ms make five seconds. It returns without failing, so the callers'
        // asserts must catch a shortfall.
        for (int i = 0; i < 100 && out.size() < size; i++) {
            Thread.sleep(50);
        }
    }

    /** The device's side of a SpeakCommunicator: keeps what it receives, and the size of each write. */
    static class Device extends ByteArrayOutputStream {
        /**
         * Filled on the sender thread while the test thread reads it.
         */
        final List<Integer> writes = new CopyOnWriteArrayList<>();

        @Override
        public synchronized void write(byte[] data, int offset, int length) {
            writes.add(length);
            super.write(data, offset, length);
        }
    }
}
