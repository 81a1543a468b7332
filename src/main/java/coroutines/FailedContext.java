/*
 * Pairs a coroutine context with a throwable cause. Every CoroutineContext operation forwards to
 * the wrapped context, so lookups and folds behave exactly as on it. minusKey and plus return the
 * wrapped context's own results, which no longer carry the cause; only the public cause field
 * holds it.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class FailedContext implements CoroutineContext {
   private final CoroutineContext context;
   public final Throwable cause;

   public FailedContext(Throwable cause, CoroutineContext context) {
      this.context = context;
      this.cause = cause;
   }

   @Override
   public CoroutineContext minusKey(CoroutineContext.Key key) {
      return context.minusKey(key);
   }

   @Override
   public CoroutineContext.Element get(CoroutineContext.Key key) {
      return context.get(key);
   }

   @Override
   public Object fold(Object initial, Function2 operation) {
      return context.fold(initial, operation);
   }

   @Override
   public CoroutineContext plus(CoroutineContext other) {
      return context.plus(other);
   }
}
