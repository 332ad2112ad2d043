/*
 * Runs Speaker under Robolectric against a SpeakCommunicator that writes into a TestAudio.Device,
 * which records each write's size. The microphone is a Robolectric source that paces reads like an
 * 8 kHz 16-bit microphone. Talk tests record for about a second and check the byte count, the
 * pitch, and that the link is disconnected only once sending is done. Music tests check that a
 * file at 44.1 kHz stereo or 16 kHz mono arrives as 8 kHz G.711 in slices of at most 320 bytes. An
 * RxJava error handler collects errors that would otherwise go undelivered, so tests can assert
 * that none occurred.
 */
package com.velnorel.car.player_speaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnorel.deviceshub.base.SpeakCommunicator;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {

    private final TestAudio.Device device = new TestAudio.Device();
    private final SpeakCommunicator communicator = new SpeakCommunicator(device);
    private final Speaker speaker = new Speaker(communicator);
    private final CountDownLatch sendFinished = new CountDownLatch(1);
    private final Speaker.OnSendFinishCallback onSendFinish = new Speaker.OnSendFinishCallback() {
        @Override
        public void onSendFinish() {
            sendFinished.countDown();
        }
    };

    /**
     * Filled by the global RxJava handler below; it is a copy-on-write list because errors can
     * arrive from worker threads.
     */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();

    @Before
    public void keepRxJavaErrors() {
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
                errors.add(error);
            }
        });
    }

    @After
    public void resetRxJava() {
        // Restores RxJava's default handler so this test's error list does not catch errors from
        // later tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void talkSendsTheMicrophoneAsG711AtItsPitch() throws Exception {
        byte[] sent = talkForOneSecond(false);
        // One second at 8 kHz is 8000 one-byte G.711 samples; the 1600-byte (20%) margin absorbs
        // start and stop timing.
        assertEquals(8000, sent.length, 1600);
        assertEquals(500, TestAudio.pitch(TestAudio.decode(sent), 8000), 10);
    }

    @Test
    public void talkWithoutG711SendsRawPcm() throws Exception {
        speaker.setUseG711(false);
        byte[] sent = talkForOneSecond(false);
        // Raw PCM takes two bytes per sample, so the target and margin double to 16000 and 3200.
        assertEquals(16000, sent.length, 3200);
        assertEquals(500, TestAudio.pitch(sent, 8000), 10);
    }

    @Test
    public void stopRecordAgainWhileSendingSendsTheRestWithoutError() throws Exception {
        byte[] sent = talkForOneSecond(true);
        assertEquals(8000, sent.length, 1600);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /**
     * The microphone sleeps sizeInBytes / 16 ms per read, which is 16000 bytes a second, so one
     * second of sleep records about 8000 samples.
     */
    private byte[] talkForOneSecond(boolean stopTwice) throws Exception {
        TestAudio.microphone(500);
        communicator.connect();
        speaker.startRecord(null);
        Thread.sleep(1000);
        if (stopTwice) {
            speaker.stopRecord(null);
            // Gives the first stop time to begin sending before the second stop arrives, which is
            // the case test 335 checks for errors.
            Thread.sleep(200);
        }
        speaker.stopRecord(onSendFinish);
        // The link must still be up when stopRecord returns and must go down only after the finish
        // callback, so the order of these two checks matters.
        assertTrue(communicator.isConnected());
        assertTrue(sendFinished.await(10, TimeUnit.SECONDS));
        assertFalse(communicator.isConnected());
        return device.toByteArray();
    }

    @Test
    public void stopRecordWithNothingRecordedFinishesAtOnce() throws Exception {
        // With no startRecord and no connect, the finish callback must come within 500 ms and the
        // device must receive nothing.
        speaker.stopRecord(onSendFinish);
        assertTrue(sendFinished.await(500, TimeUnit.MILLISECONDS));
        assertEquals(0, device.size());
    }

    @Test
    public void stereoMusicReachesTheDeviceAsG711At8kHz() throws Exception {
        assertMusicArrivesAsG711At8kHz(44100, 2);
    }

    @Test
    public void monoMusicReachesTheDeviceAsG711At8kHz() throws Exception {
        assertMusicArrivesAsG711At8kHz(16000, 1);
    }

    private void assertMusicArrivesAsG711At8kHz(int rate, int channels) throws Exception {
        TestAudio.music("/music/tone.raw", 500, rate, channels, 1.0);
        speaker.startPlayMusic(RuntimeEnvironment.getApplication(), "/music/tone.raw", null);
        // Waits for 7900 of the roughly 8000 bytes, then 500 ms more, so the tail can arrive
        // before stopPlayMusic.
        TestAudio.waitFor(device, 7900);
        Thread.sleep(500);
        speaker.stopPlayMusic();

        // One second of music at any rate or channel count should arrive as about 8000 bytes: 8
        // kHz mono, one byte per sample.
        assertEquals(8000, device.size(), 100);
        for (int size : device.writes) {
            assertTrue(size + " bytes in one slice", size <= 320);
        }
        assertEquals(500, TestAudio.pitch(TestAudio.decode(device.toByteArray()), 8000), 10);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void toByteArrayMakesLittleEndianBytes() {
        // 0x1234 gives 0x34 then 0x12; -2 is 0xFFFE, which gives 0xFE then 0xFF.
        assertArrayEquals(new byte[]{0x34, 0x12, (byte) 0xFE, (byte) 0xFF}, speaker.toByteArray(new short[]{0x1234, -2}));
    }
}
