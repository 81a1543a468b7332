package coroutines;

import app.coroutines.i_2;
import n8.p_2;

/**
 * Forwards every context operation unchanged to the wrapped context; none of those calls reads
 * cause, which only travels alongside it.
 */
public final class FailedContext implements i_2 {
   private final i_2 context;
   public final Throwable cause;

   public FailedContext(Throwable cause, i_2 context) {
      this.context = context;
      this.cause = cause;
   }

   @Override
   public i_2 M0(i_2.c_2 key) {
      return context.M0(key);
   }

   @Override
   public i_2.b_2 b(i_2.c_2 key) {
      return context.b(key);
   }

   @Override
   public Object j0(Object initial, p_2 operation) {
      return context.j0(initial, operation);
   }

   @Override
   public i_2 s0(i_2 other) {
      return context.s0(other);
   }
}
