/*
 * Receives a numeric status and a text message when a SyncTask finishes.
 */
package com.misarel.anticheat;

public interface ResultCallback {
    public void onResult(int type, String info);
}
