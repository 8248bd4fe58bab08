/*
 * Result callback that ignores the code and message and, when built with true, ends the process
 * with status 0.
 */
package com.misarel.acsdk.api;

import com.misarel.anticheat.ResultCallback;

final class UpdateExitCallback implements ResultCallback {
    private final Boolean exitOnComplete;

    UpdateExitCallback(Boolean exitOnComplete) {
        this.exitOnComplete = exitOnComplete;
    }

    @Override
    public final void onResult(int code, String message) {
        if(exitOnComplete) {
            System.exit(0);
        }
    }
}
