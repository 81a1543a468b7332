/*
 * Declares an e method taking any object, plus a CoroutineContext accessor.
 */
package d8;

import kotlin.coroutines.CoroutineContext;

public interface e_2 {
    void e(Object obj);

    CoroutineContext getContext();
}
