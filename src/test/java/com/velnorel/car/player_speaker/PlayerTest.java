/*
 * Runs Player under Robolectric by handing it an AudioCommunicator over an in-memory stream. A
 * ShadowAudioTrack listener, added before each test, collects every byte written to the AudioTrack
 * and the format of the last write. The tests check that G.711 is decoded to PCM at the tone's
 * pitch, that raw PCM passes through unchanged, that nothing plays while paused, and that a
 * failing read reaches the fail callback.
 */
package com.velnorel.car.player_speaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.velnorel.deviceshub.base.AudioCommunicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * A 500 Hz tone lasting one second at 8 kHz mono, 16000 bytes, shared by every test in this
     * class.
     */
    private final byte[] tone = TestAudio.pcm(500, 8000, 1, 8000);
    private AudioFormat playedFormat;

    @Before
    public void listenToTheAudioTrack() {
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
                // Only the last write's format is kept; it is checked after playback at 226 and
                // 227.
                playedFormat = format;
                played.write(audioData, 0, audioData.length);
            }
        });
    }

    @Test
    public void playsTheDevicesG711AsPcmAtItsPitch() throws Exception {
        byte[] g711 = new byte[tone.length / 2];
        G711.encode(tone, 0, tone.length, g711);
        Player player = new Player(new AudioCommunicator(new ByteArrayInputStream(g711)));
        player.startPlay(null);
        TestAudio.waitFor(played, tone.length);
        player.stopPlay();

        // An equal size means each G.711 byte came out as two PCM bytes: 8000 in, 16000 played.
        assertEquals(tone.length, played.size());
        assertEquals(500, TestAudio.pitch(played.toByteArray(), 8000), 5);
        assertEquals(8000, playedFormat.getSampleRate());
        assertEquals(1, playedFormat.getChannelCount());
    }

    @Test
    public void playsRawPcmAsItIsAndNothingWhilePaused() throws Exception {
        Player paused = new Player(new AudioCommunicator(new ByteArrayInputStream(tone)));
        // Pause is set before starting, so the 300 ms wait must give no AudioTrack writes at all.
        paused.setPause(true);
        paused.startPlay(null);
        Thread.sleep(300);
        paused.stopPlay();
        assertEquals(0, played.size());

        // The played buffer is shared with the paused half above, so this exact-bytes check also
        // depends on that half having written nothing.
        Player raw = new Player(new AudioCommunicator(new ByteArrayInputStream(tone)));
        raw.setG711(false);
        raw.startPlay(null);
        TestAudio.waitFor(played, tone.length);
        raw.stopPlay();
        assertArrayEquals(tone, played.toByteArray());
    }

    @Test
    public void aFailedConnectionRunsTheFailCallback() throws Exception {
        final CountDownLatch failed = new CountDownLatch(1);
        // The stream's read(byte[], int, int) calls this read() for its first byte, so the reading
        // thread gets an IOException at once and its fail path runs.
        new Player(new AudioCommunicator(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("device gone");
            }
        })).startPlay(new Player.OnPlayFailCallback() {
            @Override
            public void fail() {
                failed.countDown();
            }
        });
        assertTrue(failed.await(5, TimeUnit.SECONDS));
    }
}
