/*
 * Finishes a service binding for a SignInClient. validateService checks that the binder's
 * interface descriptor equals the descriptor the client expects. It then builds the service
 * interface, moves the client's state from 2 or 3 to 4, and calls onConnected with the client's
 * connection hint. deliverResult passes a failure first to the optional failure listener and then
 * to the client.
 */
package app.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import v3.b_2;

public final class ServiceBindingTask extends ResultHandlerBase {
    public final IBinder serviceBinder;
    final SignInClient client;

    public ServiceBindingTask(SignInClient signInClient, int i, IBinder iBinder, Bundle bundle) {
        super(signInClient, i, bundle);
        this.client = signInClient;
        this.serviceBinder = iBinder;
    }

    @Override
    protected final void deliverResult(b_2 connectionOutcome) {
        if (SignInClient.getOnConnectionFailedListener(this.client) != null) {
            // The listener is optional, but the client's own onConnectionFailed runs in every
            // case.
            SignInClient.getOnConnectionFailedListener(this.client).onConnectionFailed(connectionOutcome);
        }
        this.client.onConnectionFailed(connectionOutcome);
    }

    @Override
    protected final boolean validateService() {
        try {
            IBinder iBinder = this.serviceBinder;
            Checks.checkNotNull(iBinder);
            String interfaceDescriptor = iBinder.getInterfaceDescriptor();
            // equals is called on the client's descriptor, so a null interface descriptor counts
            // as a mismatch here.
            if (this.client.getServiceDescriptor().equals(interfaceDescriptor)) {
                IInterface iInterfaceCreateServiceInterface = this.client.createServiceInterface(this.serviceBinder);
                // Tries the transition from state 2 first, then from 3; if the client is in
                // neither state, or no interface was created, it returns false and no callback
                // fires.
                if (iInterfaceCreateServiceInterface != null && (SignInClient.compareAndSetState(this.client, 2, 4, iInterfaceCreateServiceInterface) || SignInClient.compareAndSetState(this.client, 3, 4, iInterfaceCreateServiceInterface))) {
                    SignInClient.setServiceInterface(this.client, null);
                    SignInClient signInClient = this.client;
                    Bundle connectionHint = signInClient.getConnectionHint();
                    if (SignInClient.getConnectionCallbacks(signInClient) != null) {
                        SignInClient.getConnectionCallbacks(this.client).onConnected(connectionHint);
                    }
                    return true;
                }
                return false;
            }
            String serviceDescriptor = this.client.getServiceDescriptor();
            // 34 is the length of the two fixed parts, "service descriptor mismatch: " (29) plus "
            // vs. " (5), so the builder never grows.
            StringBuilder sb = new StringBuilder(serviceDescriptor.length() + 34 + interfaceDescriptor.length());
            sb.append("service descriptor mismatch: ");
            sb.append(serviceDescriptor);
            sb.append(" vs. ");
            sb.append(interfaceDescriptor);
            Log.w("GmsClient", sb.toString());
            return false;
        } catch (RemoteException e) {
            // getInterfaceDescriptor throws RemoteException when the remote process is gone; this
            // is logged and treated as a failed binding.
            Log.w("GmsClient", "service probably died");
            return false;
        }
    }
}
