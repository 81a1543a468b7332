/*
 * Empty abstract class with no members or behaviour defined here.
 */
package us.evveno.android.graph;

public abstract class GraphModel {
}
