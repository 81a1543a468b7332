/*
 * Holds one named int constant and no behavior.
 */
package app.viewmodel;

public abstract class StringRes {
    public static final int TITLE_TEXT = 2131296979;
}
