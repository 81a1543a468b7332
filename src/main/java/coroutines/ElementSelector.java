package coroutines;

import app.coroutines.e_2;

public abstract class ElementSelector {
   /**
    * Abstract hooks: accepts tests an element, and selectContinuations returns the continuations
    * for it.
    */
   public abstract boolean accepts(Object element);

   public abstract e_2[] selectContinuations(Object element);
}
