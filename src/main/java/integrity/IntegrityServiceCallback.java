/*
 * Binder callback that receives the integrity service's result as a Bundle.
 */
package integrity;

import android.os.Bundle;
import android.os.IInterface;

public interface IntegrityServiceCallback extends IInterface {
  void onResult(Bundle bundle);
}
