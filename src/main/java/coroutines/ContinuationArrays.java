/*
 * Shares one empty Continuation array so callers need not allocate their own.
 */
package coroutines;

import kotlin.coroutines.Continuation;

public abstract class ContinuationArrays {
   public static final Continuation[] EMPTY = new Continuation[0];
}
