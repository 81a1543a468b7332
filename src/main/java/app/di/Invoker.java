package app.di;

import java.util.Map;

import n8.p_2;

/**
 * Calls with a map, two p_2 descriptors and a d8.e_2 continuation; the result type is not fixed.
 */
public interface Invoker {
    Object invoke(Map map, p_2 descriptor, p_2 descriptor2, d8.e_2 continuation);
}
