package app.expr2;

/**
 * Marks the trigonometric function nodes, whose argument or result is an angle.
 */
public interface TrigFunction {
}
