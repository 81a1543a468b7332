package us.evveno.android.billing;

import android.os.Bundle;

import app.billing.RestoreCode;

/**
 * Asks the market to send the app's past transactions again (as PURCHASE_STATE_CHANGED).
 */
class RestoreRequest extends BillingRequest {
    final RestoreCode restoreCode;

    RestoreRequest(BillingService service, int startId, RestoreCode restoreCode) {
        super(service, startId, "RESTORE_TRANSACTIONS");
        this.restoreCode = restoreCode;
    }

    @Override
    void addParams(Bundle request) {
        request.putLong("NONCE", newNonce());
    }
}
