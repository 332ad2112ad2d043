package com.velnorel.car.player_speaker;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.velnorel.deviceshub.base.AudioCommunicator;
import com.velnorel.deviceshub.base.SpeakCommunicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library used as a caller would, under Robolectric (the Android host here):
 * mvn -B test -Dtest=PlayerSpeakerExample
 * TestAudio does the host's part (microphone, music file, decoder); the car device is the
 * stand-ins of stubs/ over byte streams.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSpeakerExample {

    /**
     * Nothing here is asserted; the run prints sizes and fails only if an exception is thrown.
     */
    @Test
    public void listenTalkAndPlayMusic() throws Exception {
        // Listen: the device sends a second of a G.711 tone, the AudioTrack plays it.
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Registered before startPlay, so the first write to the AudioTrack is also counted.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
                played.write(audioData, 0, audioData.length);
            }
        });
        byte[] tone = TestAudio.pcm(440, 8000, 1, 8000);
        // A-law is one byte per sample: 8000 frames give 16000 PCM bytes and 8000 A-law bytes.
        byte[] g711 = new byte[tone.length / 2];
        G711.encode(tone, 0, tone.length, g711);
        Player player = new Player(new AudioCommunicator(new ByteArrayInputStream(g711)));
        player.startPlay(new Player.OnPlayFailCallback() {
            @Override
            public void fail() {
                System.out.println("Listen: the connection failed");
            }
        });
        // Returns when the AudioTrack has had as many PCM bytes as the tone, or after five
        // seconds.
        TestAudio.waitFor(played, tone.length);
        player.stopPlay();
        System.out.println("Listen: the device sent " + g711.length + " bytes of G.711, the AudioTrack played " + played.size() + " bytes of PCM");

        // Talk: a second of the microphone goes to the device.
        TestAudio.microphone(440);
        ByteArrayOutputStream device = new ByteArrayOutputStream();
        Speaker speaker = new Speaker(new SpeakCommunicator(device));
        speaker.startRecord(null);
        // The microphone gives 8000 samples a second, so this records about 8000.
        Thread.sleep(1000);
        final CountDownLatch sent = new CountDownLatch(1);
        speaker.stopRecord(new Speaker.OnSendFinishCallback() {
            @Override
            public void onSendFinish() {
                sent.countDown();
            }
        });
        // The await result is not checked, so the count is printed after ten seconds even if the
        // callback never ran.
        sent.await(10, TimeUnit.SECONDS);
        int talked = device.size();
        System.out.println("Talk: the device received " + talked + " bytes of G.711");

        // Music: a second of a 44.1 kHz stereo file goes to the device.
        TestAudio.music("/sdcard/Music/tone.raw", 440, 44100, 2, 1.0);
        // The path must match the one given to TestAudio.music, since the extractor finds the file
        // by it.
        speaker.startPlayMusic(RuntimeEnvironment.getApplication(), "/sdcard/Music/tone.raw", new Speaker.OnFailCallback() {
            @Override
            public void fail() {
                System.out.println("Music: the connection failed");
            }
        });
        // 44100 stereo frames arrive as about 8000 A-law bytes at 8 kHz. The 7900 allows for
        // rounding, and the half second lets the last slices arrive.
        TestAudio.waitFor(device, talked + 7900);
        Thread.sleep(500);
        speaker.stopPlayMusic();
        System.out.println("Music: the device received " + (device.size() - talked) + " bytes of G.711");
    }
}
