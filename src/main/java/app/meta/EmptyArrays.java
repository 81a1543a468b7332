/*
 * Holds one shared zero-length i9.b_2 array; with no elements it has nothing to change, so callers
 * can return it instead of allocating a new one.
 */
package app.meta;

public abstract class EmptyArrays {
    public static final i9.b_2[] EMPTY = new i9.b_2[0];
}
