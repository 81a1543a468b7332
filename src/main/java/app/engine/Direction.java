/*
 * Names three directions, with None meaning no direction.
 */
package app.engine;

public enum Direction {

    None,

    Up,

    Down
}
