/*
 * A step turning a Context2 (call, current Request, continuation) into a Response.
 */
package function;

import okhttp3.Request;
import okhttp3.Response;

public interface Rule {

  public static interface Context2 {

    Call call();
    Request getState();
    Response apply(Request subState);
  }

  Response apply(Context2 context);
}
