/*
 * Declares an empty abstract class with no fields or methods.
 */
package us.evveno.android.graph;

public abstract class GraphBase2 {
	
}
