/*
 * Lets subclasses decide whether to accept an element and which continuations it selects.
 */
package coroutines;

import kotlin.coroutines.Continuation;

public abstract class ElementSelector {
   public abstract boolean accepts(Object element);

   public abstract Continuation[] selectContinuations(Object element);
}
