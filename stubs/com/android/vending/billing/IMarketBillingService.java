/* Stand-in for Android Market's in-app billing service interface (IMarketBillingService.aidl, Market Billing
   v2, withdrawn; no artifact serves it): the interface and its Stub.asInterface, as aidl would generate them.
   There is no Market behind it: every request is answered "billing unavailable" (RESPONSE_CODE 3) with no
   request id, so nothing is ever bought or restored through it. */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        public static IMarketBillingService asInterface(final IBinder binder) {
            return new IMarketBillingService() {
                @Override
                public Bundle sendBillingRequest(Bundle bundle) {
                    Bundle response = new Bundle();
                    response.putInt("RESPONSE_CODE", 3);
                    return response;
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
