/*
 * Empty abstract base type with no members.
 */
package app.math.render;

public  abstract class MathNode {
}
