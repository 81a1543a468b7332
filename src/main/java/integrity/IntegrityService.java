/*
 * Binder interface with one call that sends a request Bundle and a callback for the integrity
 * token result.
 */
package integrity;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IntegrityService extends IInterface {
  void requestIntegrityToken(Bundle bundle, IntegrityServiceCallback integrityServiceCallback)
      throws RemoteException;
}
