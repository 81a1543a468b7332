/*
 * Builds a keyboard from an XML layout resource. parseKeyboard walks Keyboard, Panel and Row tags:
 * it reads defaults from the Keyboard tag, creates one KeyboardPanel per Panel or Row through
 * createRow, places the panels side by side by advancing an x offset, and gathers their keys into
 * one flat list plus a list of modifier keys. A 10 by 5 grid is then built in which each cell
 * lists indices of keys whose centers lie near one of the cell's corners, and getKeysAt reads that
 * grid to turn a touch point into candidate keys. Each panel carries a left position (wrapWidth)
 * and a scale, which scrollBy, clampScroll and scrollToPosition change together one panel at a
 * time. The shift key and a lock key are tracked so their on/off state can be read and restored.
 */
package us.evveno.android.kbd;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.R;

/**
 * Loads an XML description of a keyboard made of panels and rows of keys and stores the attributes of the keys.
 */
public class Keyboard {

    /**
     * Factor applied to the key width to get the distance within which a key is a candidate for a touch point.
     */
    private static float proximityScale = 1.8f;
    /**
     * Squared pixel radius, set in readKeyboardAttributes to (int)(keyWidth * proximityScale)
     * squared; e.g. keyWidth 108 gives 194 and 37636. It stays 0 when no Keyboard tag is read, and
     * then no key passes the strict less-than test in buildGrid.
     */
    private int keyProximity;

    /**
     * Multiplier for keyHeight, worked out in readKeyboardAttributes from targetKeyHeight or from
     * the screen configuration.
     */
    private float scaleFactor;

    /**
     * Keys of all panels in document order; indices into this list are what cellKeys and
     * currentKeyIndex hold.
     */
    private List keys;
    /**
     * Holds the Key objects returned by each panel's getModifierKeys, not numbers; getLockKey
     * casts its entries to Key.
     */
    private List keyIndexes;
    /**
     * When true, clampScroll and scrollToPosition keep gapPixels of space before the panel they
     * align.
     */
    private boolean gapEnabled;

    // Keyboard metrics
    /** Total height of the keyboard. */
    private int totalHeight;
    /** Total width of the keyboard. */
    private int totalWidth;
    /**
     * The shift key, taken from keys at currentKeyIndex; setModifierState copies the modifier
     * state into its activated flag.
     */
    private Key currentKey;

    /**
     * Index of the shift key in {@link #keys}, or -1.
     */
    private int currentKeyIndex = -1;
    /**
     * Largest getRowCount among all parsed panels.
     */
    private int maxRowKeys;
    /**
     * Scroll distance not yet applied. scrollBy subtracts each delta and consumes it in whole
     * steps, so small moves pile up across calls until they reach snapTolerance.
     */
    private float pendingScroll;

    private DisplayMetrics metrics;
    /** The available screen width, in pixels. */
    int screenWidth;
    /** The available screen height, in pixels. */
    int screenHeight;
    /** The available area width, in pixels. */
    int layoutWidth;
    /** The available area height, in pixels. */
    int layoutHeight;
    /** Gap between panels, in pixels. */
    private int gapPixels;
    /** Horizontal gap default if not specified. */
    int horizontalGap;
    /** Default key width, if not specified. */
    int keyWidth;
    /** Vertical gap default if not specified. */
    int verticalGap;
    /** Default key height, if not specified. */
    int keyHeight;
    /**
     * Set when any Panel tag has a negative mode; rightAligned is set when any Panel tag has a
     * positive mode.
     */
    boolean leftAligned;
    boolean rightAligned;
    String keyboardName;
    boolean featureFlag;
    /**
     * Panels in document order; parseKeyboard gives them increasing wrapWidth values, one after
     * another.
     */
    private List<KeyboardPanel> rows = new ArrayList<KeyboardPanel>();

    int modeFlags;
    // Variables for pre-computing nearest keys.
    private int cellWidth;
    /**
     * Grid cell sizes from buildGrid, rounded up so that 10 columns and 5 rows cover the whole
     * keyboard.
     */
    private int cellHeight;
    /**
     * One array per cell at index column + row * GRID_WIDTH, each listing indices into keys.
     */
    private int[][] cellKeys;
    /**
     * Minimum pending scroll before scrollBy acts, and the slack getKeysAt allows past the layout
     * edges; parseKeyboard lowers it to the smallest maxRowKeys among mode-0 panels.
     */
    private int snapTolerance = 10;
    /** Number of columns in the key grid. */
    private static final int GRID_WIDTH = 10;
    /** Number of rows in the key grid. */
    private static final int GRID_HEIGHT = 5;
    private boolean modifierOn;

    /**
     * Always writes the state into the shift key when one exists, but returns true only when
     * modifierOn actually changes.
     */
    public boolean setModifierState(boolean enabled) {
        if (currentKey != null) {
            currentKey.activated = enabled;
        }
        if (modifierOn != enabled) {
            modifierOn = enabled;
            return true;
        }
        return false;
    }

    /**
     * Maps a screen point back to unscaled keyboard coordinates, then returns the indices of keys
     * near it. offset starts where the first panel stood when the grid was built (left of 0 by
     * what right-aligned panels add past totalWidth) and adds the widths of the panels wholly to
     * the left of x, and the distance into the hit panel is divided by its scale. A panel reaching
     * more than snapTolerance past either edge of the layout yields no keys.
     */
    public int[] getKeysAt(int x, int y) {
        if (cellKeys == null) {
            buildGrid();
        }
        // Start left of 0 by the amount the panel widths exceed totalWidth; e.g. two 600 px panels
        // in a 1080 px layout give 1080 - 1200 = -120.
        int offset = totalWidth;
        for (KeyboardPanel panel : rows) {
            offset -= panel.keyWidth;
        }
        for (KeyboardPanel panel : rows) {
            // Stops at the first panel that starts right of x, leaving x unmapped.
            if (panel.wrapWidth > x) {
                break;
            }
            int right = Math.round(panel.wrapWidth + panel.keyWidth * panel.scale);
            // A panel wholly left of x adds its unscaled width to the offset. In the example
            // above, x = 600 skips the first panel (right edge 480), so offset becomes 480.
            if (right < x) {
                offset += panel.keyWidth;
                continue;
            }

            if (panel.wrapWidth >= -snapTolerance && right <= layoutWidth + snapTolerance) {
                // Second panel at wrapWidth 480 with scale 1: x = 480 + (600 - 480) / 1 = 600.
                x = Math.round(offset + (x - panel.wrapWidth) / panel.scale);
            } else {
                return new int[0];
            }
            break;
        }
        if (x < 0 || x >= totalWidth || y < 0 || y >= totalHeight) {
            return new int[0];
        }
        // E.g. cellWidth 108, cellHeight 61, x 600, y 130 gives column 5 and row 2, so cell 25.
        int split = (x / cellWidth) + (y / cellHeight) * GRID_WIDTH;
        // The bounds check above keeps split below 50. The shared grid array is returned, not a
        // copy.
        int[] array = split < GRID_WIDTH * GRID_HEIGHT ? cellKeys[split] : new int[0];
        return array;
    }

    /**
     * No mode flags, and layout width and height of 0, so the layout takes the screen size.
     */
    public Keyboard(Resources resources, int keyboardLayoutId) {
        this(resources, keyboardLayoutId, 0, 0, 0);
    }

    /**
     * Builds a grid that maps x,y coordinates to key indices.
     */
    private void buildGrid() {
        // Rounds up, e.g. totalWidth 1080 gives (1080 + 9) / 10 = 108 and totalHeight 301 gives
        // (301 + 4) / 5 = 61.
        cellWidth = (totalWidth + GRID_WIDTH - 1) / GRID_WIDTH;
        cellHeight = (totalHeight + GRID_HEIGHT - 1) / GRID_HEIGHT;
        cellKeys = new int[GRID_WIDTH * GRID_HEIGHT][];
        // Scratch buffer sized to every key, so count can never overflow it.
        int[] indices = new int[keys.size()];
        final int gridWidth = GRID_WIDTH * cellWidth;
        final int gridHeight = GRID_HEIGHT * cellHeight;
        for (int x = 0; x < gridWidth; x += cellWidth) {
            for (int y = 0; y < gridHeight; y += cellHeight) {
                int count = 0;
                for (int i = 0; i < keys.size(); i++) {
                    Key key = (Key) keys.get(i);
                    // A key joins a cell when any of the cell's four corners is within the
                    // proximity radius of the key's center, using the key's scaled left at the
                    // time the grid is built.
                    if (key.distanceSquared(x, y) < keyProximity
                            || key.distanceSquared(x + cellWidth - 1, y) < keyProximity
                            || key.distanceSquared(x + cellWidth - 1, y + cellHeight - 1) < keyProximity
                            || key.distanceSquared(x, y + cellHeight - 1) < keyProximity) {
                        indices[count++] = i;
                    }
                }
                // Trim the scratch buffer to the matches before storing it in the cell.
                int[] cell = new int[count];
                System.arraycopy(indices, 0, cell, 0, count);
                cellKeys[(x / cellWidth) + (y / cellHeight) * GRID_WIDTH] = cell;
            }
        }
    }

    /**
     * Creates a keyboard from the given xml key layout file.
     */
    public Keyboard(Context context, int xmlLayoutResIda, CharSequence language, int modeFlags, int flags) {
        // Passes modeFlags on, with width and height 0, so the layout takes the screen size.
        this(context.getResources(), xmlLayoutResIda, modeFlags, 0, 0);
    }

    public Keyboard(Resources resources, int xmlLayoutResId, int modeFlags, int width, int height) {
        metrics = resources.getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        // Zero or negative sizes fall back to the screen size.
        this.layoutWidth = width <= 0 ? screenWidth : width;
        this.layoutHeight = height <= 0 ? screenHeight : height;
        this.horizontalGap = 0;
        // Default key width is a tenth of the screen width; the default height equals it, so keys
        // start square.
        this.keyWidth = metrics.widthPixels / 10;
        this.verticalGap = 0;
        this.keyHeight = keyWidth;
        this.keys = new ArrayList();
        this.keyIndexes = new ArrayList();
        this.modeFlags = modeFlags;
        // Four density-independent pixels; e.g. a density of 2.0 gives 8 px.
        gapPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics));

        XmlResourceParser parser = resources.getXml(xmlLayoutResId);
        // The parser is closed even if parsing throws.
        try {
            parseKeyboard(resources, parser);
        } finally {
            parser.close();
        }
    }

    /**
     * Dimension values are rounded. Fraction values use screenWidth as the base for plain percent
     * and layoutWidth for parent percent, e.g. 10%p of 1080 gives 108. An absent attribute or any
     * other type returns defaultWidth.
     */
    static int readPixelDimension(TypedArray style, int id, float screenWidth, float layoutWidth, int defaultWidth) {
        TypedValue value = style.peekValue(id);
        int width = defaultWidth;
        if (value != null) {
            if (value.type == TypedValue.TYPE_DIMENSION) {
                width = Math.round(style.getDimension(id, defaultWidth));
            }
            else if (value.type == TypedValue.TYPE_FRACTION) {
                width = Math.round(value.getFraction(screenWidth, layoutWidth));
            }
        }
        return width;
    }

    /**
     * Same rules as readPixelDimension, but the float is not rounded.
     */
    static float readFloatDimension(TypedArray style, int id, float screenWidth, float layoutWidth, int defaultWidth) {
        TypedValue value = style.peekValue(id);
        float width = defaultWidth;
        if (value != null) {
            if (value.type == TypedValue.TYPE_DIMENSION) {
                width = style.getDimension(id, defaultWidth);
            }
            else if (value.type == TypedValue.TYPE_FRACTION) {
                width = value.getFraction(screenWidth, layoutWidth);
            }
        }
        return width;
    }

    private void parseKeyboard(Resources resources, XmlResourceParser parser) {
        KeyboardPanel currentRow = null;
        // x sums panel widths to give each panel its left edge; y keeps the tallest panel, since
        // panels sit side by side.
        int x = 0;
        int y = 0;
        boolean adjustXPositions = false;
        maxRowKeys = 0;
        try {
            int event = 0;
            while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                if (event == XmlResourceParser.START_TAG) {
                    String tag = parser.getName();
                    if ("Panel".equals(tag)) {
                        currentRow = createRow(resources, parser);
                        currentRow.wrapWidth = x;
                        // A Panel whose keyWidth differs from width is forced to width, and the
                        // panels are laid out again after parsing.
                        if (currentRow.keyWidth != currentRow.width) {
                            currentRow.keyWidth = currentRow.width;
                            adjustXPositions = true;
                        }
                        y = Math.max(y, currentRow.height);
                        x += currentRow.keyWidth;
                        // The shift index is local to the panel, so keys.size() is added before
                        // addAll to make it global; the key itself is fetched only after addAll.
                        if (currentRow.getShiftIndex() != -1) {
                            currentKeyIndex = currentRow.getShiftIndex() + keys.size();
                        }
                        keys.addAll(currentRow.getKeys());
                        keyIndexes.addAll(currentRow.getModifierKeys());
                        maxRowKeys = Math.max(maxRowKeys, currentRow.getRowCount());
                        if (currentRow.getShiftIndex() != -1) {
                            currentKey = (Key) keys.get(currentKeyIndex);
                        }
                        if (currentRow.mode < 0) {
                            leftAligned = true;
                        }
                        else if (currentRow.mode > 0) {
                            rightAligned = true;
                        }
                        else {
                            // Only mode-0 panels can lower snapTolerance.
                            snapTolerance = Math.min(snapTolerance, currentRow.maxRowKeys);
                        }
                        rows.add(currentRow);
                    }
                    else if ("Row".equals(tag)) {
                        currentRow = createRow(resources, parser);
                        currentRow.wrapWidth = x;
                        y = Math.max(y, currentRow.height);
                        x += currentRow.width;
                        if (currentRow.getShiftIndex() != -1) {
                            currentKeyIndex = currentRow.getShiftIndex() + keys.size();
                        }
                        keys.addAll(currentRow.getKeys());
                        keyIndexes.addAll(currentRow.getModifierKeys());
                        maxRowKeys = Math.max(maxRowKeys, currentRow.getRowCount());
                        if (currentRow.getShiftIndex() != -1) {
                            currentKey = (Key) keys.get(currentKeyIndex);
                        }
                    }
                    else if ("Keyboard".equals(tag)) {
                        readKeyboardAttributes(resources, parser);
                    }
                }
            }
        }
        catch (Exception e) {
            // Errors are logged and not rethrown, so the panels parsed so far are kept and the
            // grid is still built.
            Log.e("Keyboard", "Parse error:" + e, e);
        }
        this.totalWidth = (x > this.totalWidth) ? x : this.totalWidth;
        this.totalHeight = (y > this.totalHeight) ? y : this.totalHeight;
        // Lays the panels out from the right edge of the layout; panels that do not fit get
        // negative wrapWidth. E.g. layout 1080 with two 600 px panels gives wrapWidth 480 and
        // -120, then clampScroll snaps the partly hidden one.
        if (adjustXPositions && totalWidth != layoutWidth) {
            // lay the panels out from the right edge of the available area
            int position = layoutWidth;
            for (int i = rows.size() - 1; i >= 0; --i) {
                KeyboardPanel panel = rows.get(i);
                position -= panel.keyWidth;
                panel.wrapWidth = position;
            }
            totalWidth = layoutWidth;
            clampScroll();
        }
        buildGrid();
    }

    private void readKeyboardAttributes(Resources resources, XmlResourceParser parser) {
        TypedArray a;
        a = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard);

        keyWidth = Keyboard.readPixelDimension(a, R.styleable.Keyboard_keyWidth, screenWidth, layoutWidth,
                screenWidth / 10);
        keyHeight = Keyboard.readPixelDimension(a, R.styleable.Keyboard_keyHeight, screenHeight, layoutHeight,
                50);
        scaleFactor = 1;
        final float fontSize = Keyboard
                .readPixelDimension(a, R.styleable.Keyboard_targetKeyHeight, screenHeight, layoutHeight, 0);
        boolean maintainShape = true;
        // A target between 0 and keyHeight sets the scale directly, e.g. keyHeight 120 with target
        // 90 gives 0.75 and a final keyHeight of 90.
        if (fontSize > 0 && fontSize < keyHeight) {
            scaleFactor = fontSize / keyHeight;
            maintainShape = false;
        }
        // Otherwise, normal-size screens at high or extra-high density divide screenHeight by a
        // fixed constant chosen by orientation and density, e.g. portrait high density with
        // screenHeight 800 gives 1.0. Other configurations keep 1.
        if (maintainShape) {
            Configuration config = resources.getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                        scaleFactor = screenHeight / 800f;
                    }
                    else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                        scaleFactor = screenHeight / 1184f;
                    }
                }
            }
            else {
                if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                        scaleFactor = screenHeight / 480f;
                    }
                    else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                        scaleFactor = screenHeight / 768f;
                    }
                }
            }
        }
        keyHeight = Math.round(keyHeight * scaleFactor);
        horizontalGap = Keyboard.readPixelDimension(a, R.styleable.Keyboard_horizontalGap, screenWidth,
                layoutWidth, 0);
        verticalGap = Keyboard.readPixelDimension(a, R.styleable.Keyboard_verticalGap, screenHeight,
                layoutHeight, 0);

        // Uses keyWidth as read just above, so the radius follows the Keyboard tag's key width.
        int proximity = (int) (keyWidth * proximityScale);
        keyProximity = proximity * proximity;
        keyboardName = a.getString(R.styleable.Keyboard_name);
        featureFlag = a.getBoolean(R.styleable.Keyboard_featureFlag, false);
        a.recycle();
    }

    /**
     * Factory for panels; subclasses can override it to supply their own KeyboardPanel, which
     * receives this keyboard.
     */
    protected KeyboardPanel createRow(Resources resources, XmlResourceParser parser) {
        return new KeyboardPanel(resources, this, parser);
    }

    public void clampScroll() {
        for (KeyboardPanel panel : rows) {
            // Looks for the first panel with mode 0 or less that starts left of 0 and still shows
            // part of its scaled width.
            if (panel.wrapWidth >= 0 || panel.mode > 0) {
                continue;
            }
            int width = Math.round(panel.keyWidth * panel.scale);
            if (panel.wrapWidth + width <= 0) {
                continue;
            }
            // More than half hidden: a positive change scrolls it fully off except the gap. E.g.
            // wrapWidth -400 and width 600 give change 200.
            if (panel.wrapWidth + width / 2 < 0) {
                // shift back
                int gapWidth = gapEnabled ? gapPixels : 0;
                float change = panel.wrapWidth + width - gapWidth;
                // Reset so that scrollBy applies exactly this change, with no leftover from
                // earlier drags.
                pendingScroll = 0;
                scrollBy(change);
            }
            else {
                // Mostly visible: a negative change brings it into view. E.g. wrapWidth -120 gives
                // change -121, which makes pendingScroll 121.
                int gapWidth = (panel != rows.get(0) && gapEnabled) ? gapPixels : 0;
                float change = panel.wrapWidth - gapWidth - 1;
                pendingScroll = 0;
                scrollBy(change);
            }
            break;
        }
        pendingScroll = 0;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public List getKeys() {
        return keys;
    }

    public List getSortedKeys() {
        // The last key's rowIndex decides whether to reorder. The list must hold at least one key.
        if (((Key) keys.get(keys.size() - 1)).rowIndex == 0) {
            return keys;
        }
        // rows end up in reverse order, keys within a row keep their order
        List list = new ArrayList();
        int previousRow = 0;
        int rowIndex = 0;
        for (Object key : keys) {
            Key k = (Key) key;
            if (k.rowIndex != previousRow) {
                rowIndex = 0;
                previousRow = k.rowIndex;
            }
            // Inserting at a running index puts each new row's keys ahead of all earlier rows;
            // e.g. rows 0 [a, b] and 1 [c, d] give [c, d, a, b].
            list.add(rowIndex++, k);
        }
        return list;
    }

    public int countOffscreenRows() {
        int previous = 0;
        for (KeyboardPanel panel : rows) {
            // Counts the leading panels with negative mode that start more than gapPixels left of
            // 0, and stops at the first that does not.
            if (panel.mode < 0 && panel.wrapWidth < -gapPixels) {
                previous++;
            }
            else {
                break;
            }
        }
        return previous;
    }

    public List getModifierKeys() {
        return keyIndexes;
    }

    public int getScrollOffset() {
        return 0;
    }

    public boolean isRightAligned() {
        return rightAligned;
    }

    public boolean isLeftAligned() {
        return leftAligned;
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public boolean isModifierOn() {
        return modifierOn;
    }

    public boolean onScrollBegin(float deltaX) {
        return false;
    }

    public boolean scrollBy(float x) {

        // A negative x makes pendingScroll positive, and panels shrink while the panels before
        // them move right. A positive x makes it negative, and panels grow while the panels before
        // them move left.
        pendingScroll -= x;
        if (pendingScroll > 0) {
            if (pendingScroll < snapTolerance) {
                return false;
            }
            boolean move = false;
            // Runs only while the first panel is still left of 0.
            while (pendingScroll > 0 && rows.get(0).wrapWidth < 0) {
                KeyboardPanel current = null;
                float best = 0.9f;
                for (KeyboardPanel row : rows) {
                    // Picks the visible panel with the largest scale of at least 1, using |mode| *
                    // 0.001 to favour lower modes when scales tie.
                    if (row.wrapWidth > 0 && row.scale >= 1 && row.scale - Math.abs(row.mode) * 0.001f > best) {
                        best = row.scale - Math.abs(row.mode) * 0.001f;
                        current = row;
                    }
                }
                if (current == null) {
                    break;
                }
                // Shrinks the scaled width by maxRowKeys pixels, e.g. keyWidth 500 with scale 1
                // and step 20 gives 0.96. The panels before it, and the panel itself, move right
                // by the same 20, so its right edge stays put.
                float newScale = (current.scale * current.keyWidth - current.maxRowKeys) / current.keyWidth;
                // A step larger than the pending amount is left pending for later calls.
                if (current.maxRowKeys > pendingScroll) {
                    break;
                }
                for (KeyboardPanel row2 : rows) {
                    row2.wrapWidth += current.maxRowKeys;
                    if (row2 == current) {
                        break;
                    }
                }
                current.scale = newScale;
                pendingScroll -= current.maxRowKeys;
                move = true;
            }
            return move;
        }
        if (-pendingScroll < snapTolerance) {
            return false;
        }
        boolean change = false;
        while (pendingScroll < 0) {
            KeyboardPanel current = null;
            float best = 10f;
            // Picks the visible panel with the smallest scale; the scan stops at a mode-0 panel at
            // or left of 0.
            for (KeyboardPanel row : rows) {
                if (row.wrapWidth > 0) {
                    if (row.scale + Math.abs(row.mode) * 0.001f < best) {
                        best = row.scale + Math.abs(row.mode) * 0.001f;
                        current = row;
                    }
                }
                else if (row.mode == 0) {
                    break;
                }
            }
            if (current == null) {
                break;
            }
            // Grows the scaled width by maxRowKeys pixels while the panels up to and including it
            // move left by the same amount.
            float newScale = (current.scale * current.keyWidth + current.maxRowKeys) / current.keyWidth;
            if (current.maxRowKeys > -pendingScroll) {
                break;
            }
            for (KeyboardPanel row2 : rows) {
                row2.wrapWidth -= current.maxRowKeys;
                if (row2 == current) {
                    break;
                }
            }
            current.scale = newScale;
            pendingScroll += current.maxRowKeys;
            change = true;
        }
        return change;
    }

    public boolean onScrollEnd(float deltaX) {
        return false;
    }

    public void scrollToPosition(int position) {
        for (KeyboardPanel panel : rows) {
            // Positive-mode panels are not counted; position counts down over the others.
            if (panel.mode > 0) {
                continue;
            }
            if (position > 0) {
                position--;
                continue;
            }
            int gapWidth = panel == rows.get(0) || !gapEnabled ? 0 : gapPixels;
            // Scrolls so the chosen panel's left edge lands on the gap, with no gap before the
            // first panel.
            float change = panel.wrapWidth - gapWidth;
            pendingScroll = 0;
            scrollBy(change);
            // If the first pass stopped short and the panel is still right of the gap, a second
            // pass is made with the rest.
            if (panel.wrapWidth > gapWidth) {
                pendingScroll = 0;
                scrollBy(panel.wrapWidth - gapWidth);
            }
            break;
        }
    }

    public void setSpeed(int speed) {
    }

    public void setDirty(boolean dirty) {
    }


    // Shift and lock state as KeyboardStateController saves and restores it: 1 on, 0 off. The lock
    // key is a modifier key with code -6, as KeyboardPanel records it.

    public boolean hasShiftKey() {
        // True when a Panel or Row reported a shift index.
        return currentKey != null;
    }

    public int getShiftState() {
        return modifierOn ? 1 : 0;
    }

    public void setShiftState(int state) {
        // Any nonzero state turns the modifier on.
        setModifierState(state != 0);
    }

    private Key getLockKey() {
        for (Object key : keyIndexes) {
            // The first matching modifier key wins.
            if (((Key) key).codes[0] == -6) {
                return (Key) key;
            }
        }
        return null;
    }

    public boolean hasLockKey() {
        return getLockKey() != null;
    }

    public int getLockState() {
        Key lock = getLockKey();
        // Reads 0 when there is no lock key.
        return lock != null && lock.activated ? 1 : 0;
    }

    public void setLockState(int state) {
        Key lock = getLockKey();
        // Without a lock key, the state is dropped.
        if (lock != null) {
            lock.activated = state != 0;
        }
    }

}
