/*
 * Methods b and c each get a continuation from b_2 and pass it, together with o_2.b(v_2.a), to
 * i_2.b. If anything throws, they give completion.e the value o_2.b(p_2.a(th)) and then rethrow.
 */
package d9;

import c9.i_2;

import app.coroutines.e_2;

import e8.b_2;

import z7.o_2;
import z7.p_2;
import z7.v_2;

public abstract class a_2 {
    public static final void b(e_2 createCoroutineUnintercepted, e_2 completion) {
        try {
            e_2 intercepted = b_2.c(createCoroutineUnintercepted);
            o_2.a_2 companion = o_2.s;
            i_2.b(intercepted, o_2.b(v_2.a));
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    public static final void c(n8.p_2 createCoroutineUnintercepted, Object obj, e_2 completion) {
        try {
            e_2 intercepted = b_2.c(b_2.a(createCoroutineUnintercepted, obj, completion));
            o_2.a_2 companion = o_2.s;
            i_2.b(intercepted, o_2.b(v_2.a));
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    private static final void resumeWithException(e_2 continuation, Throwable th) {
        try {
            o_2.a_2 companion = o_2.s;
            continuation.e(o_2.b(p_2.a(th)));
            // After completion has received the failure, the same throwable is thrown again and
            // escapes through rethrowUnchecked, so callers of b and c still see it; if e itself
            // throws, that throwable propagates instead.
            throw th;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
