/*
 * Stand-in for the device link's audio sender (com.velnorel.deviceshub, not available here;
 * the car device is not rebuilt): it writes what is sent to the OutputStream it is given,
 * in call order, on one background thread.
 */
package com.velnorel.deviceshub.base;

import com.velnorel.deviceshub.interfaces.ConnectResultCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeakCommunicator {

    private final OutputStream toDevice;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile ConnectResultCallback connectResultCallback;
    private volatile boolean connected = false;

    public SpeakCommunicator(OutputStream toDevice) {
        this.toDevice = toDevice;
    }

    public void setConnectResultCallback(ConnectResultCallback connectResultCallback) {
        this.connectResultCallback = connectResultCallback;
    }

    public void connect() {
        connected = true;
        ConnectResultCallback resultCallback = connectResultCallback;
        if (resultCallback != null)
            resultCallback.onConnectSuccess(0, "connected");
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void sendAsync(int type, final byte[] data, int size) {
        final int length = Math.min(size, data.length);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    toDevice.write(data, 0, length);
                } catch (IOException e) {
                    ConnectResultCallback resultCallback = connectResultCallback;
                    if (resultCallback != null)
                        resultCallback.onConnectFail(-1, e.getMessage());
                }
            }
        });
    }
}
