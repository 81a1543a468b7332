/*
 * Declares calls over OkHttp Request and Response objects, returning a Response.Builder, a
 * RealConnection, a long, or the types z_2 and x_2, plus cancel.
 */
package w9;

import da.x_2;
import da.z_2;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

public interface d_2 {

    void a();

    void b(Request input);

    long c(Response input);

    void cancel();

    Response.Builder d(boolean flag);

    RealConnection e();

    z_2 f(Response input);

    void g();

    x_2 h(Request input, long size);
}
