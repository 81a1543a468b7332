/*
 * Receives the service's binder call on the callback side: transaction 2 carries a Bundle, which
 * is read, checked for leftover data and handed to onResult. Any other transaction code returns
 * false, unhandled.
 */
package integrity;

import android.os.Bundle;
import android.os.Parcel;

public abstract class IntegrityServiceCallbackStub extends BaseStub implements IntegrityServiceCallback {
  public IntegrityServiceCallbackStub() {
    super("com.google.android.play.core.integrity.protocol.IIntegrityServiceCallback");
  }

  @Override
  protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
    if (i != 2) {
      return false;
    }
    Bundle bundle = (Bundle) ParcelHelper.readTypedObject(parcel, Bundle.CREATOR);
    ParcelHelper.enforceNoDataAvail(parcel);
    onResult(bundle);
    return true;
  }
}
