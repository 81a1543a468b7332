/*
 * Defines three named Symbol sentinels, each one shared instance, that mark null, uninitialized
 * and done states.
 */
package coroutines;

import kotlinx.coroutines.internal.Symbol;

public abstract class CoroutineSentinels {
    public static final Symbol NULL = new Symbol("NULL");

    public static final Symbol UNINITIALIZED = new Symbol("UNINITIALIZED");

    public static final Symbol DONE = new Symbol("DONE");
}
