package us.evveno.android.kbd;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import java.util.List;
import java.util.StringTokenizer;

import us.evveno.android.R;

/**
 * Class for describing the position and characteristics of a single key in the keyboard.
 *
 */
public class Key {
    /**
     * All the key codes being sent by this key.
     */
    public int[] codes;
    /** Indicates whether this key is a modifier key. */
    public boolean modifier;
    /** Caption text of this key. */
    public CharSequence caption;
    /** Icon of this key, may be null. */
    public Drawable icon;
    /** Output text from this key. */
    public String outputText;
    /** Width of the key, not including the gap. */
    public int width;
    /** A float value indicating how wide this key should be relative to other keys in the row. */
    public float relativeWidth;
    /** Height of the key. */
    public int height;
    /** The horizontal gap to the left of the key. */
    public int gap;
    /** The x-coordinate of this key within its panel. */
    public int left;
    /** The y-coordinate of this key within the enclosing keyboard. */
    public int top;
    /** The current pressed state of this key. */
    public boolean pressed;
    /** Sticky key flag. */
    public boolean sticky;
    /** This key repeats continuously while pressed. */
    public boolean repeatable;
    /** This key toggles between two states. */
    public boolean checkable;
    /** True if the checkable key is active. */
    public boolean activated;
    /** First line of text to display on key. */
    public Layout textLayout;
    /** Optional second line to display on key. */
    public Layout hintLayout;
    /** Whether a popup is enabled for this key. */
    public boolean popupEnabled;
    /** Hint text. */
    public String hint;
    /** Hint label, possibly rich text. */
    public CharSequence hintLabel;
    /** Main text label for the key. */
    public CharSequence label;
    /** Text of the key; defaults to the label. */
    public String text;
    /** Resource to instantiate a popup keyboard. */
    public int popupResId;
    /** Keys of the popup keyboard, if loaded. */
    public List popupKeys;
    /** Popup icon of this key, may be null. */
    public Drawable popupIcon;
    /** Index of the row of keys this key is in. */
    public int rowIndex;
    /** Keyboard edge and row flags. */
    public int edgeFlags;
    /** The panel containing this key. */
    private KeyboardPanel row;

    private static final int[] STATE_CHECKABLE_CHECKED = new int[] { android.R.attr.state_checkable, android.R.attr.state_checked };
    private static final int[] STATE_PRESSED_CHECKABLE_CHECKED = new int[] { android.R.attr.state_pressed,
            android.R.attr.state_checkable, android.R.attr.state_checked };
    private static final int[] STATE_CHECKABLE = new int[] { android.R.attr.state_checkable };
    private static final int[] STATE_PRESSED_CHECKABLE = new int[] { android.R.attr.state_pressed, android.R.attr.state_checkable };
    private static final int[] STATE_NONE = {};
    private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed };
    private static final int[] STATE_PRESSED_FOCUSED = new int[] { android.R.attr.state_pressed, android.R.attr.state_focused };
    private static final int[] STATE_FOCUSED = new int[] { android.R.attr.state_focused };

    /**
     * Create an empty key with the given row as parent. The default values are from the defaults given in the keyboard row.
     *
     * @param row the {@link KeyRow} holding the default values for this key.
     */
    public Key(KeyRow row) {
        // Height defaults to the row's topPadding and the gap to its leftPadding.
        this.row = row.panel;
        height = row.topPadding;
        width = row.width;
        gap = row.leftPadding;
        edgeFlags = row.rowFlags;
        rowIndex = row.rowIndex;
    }

    /**
     * x and y are the key's position before its gap is added.
     */
    public Key(Resources res, KeyRow row, int x, int y, XmlResourceParser parser) {
        this(row);
        this.left = x;
        this.top = y;
        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Key);
        // Sizes in "%" resolve against the row value, and sizes in "%p" against the panel's
        // keyWidth or defaultKeyHeight.
        width = Keyboard.readPixelDimension(a, R.styleable.Key_keyWidth, row.width, this.row.keyWidth, row.width);
        height = Keyboard.readPixelDimension(a, R.styleable.Key_keyHeight, row.topPadding, this.row.defaultKeyHeight,
                row.topPadding);
        gap = Keyboard.readPixelDimension(a, R.styleable.Key_horizontalGap, row.leftPadding, this.row.keyWidth,
                row.leftPadding);
        // Both bases are 1, so a fraction comes back as itself, e.g. 50% gives 0.5; an absent
        // value gives 0.
        relativeWidth = Keyboard.readFloatDimension(a, R.styleable.Key_relativeWidth, 1, 1, 0);
        outputText = a.getString(R.styleable.Key_outputText);
        if (outputText == null) {
            outputText = row.panel.title;
        }
        // The gap moves the key right, while the width shrinks by the row's leftPadding rather
        // than by this key's own gap. Example: x 0, gap 4, width 100 and leftPadding 4 give left 4
        // and width 96.
        this.left += gap;
        width -= row.leftPadding;
        TypedValue codesValue = new TypedValue();
        a.getValue(R.styleable.Key_codes, codesValue);
        // Codes of any other type leave codes null for the label fallback below.
        if (codesValue.type == TypedValue.TYPE_INT_DEC || codesValue.type == TypedValue.TYPE_INT_HEX) {
            codes = new int[] { codesValue.data };
        }
        else if (codesValue.type == TypedValue.TYPE_STRING) {
            codes = parseCodes(codesValue.string.toString());
        }

        icon = a.getDrawable(R.styleable.Key_icon);
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        caption = a.getText(R.styleable.Key_caption);
        popupResId = a.getResourceId(R.styleable.Key_popupKeyboard, 0);
        repeatable = a.getBoolean(R.styleable.Key_isRepeatable, false);
        modifier = a.getBoolean(R.styleable.Key_isModifier, false);
        checkable = a.getBoolean(R.styleable.Key_isCheckable, false);
        sticky = a.getBoolean(R.styleable.Key_isSticky, false);
        int edge = a.getInt(R.styleable.Key_edgeFlags, 0);
        edgeFlags = row.rowFlags | edge;
        popupIcon = a.getDrawable(R.styleable.Key_popupIcon);
        if (popupIcon != null) {
            popupIcon.setBounds(0, 0, popupIcon.getIntrinsicWidth(), popupIcon.getIntrinsicHeight());
        }
        String captionText = a.getString(R.styleable.Key_label);
        // Only text containing '<' and longer than one character is parsed as HTML, so a lone "<"
        // stays literal; the hint label has no length check.
        label = (captionText != null && captionText.indexOf('<') != -1 && captionText.length() > 1) ? Html.fromHtml(captionText)
                : captionText;
        text = a.getString(R.styleable.Key_text);
        hint = a.getString(R.styleable.Key_hint);
        String hintLabel = a.getString(R.styleable.Key_hintLabel);
        this.hintLabel = (hintLabel != null && hintLabel.indexOf('<') != -1) ? Html.fromHtml(hintLabel) : hintLabel;

        // Without explicit codes, the first character of the label becomes the code, and the label
        // becomes the text unless text was set.
        if (codes == null && !TextUtils.isEmpty(label)) {
            codes = new int[] { label.charAt(0) };
            if (text == null) {
                text = label.toString();
            }
        }

        popupEnabled = a.getBoolean(R.styleable.Key_popupEnabled, false);
        boolean scrollable = a.getBoolean(R.styleable.Key_loadPopupKeys, true);
        // Popup keys load unless loadPopupKeys is false. The popup layout is built as a full
        // screen-sized keyboard, and its own popups load in turn.
        if (scrollable && popupResId != 0) {
            Keyboard popupKeyboard = new Keyboard(res, popupResId);
            popupKeys = popupKeyboard.getSortedKeys();
        }
        // Recycled last; the array must not be read after this.
        a.recycle();
    }

    /**
     * The checked state wins over checkable, which wins over pressed; compact panels add the
     * focused state only when neither applies.
     */
    public int[] getDrawableState() {
        int[] states = row.compact ? STATE_FOCUSED : STATE_NONE;

        if (activated) {
            if (pressed) {
                return STATE_PRESSED_CHECKABLE_CHECKED;
            }
            return STATE_CHECKABLE_CHECKED;
        }
        if (checkable) {
            if (pressed) {
                return STATE_PRESSED_CHECKABLE;
            }
            return STATE_CHECKABLE;
        }
        if (pressed) {
            return row.compact ? STATE_PRESSED_FOCUSED : STATE_PRESSED;
        }
        return states;
    }

    public int getScaledWidth() {
        return Math.round(width * row.scale);
    }

    public int getScaledLeft() {
        // The panel-relative left is scaled, then shifted by the panel offset; e.g. left 50, scale
        // 0.8 and wrapWidth -100 give -60.
        return Math.round(left * row.scale + row.wrapWidth);
    }

    /**
     * Hit test on [left, right) by [top, top + height), scaled horizontally only. An edge flag
     * opens that side, e.g. a left-edge key also accepts any x left of it.
     */
    public boolean isInside(int x, int y) {
        int left = getScaledLeft();
        int right = left + getScaledWidth();
        // edge flags: 1 left, 2 right, 4 top, 8 bottom
        boolean leftEdge = (edgeFlags & 1) > 0;
        boolean rightEdge = (edgeFlags & 2) > 0;
        boolean topEdge = (edgeFlags & 4) > 0;
        boolean bottomEdge = (edgeFlags & 8) > 0;
        if ((x >= left || (leftEdge && x <= right)) && (x < right || (rightEdge && x >= left))
                && (y >= this.top || (topEdge && y <= this.top + height)) && (y < this.top + height || (bottomEdge && y >= this.top))) {
            return true;
        }
        return false;
    }

    public void press() {
        pressed = true;
    }

    /**
     * A checkable key toggles on every release, whether or not the touch ended inside.
     */
    public void release(boolean inside) {
        pressed = false;
        if (checkable) {
            activated = !activated;
        }
    }

    /**
     * Splits a comma list into codes. The array is sized by counting commas after the first
     * character, but empty tokens are skipped, leaving trailing zeros: "97,,98" gives [97, 98, 0].
     * An empty string gives an empty array.
     */
    int[] parseCodes(String codesString) {
        int pos = 0;
        int count = 0;
        int length = codesString.length();
        if (length > 0) {
            count++;
            while ((pos = codesString.indexOf(",", pos + 1)) > 0) {
                count++;
            }
        }
        int[] codes = new int[count];
        StringTokenizer st = new StringTokenizer(codesString, ",");
        int index = 0;
        while (st.hasMoreTokens()) {
            try {
                // index advances before parseInt runs, so a token that fails to parse leaves its
                // slot at 0.
                codes[index++] = Integer.parseInt(st.nextToken());
            }
            catch (NumberFormatException nfe) {
                Log.e("Keyboard", "Error parsing keycodes " + codesString);
            }
        }
        return codes;
    }

    /**
     * Returns the square of the distance between a point and the center of the key.
     *
     * @param x the x coordinate of the point
     * @param y the y coordinate of the point
     * @return the square of the distance between the point and the key's center
     */
    public int distanceSquared(int x, int y) {
        // Width and height are halved with integer division, and only the horizontal axis uses the
        // panel's scale and offset. Example: a 100-by-50 key at 0,0 and the point 10,5 give 40² +
        // 20² = 2000.
        float centerX = getScaledLeft() + getScaledWidth() / 2 - x;
        float centerY = this.top + height / 2 - y;
        return (int) (centerX * centerX + centerY * centerY);
    }

    @Override
    public String toString() {
        return "Key [text=" + text + ", x=" + left + ", y=" + top + "]";
    }
}
