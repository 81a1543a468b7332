package coroutines;

import app.coroutines.e_2;

public abstract class ContinuationArrays {
   /**
    * A shared zero-length array, so callers need not allocate an empty one each time.
    */
   public static final e_2[] EMPTY = new e_2[0];
}
