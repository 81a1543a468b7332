package w9;

import app.buffer.x_2;
import app.buffer.z_2;

import function.a0_2;
import function.c0_2;

public interface d_2 {

    void a();

    void b(a0_2 input);

    long c(c0_2 input);

    void cancel();

    c0_2.a_2 d(boolean flag);

    v9.f_2 e();

    z_2 f(c0_2 input);

    void g();

    x_2 h(a0_2 input, long size);
}
