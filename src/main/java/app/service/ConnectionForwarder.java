/*
 * Adapts a ConnectionListener to the sign-in client's connection callbacks by passing each call
 * and its argument straight through.
 */
package app.service;

import android.os.Bundle;

import internal.ConnectionListener;

final class ConnectionForwarder implements SignInClient.ConnectionCallbacks {
    
    final ConnectionListener delegate;

    ConnectionForwarder(ConnectionListener delegate) {
        this.delegate = delegate;
    }

    public final void onConnected(Bundle bundle) {
        this.delegate.onConnected(bundle);
    }

    public final void onConnectionSuspended(int i) {
        this.delegate.onConnectionSuspended(i);
    }
}
