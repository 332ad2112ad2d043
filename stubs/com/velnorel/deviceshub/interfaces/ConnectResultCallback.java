/*
 * Stand-in for the device link's connection callback (com.velnorel.deviceshub, not available here).
 */
package com.velnorel.deviceshub.interfaces;

public interface ConnectResultCallback {

    void onConnectSuccess(int stateCode, String info);

    void onConnectFail(int stateCode, String info);
}
