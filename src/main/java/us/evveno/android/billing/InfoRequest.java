package us.evveno.android.billing;

import android.os.Bundle;

/**
 * Asks the market for the signed purchase data of the given notifications.
 */
class InfoRequest extends BillingRequest {
    private final String[] notifyIds;

    InfoRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId, "GET_PURCHASE_INFORMATION");
        this.notifyIds = notifyIds;
    }

    @Override
    void addParams(Bundle request) {
        request.putLong("NONCE", newNonce());
        request.putStringArray("NOTIFY_IDS", notifyIds);
    }
}
