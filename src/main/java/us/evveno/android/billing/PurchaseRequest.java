package us.evveno.android.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Asks the market to buy an item; the market answers with its checkout screen, which is started.
 */
class PurchaseRequest extends BillingRequest {
    private final String itemId;
    private final String payload;

    PurchaseRequest(BillingService service, String itemId, String payload) {
        super(service, -1, "REQUEST_PURCHASE");
        this.itemId = itemId;
        this.payload = payload;
    }

    @Override
    void addParams(Bundle request) {
        request.putString("ITEM_ID", itemId);
        if (payload != null) {
            request.putString("DEVELOPER_PAYLOAD", payload);
        }
    }

    @Override
    void onResponse(Bundle response, ResponseCode code) {
        PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
        if (code == ResponseCode.RESULT_OK && checkout != null) {
            try {
                checkout.send(service, 0, new Intent());
            } catch (PendingIntent.CanceledException e) {
                Log.e("Billing.Service", "Checkout cancelled", e);
            }
        }
    }
}
