/*
 * Single-method mapping of one object to another, given a tracer.
 */
package app.functional;

import trace.Tracer;

public interface Mapper {
    Object apply(Object expr, Tracer tracer);
}
