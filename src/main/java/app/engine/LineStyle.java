/*
 * Four line styles, None first, with no fields or methods of their own.
 */
package app.engine;

public enum LineStyle {
    None, Solid, Dash, Dot
}
