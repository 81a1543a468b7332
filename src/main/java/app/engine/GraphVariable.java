/*
 * Six constants, X, Y, XY, T, A and P, with no fields or behavior of their own.
 */
package app.engine;

public enum GraphVariable {
    X, Y, XY, T, A, P
}
