/*
 * Client side of IntegrityService over a binder: requestIntegrityToken writes the Bundle and then
 * the callback binder into a parcel and sends it as transaction 2.
 */
package integrity;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class IntegrityServiceProxy extends BaseProxy implements IntegrityService {
  IntegrityServiceProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.play.core.integrity.protocol.IIntegrityService");
  }

  @Override
  public final void requestIntegrityToken(Bundle bundle, IntegrityServiceCallback integrityServiceCallback)
      throws RemoteException {
    Parcel data = obtainData();
    ParcelHelper.writeTypedObject(data, bundle);
    // The callback is cast to IBinder, so the cast fails for a callback that is not one.
    data.writeStrongBinder((IBinder) integrityServiceCallback);
    transact(2, data);
  }
}
