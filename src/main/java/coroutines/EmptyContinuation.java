package coroutines;

import app.coroutines.e_2;
import app.coroutines.i_2;
import app.coroutines.j_2;

final class EmptyContinuation implements e_2 {
   public static final EmptyContinuation INSTANCE = new EmptyContinuation();
   private static final i_2 EMPTY_CONTEXT = j_2.r;

   private EmptyContinuation() {
   }

   /**
    * Results are discarded, and getContext always returns the same shared context.
    */
   @Override
   public void e(Object result) {
   }

   @Override
   public i_2 getContext() {
      return EMPTY_CONTEXT;
   }
}
