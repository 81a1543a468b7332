/*
 * Swallows an abort only when its owner is the same object, compared by identity, and otherwise
 * rethrows it.
 */
package coroutines;

public abstract class AbortFlowExceptions {

    public static final void rethrowUnlessOwner(AbortFlowException exception, Object owner) {
        if (exception.owner != owner) {
            throw exception;
        }
    }
}
