package com.misarel.acsdk.api;

import com.misarel.anticheat.ResultCallback;

/**
 * Adapts ResultCallback to AcUpdateListener by passing the code and message straight to
 * updateComplete.
 */
final class UpdateForwardCallback implements ResultCallback {
    private final AcUpdateListener listener;

    UpdateForwardCallback(AcUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onResult(int code, String message) {
        listener.updateComplete(code, message);
    }
}
