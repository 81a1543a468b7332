package us.evveno.android.billing;

import android.os.Bundle;

/**
 * Tells the market that the app has recorded the given purchase notifications.
 */
class ConfirmRequest extends BillingRequest {
    private final String[] notifyIds;

    ConfirmRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId, "CONFIRM_NOTIFICATIONS");
        this.notifyIds = notifyIds;
    }

    @Override
    void addParams(Bundle request) {
        request.putStringArray("NOTIFY_IDS", notifyIds);
    }
}
