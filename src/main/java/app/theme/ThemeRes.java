/*
 * Holds one named int constant and no behavior.
 */
package app.theme;

public abstract class ThemeRes {
    public static final int THEME_MAIN = 2131952901;
}
