/*
 * Supplies one do-nothing Continuation. resumeWith discards whatever result it receives, and
 * getContext reports the empty coroutine context. The private constructor keeps INSTANCE the only
 * one.
 */
package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation {
   public static final EmptyContinuation INSTANCE = new EmptyContinuation();
   private static final CoroutineContext EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;

   private EmptyContinuation() {
   }

   @Override
   public void resumeWith(Object result) {
   }

   @Override
   public CoroutineContext getContext() {
      return EMPTY_CONTEXT;
   }
}
