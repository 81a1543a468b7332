package app.text;

/**
 * Number formatting constants. Only the decimal separator SettingsHelper reads is here so that the
 * services build compiles; the display work (app.text number formatting) adds the rest.
 */
public class Constants {
    public static char decimalSeparator = '.';
}
