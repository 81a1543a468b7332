package app.service;

import android.os.Bundle;

import common.ConnectionResult;

/**
 * Result handler for the sign-in client that routes failures either into a state change or out to
 * the client's failure callback.
 */
public final class SignInCallback extends ResultHandlerBase {

    final SignInClient client;

    public SignInCallback(SignInClient client, int i, Bundle bundle) {
        super(client, i, bundle);
        this.client = client;
    }

    @Override
    protected final void onFailed(ConnectionResult result) {
        // While the client is ready and retrying, the failure only moves the client to state 16
        // and is not reported.
        if (this.client.isReady() && SignInClient.isRetrying(client)) {
            SignInClient.setState(client, 16);
        } else {
            this.client.failureCallback.onFailed(result);
            this.client.notifyFailed(result);
        }
    }

    @Override
    protected final boolean tryHandle() {
        // Reports SUCCESS through the failure callback and marks the result handled.
        this.client.failureCallback.onFailed(ConnectionResult.SUCCESS);
        return true;
    }
}
