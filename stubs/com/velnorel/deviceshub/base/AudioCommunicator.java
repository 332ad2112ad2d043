/*
 * Stand-in for the device link's audio receiver (com.velnorel.deviceshub, not available here;
 * the car device is not rebuilt): it reads the device's audio from the InputStream it is given
 * and hands it on in frames of at most 320 bytes.
 */
package com.velnorel.deviceshub.base;

import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

import java.io.IOException;
import java.io.InputStream;

public class AudioCommunicator {

    private final InputStream fromDevice;
    private volatile OnAudioFrameCallback onFrameCallback;
    private volatile ConnectResultCallback connectResultCallback;
    private volatile boolean connected = false;

    public AudioCommunicator(InputStream fromDevice) {
        this.fromDevice = fromDevice;
    }

    public void setOnFrameCallback(OnAudioFrameCallback onFrameCallback) {
        this.onFrameCallback = onFrameCallback;
    }

    public void setConnectResultCallback(ConnectResultCallback connectResultCallback) {
        this.connectResultCallback = connectResultCallback;
    }

    public synchronized void connect() {
        if (connected)
            return;
        connected = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectResultCallback resultCallback = connectResultCallback;
                if (resultCallback != null)
                    resultCallback.onConnectSuccess(0, "connected");
                byte[] frame = new byte[320];
                try {
                    int size;
                    while (connected && (size = fromDevice.read(frame, 0, frame.length)) >= 0) {
                        OnAudioFrameCallback frameCallback = onFrameCallback;
                        if (frameCallback != null)
                            frameCallback.onAudioFrame(frame, size);
                    }
                } catch (IOException e) {
                    resultCallback = connectResultCallback;
                    if (resultCallback != null)
                        resultCallback.onConnectFail(-1, e.getMessage());
                }
            }
        }).start();
    }

    public void disconnect() {
        connected = false;
    }

    public interface OnAudioFrameCallback {
        void onAudioFrame(byte[] data, int size);
    }
}
