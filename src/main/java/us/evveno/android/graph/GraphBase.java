/*
 * Declares an empty abstract base type with no fields or methods.
 */
package us.evveno.android.graph;

public abstract class GraphBase {
}
