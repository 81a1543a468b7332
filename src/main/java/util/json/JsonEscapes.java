/*
 * Holds two lookup tables indexed by character code, filled once in the static initializer and
 * handed out through the getters. ESCAPED_STRINGS holds the replacement text for codes below 32,
 * the quote and the backslash. ESCAPE_FLAGS marks the same codes, and entries left null or 0 have
 * no escape.
 */
package util.json;

public abstract class JsonEscapes {
    private static final byte[] ESCAPE_FLAGS;
    private static final String[] ESCAPED_STRINGS;

    public static final byte[] getEscapeFlags() {
        return ESCAPE_FLAGS;
    }

    public static final String[] getEscapedStrings() {
        return ESCAPED_STRINGS;
    }

    private static final char toHexDigit(int value) {
        // Only the low four bits count. 'W' plus 10 is 'a', so 10 to 15 map to 'a' to 'f'; 15
        // gives 'f'.
        int digit = value & 0xF;
        if (digit < 10) {
            digit += '0';
        } else {
            digit += 'W';
        }
        return (char) digit;
    }

    static {
        int i;
        // Escape sequences for control characters, quote and backslash
        String[] escapedStrings = new String[93];
        for (i = 0; i < 32; i++) {
            escapedStrings[i] = ("\\u" + toHexDigit(i >> 12)
                    + toHexDigit(i >> 8)
                    + toHexDigit(i >> 4)
                    + toHexDigit(i));
        }
        escapedStrings['\"'] = "\\\"";
        escapedStrings['\\'] = "\\\\";
        escapedStrings['\t'] = "\\t";
        escapedStrings['\b'] = "\\b";
        escapedStrings['\n'] = "\\n";
        escapedStrings['\r'] = "\\r";
        escapedStrings['\f'] = "\\f";
        ESCAPED_STRINGS = escapedStrings;
        // 1 marks a \\u escape, otherwise the character written after the backslash
        ESCAPE_FLAGS = new byte[93];
        for (i = 0; i < 32; i++) {
            ESCAPE_FLAGS[i] = 1;
        }
        // The five slots below 32 set here replace the 1 written by the loop.
        ESCAPE_FLAGS[34] = 34;
        ESCAPE_FLAGS[92] = 92;
        ESCAPE_FLAGS[9] = 116;
        ESCAPE_FLAGS[8] = 98;
        ESCAPE_FLAGS[10] = 110;
        ESCAPE_FLAGS[13] = 114;
        ESCAPE_FLAGS[12] = 102;
    }
}
