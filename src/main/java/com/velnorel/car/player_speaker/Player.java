/*
 * Plays audio frames from an AudioCommunicator through an 8 kHz mono 16-bit AudioTrack in
 * streaming mode. startPlay replaces any earlier track, registers a frame callback that
 * G711-decodes each frame (or writes it unchanged when G711 is off), and registers a connect
 * callback that tears everything down on failure before connecting. While paused, incoming frames
 * are dropped rather than buffered.
 */
package com.velnorel.car.player_speaker;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.velnorel.deviceshub.base.AudioCommunicator;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

public class Player {

    final AudioCommunicator audioCommunicator;
    private AudioTrack mAudioTrack;
    private boolean isPause = false;
    private boolean isG711 = true;
    /**
     * Reused for every decoded frame; a frame of n bytes yields 2n PCM bytes, so it fits only
     * while n is at most 1024.
     */
    final byte[] recPCMBuffer = new byte[2048];

    public Player(AudioCommunicator audioCommunicator) {
        this.audioCommunicator = audioCommunicator;
    }

    public void initAudio() {
        int bufferSize = AudioTrack.getMinBufferSize(
                8000, // 采样率大小
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Six times the minimum buffer gives headroom for frames that arrive unevenly.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, // 音频流类型
                8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                6 * bufferSize,
                AudioTrack.MODE_STREAM // STREAM的意思是由用户在应用程序通过write方式把数据一次一次得写到audiotrack中
        );
        // Playback starts at once, so each write is played as it arrives.
        mAudioTrack.play(); //开始播放
    }

    /**
     * Nulling the field makes repeated calls do nothing.
     */
    public void audioRelease() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }

    }

    /**
     * 启动播放
     */
    public void startPlay(OnPlayFailCallback onPlayFailCallback) {
        // An existing track means an earlier session; it is disconnected and released before a new
        // track is built.
        if (mAudioTrack != null) {
            stopPlay();
        }
        initAudio();

        audioCommunicator.setOnFrameCallback(new AudioCommunicator.OnAudioFrameCallback() {
            @Override
            public void onAudioFrame(byte[] data, int size) {
                try {
                    if(!isPause){
                        if(isG711) {
                            G711.decode(data, 0, size, recPCMBuffer);
                            // Each input byte becomes one 16-bit sample, so twice the frame size
                            // is written.
                            mAudioTrack.write(recPCMBuffer, 0, size * 2); // 将数据写到audiotrack中
                        }else {
                            mAudioTrack.write(data, 0, size); // 将数据写到audiotrack中
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from decoding or writing are printed so they do not propagate
                    // into the communicator.
                    e.printStackTrace();
                }
            }
        });
        audioCommunicator.setConnectResultCallback(new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int stateCode, String info) {

            }

            @Override
            public void onConnectFail(int stateCode, String info) {
                // On failure the caller is told, frame delivery stops and the track is released.
                if (onPlayFailCallback != null)
                    onPlayFailCallback.fail();
                audioCommunicator.setOnFrameCallback(null);
                audioRelease();
            }
        });
        audioCommunicator.connect();
        audioCommunicator.connect();

    }

    public void setPause(boolean v) {
        isPause = v;
    }

    public void setG711(boolean v) {
        isG711 = v;
    }

    /**
     * 停止播放
     */
    public void stopPlay() {
        // Disconnecting first stops new frames before the track is released.
        if (audioCommunicator != null)
            audioCommunicator.disconnect();
        audioRelease();
    }

    public interface OnPlayFailCallback {
        void fail();
    }
}
