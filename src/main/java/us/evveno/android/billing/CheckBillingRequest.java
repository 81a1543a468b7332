package us.evveno.android.billing;

import android.os.Bundle;

import us.evveno.android.util.AdState;

/**
 * Asks the market whether in-app billing is supported; the answer sets AdState.billingAvailable.
 */
class CheckBillingRequest extends BillingRequest {
    CheckBillingRequest(BillingService service) {
        super(service, -1, "CHECK_BILLING_SUPPORTED");
    }

    @Override
    void onResponse(Bundle response, ResponseCode code) {
        AdState.billingAvailable = code == ResponseCode.RESULT_OK;
    }

    @Override
    void onServiceUnavailable() {
        super.onServiceUnavailable();
        AdState.billingAvailable = false;
    }
}
