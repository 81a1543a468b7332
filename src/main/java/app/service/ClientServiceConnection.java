/*
 * Connects a bound service to a SignInClient. On connect, it wraps the binder as a ServiceBroker
 * and stores it on the client under the client's lock, then dispatches result 0 tagged with this
 * connection's serviceId. On disconnect, it clears the broker under the same lock and posts
 * message 6 to the client's handler. A null binder instead reports status 16 and stores nothing.
 */
package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

public final class ClientServiceConnection implements ServiceConnection {

    final SignInClient client;
    private final int serviceId;

    public ClientServiceConnection(SignInClient client, int i) {
        this.client = client;
        this.serviceId = i;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        ServiceBroker serviceBroker;
        SignInClient signInClient = this.client;
        if (iBinder == null) {
            // Returns before touching the lock, so no broker is set and no result is dispatched.
            SignInClient.reportStatus(signInClient, 16);
            return;
        }
        synchronized (SignInClient.getLock(signInClient)) {
            // A same-process service returns its own ServiceBroker here; otherwise the remote
            // binder is wrapped in a proxy.
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof ServiceBroker)) {
                serviceBroker = new ServiceBrokerProxy(iBinder);
            } else {
                serviceBroker = (ServiceBroker) iInterfaceQueryLocalInterface;
            }
            SignInClient.setServiceBroker(signInClient, serviceBroker);
        }
        // Runs outside the lock and only after the broker is stored, so the receiver can use it.
        this.client.dispatchResult(0, null, this.serviceId);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (SignInClient.getLock(this.client)) {
            SignInClient.setServiceBroker(this.client, null);
        }
        SignInClient signInClient = this.client;
        int i = this.serviceId;
        Handler handler = signInClient.handler;
        // Queues the disconnect with arg1 set to the serviceId and arg2 set to 1, so it is handled
        // on the handler's thread rather than this callback's thread.
        handler.sendMessage(handler.obtainMessage(6, i, 1));
    }
}
