/*
 * A cloneable handle whose getResult yields an okhttp Response.
 */
package function;

import okhttp3.Response;

public interface Call extends Cloneable {

  Response getResult();
}
