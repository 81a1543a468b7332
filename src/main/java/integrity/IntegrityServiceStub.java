/*
 * Turns an IBinder into an IntegrityService: a local implementation found under the descriptor is
 * returned directly, otherwise calls go through a new IntegrityServiceProxy; a null binder yields
 * null.
 */
package integrity;

import android.os.IBinder;
import android.os.IInterface;

public abstract class IntegrityServiceStub extends BaseStub implements IntegrityService {
  protected IntegrityServiceStub() {
    super(null);
  }

  public static IntegrityService asInterface(IBinder iBinder) {
    if (iBinder == null) {
      return null;
    }
    IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.play.core.integrity.protocol.IIntegrityService");
    if (queryLocalInterface instanceof IntegrityService) {
      return (IntegrityService) queryLocalInterface;
    }
    return new IntegrityServiceProxy(iBinder);
  }
}
