/*
 * Parses a color spec into an ARGB int. A spec is either '#' with hex digits or one of 16
 * predefined names, matched case-insensitively. Equality and hashing use only argb, so "#F00" and
 * "red" are equal; spec is kept only for toString.
 */
package formula.units;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Color, as specified in #RGB, #FF00FF, #ff00ff80, etc.
 *
 */
public class MColor {

    /**
     * These constants must use hex specs: they are built before NAMED_COLORS is created, and a
     * name spec would read the still-null map.
     */
    public static final MColor TRANSPARENT = new MColor("#00000000");

    public static final MColor BLACK  = new MColor("#000000");
    public static final MColor SILVER = new MColor("#C0C0C0");
    public static final MColor GRAY   = new MColor("#808080");
    public static final MColor WHITE  = new MColor("#FFFFFF");
    public static final MColor MAROON = new MColor("#800000");
    public static final MColor RED    = new MColor("#FF0000");
    public static final MColor PURPLE = new MColor("#800080");
    public static final MColor FUCHSIA= new MColor("#FF00FF");
    public static final MColor GREEN  = new MColor("#008000");
    public static final MColor LIME   = new MColor("#00FF00");
    public static final MColor OLIVE  = new MColor("#808000");
    public static final MColor YELLOW = new MColor("#FFFF00");
    public static final MColor NAVY   = new MColor("#000080");
    public static final MColor BLUE   = new MColor("#0000FF");
    public static final MColor TEAL   = new MColor("#008080");
    public static final MColor AQUA   = new MColor("#00FFFF");

    private static final Map NAMED_COLORS = new HashMap();
    static {
        NAMED_COLORS.put("TRANSPARENT", TRANSPARENT);

        NAMED_COLORS.put("BLACK", BLACK);
        NAMED_COLORS.put("SILVER", SILVER);
        NAMED_COLORS.put("GRAY", GRAY);
        NAMED_COLORS.put("WHITE", WHITE);
        NAMED_COLORS.put("MAROON", MAROON);
        NAMED_COLORS.put("RED", RED);
        NAMED_COLORS.put("PURPLE", PURPLE);
        NAMED_COLORS.put("FUCHSIA", FUCHSIA);
        NAMED_COLORS.put("GREEN", GREEN);
        NAMED_COLORS.put("LIME", LIME);
        NAMED_COLORS.put("OLIVE", OLIVE);
        NAMED_COLORS.put("YELLOW", YELLOW);
        NAMED_COLORS.put("NAVY", NAVY);
        NAMED_COLORS.put("BLUE", BLUE);
        NAMED_COLORS.put("TEAL", TEAL);
        NAMED_COLORS.put("AQUA", AQUA);
    }

    private int argb;
    private String spec;

    public MColor(String spec) {
        this.spec = spec;
        // An empty spec throws from charAt(0). Length 4 is #RGB and length 7 is #RRGGBB with
        // opaque alpha. Any other length is parsed as a long and cut to int, because 8 digits such
        // as FF000000 overflow parseInt.
        if (spec.charAt(0) == '#') {
            // Each digit times 0x11 repeats the nibble, and 0xff0000 << 8 sets opaque alpha; for
            // example, "#C80" gives 0xFFCC8800.
            if (spec.length() == 4) {
                // RGB
                argb = 0xff0000 << 8 |
                        (Character.digit(spec.charAt(1), 16) * 0x11) << 16 |
                        (Character.digit(spec.charAt(2), 16) * 0x11) << 8 |
                        (Character.digit(spec.charAt(3), 16) * 0x11);
            } else if (spec.length() == 7) {
                // RRGGBB
                argb = 0xff000000 | Integer.parseInt(spec.substring(1), 16);
            } else {
                // AARRGGBB
                argb = (int) Long.parseLong(spec.substring(1), 16);
            }
        } else {
            // Locale.US keeps the uppercase mapping independent of the device locale; an unknown
            // name leaves argb at 0.
            MColor predefinedColor = (MColor) NAMED_COLORS.get(spec.toUpperCase(Locale.US));
            if (predefinedColor != null)
                argb = predefinedColor.argb;
        }
    }
    public MColor(int argb) {
        this.argb = argb;
        // toHexString drops leading zeros, so 0x0000FF00 gives "#ff00".
        spec = "#" + Integer.toHexString(argb);
    }

    public int getArgb() {
        return argb;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MColor mColor = (MColor) o;
        // spec is ignored, so different spellings of one color compare equal.
        return argb == mColor.argb;
    }

    @Override
    public int hashCode() {
        return Objects.hash(argb);
    }

    @Override
    public String toString() {
        return "MColor [color=" + spec + ", argb=" + argb + "]";
    }
}
