package app.di;

import java.util.Map;

import kotlin.jvm.functions.Function2;

/**
 * Calls with a map, two Function2 descriptors and a d8.e_2 continuation; the result type is not fixed.
 */
public interface Invoker {
    Object invoke(Map map, Function2 descriptor, Function2 descriptor2, d8.e_2 continuation);
}
