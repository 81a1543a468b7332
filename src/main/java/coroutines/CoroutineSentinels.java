package coroutines;

import c9.d0_2;

/**
 * Three shared marker instances, each created once when the class loads.
 */
public abstract class CoroutineSentinels {
    public static final d0_2 NULL = new d0_2("NULL");

    public static final d0_2 UNINITIALIZED = new d0_2("UNINITIALIZED");

    public static final d0_2 DONE = new d0_2("DONE");
}
