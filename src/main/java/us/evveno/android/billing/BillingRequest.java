package us.evveno.android.billing;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;

/**
 * One request to the market billing service, sent by BillingService once the service is bound.
 */
abstract class BillingRequest {
    private static final SecureRandom random = new SecureRandom();

    final BillingService service;
    final int startId;
    private final String method;

    BillingRequest(BillingService service, int startId, String method) {
        this.service = service;
        this.startId = startId;
        this.method = method;
    }

    /**
     * Sends the request. Returns true only when the service went away while sending, so that
     * BillingService binds again and sends it once more; a request with an asynchronous answer
     * waits in pendingRequests under its request id.
     */
    boolean run() {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 2);
        request.putString("PACKAGE_NAME", service.getPackageName());
        addParams(request);
        try {
            Bundle response = BillingService.service.sendBillingRequest(request);
            ResponseCode code = ResponseCode.fromInt(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal()));
            long requestId = response.getLong("REQUEST_ID", -1);
            if (requestId >= 0) {
                BillingService.pendingRequests.put(requestId, this);
            }
            Log.i("Billing.Service", method + " answered " + code);
            onResponse(response, code);
            return false;
        } catch (RemoteException e) {
            service.onServiceCrashed(e);
            return true;
        }
    }

    void addParams(Bundle request) {
    }

    /** The service's immediate answer. */
    void onResponse(Bundle response, ResponseCode code) {
    }

    /** The market could not be bound. */
    void onServiceUnavailable() {
        Log.w("Billing.Service", method + ": market billing service unavailable");
    }

    /** The market's later answer (a RESPONSE_CODE broadcast) to this request. */
    void responseReceived(ResponseCode code) {
        Log.i("Billing.Service", method + " response " + code);
    }

    static long newNonce() {
        return random.nextLong();
    }
}
