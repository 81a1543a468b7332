/*
 * Builds one keyboard panel from XML. The constructor copies defaults from the Keyboard style and
 * the display size. parse then walks the Row and Key tags, creating KeyRow and Key objects at
 * running x/y positions while tracking width, row count and the widest row. A Panel tag can
 * override spacing, mode and title, and can redirect reading to another layout resource.
 * Afterwards, rows are either spread evenly over the default height or stacked by their own
 * heights.
 */
package us.evveno.android.kbd;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.R;

/**
 * Represent the layout of a panel (screen) in the keyboard.
 */
public class KeyboardPanel {
	int width;
	int height;
	private DisplayMetrics metrics;
	
	int mode;
	int defaultKeyWidth;
	int defaultKeyHeight;
	int keyWidth;
	int leftSpacing;
	int horizontalGap;
	int topSpacing;
	int verticalGap;
	int maxRowKeys;
	
	boolean enabled;
	float scale;
	int wrapWidth;
	
	// total row count
	private int rowCount;
	
	int panelResId;
	private Keyboard style;
	private List keys;
	private List modifierKeys;
	private int shiftIndex = -1;
	private Key shiftKey;
	private int flags;
	boolean compact;
	String title;
	
	int screenWidth;
	int screenHeight;
	
	public KeyboardPanel(Resources res, Keyboard style, XmlResourceParser parser) {
		this.enabled = true;
		this.scale = 1;
		this.style = style;
		DisplayMetrics metrics = res.getDisplayMetrics();
		this.metrics = metrics;
		this.screenWidth = metrics.widthPixels;
		this.screenHeight = metrics.heightPixels;
		// A non-positive style size falls back to the full screen dimension.
		defaultKeyWidth = style.layoutWidth > 0? style.layoutWidth : screenWidth;
		defaultKeyHeight = style.layoutHeight > 0? style.layoutHeight : screenHeight;
		keyWidth = defaultKeyWidth;
		horizontalGap = style.horizontalGap;
		verticalGap = style.verticalGap;
		leftSpacing = style.keyWidth;
		topSpacing = style.keyHeight;
		keys = new ArrayList();
		modifierKeys = new ArrayList();
		
		flags = style.modeFlags;
		compact = style.featureFlag;
		title = style.keyboardName;
		parse(res, parser);
	}
	
	private void parse(Resources res, XmlResourceParser parser) {
		int currentY = 0;
		rowCount = 0;
		XmlResourceParser layoutParser = null;
		try {
			int event = parser.getEventType();
			Key key = null;
			KeyRow currentRow = null;
			boolean inKey = false;
			boolean inRow = false;
			int x = 0;
			int rowKeys = 0;
			do {
				if (event == XmlResourceParser.START_TAG) {
					String tag = parser.getName();
					if ("Row".equals(tag)) {
						currentRow = createRow(res, parser);
						// Rows are numbered in document order. The even-spread pass below uses
						// this index to place each key vertically.
						currentRow.rowIndex = rowCount++;
						x = 0;
						inRow = true;
					} else if ("Key".equals(tag)) {
						// A key is placed at the current x and the running y. x moves on only when
						// the key's end tag arrives.
						key = createKey(res, currentRow, x, currentY, parser);
						keys.add(key);
						// The first code decides the key's role. -1 is remembered as the shift key
						// along with its index in keys, and both -1 and -6 are also collected as
						// modifier keys.
						if (key.codes[0] == -1) {
							shiftKey = key;
							shiftIndex = keys.size() - 1;
							modifierKeys.add(key);
						} else if (key.codes[0] == -6) {
							modifierKeys.add(key);
						}
						inKey = true;
					} else if ("Panel".equals(tag)) {
						readPanelAttributes(res, parser);
						// A layout attribute switches reading to that resource. Any earlier
						// redirected parser is closed first, and panelResId is reset so a later
						// Panel tag without a layout does not redirect again.
						if (panelResId > 0) {
							if (layoutParser != null) layoutParser.close();
							parser = layoutParser = res.getXml(panelResId);
							parser.next();
							panelResId = 0;
						}
					}
				} else if (event == XmlResourceParser.END_TAG) {
					// The flags show which element is closing. A key's end advances x and grows
					// width. A row's end advances y by height plus topPadding. Any other end tag
					// stops parsing.
					if (inKey) {
						x += key.gap + key.width;
						if (x > width) {
							width = x;
						}
						rowKeys++;
						inKey = false;
					} else if (inRow) {
						currentY += currentRow.height;
						currentY += currentRow.topPadding;
						if (rowKeys > maxRowKeys) {
							maxRowKeys = rowKeys;
						}
						inRow = false;
						rowKeys = 0;
					} else {
						// an end tag outside of a row ends the panel
						break;
					}
				}
				event = parser.next();
			} while (event != XmlResourceParser.END_DOCUMENT);
		} catch (Exception e) {
			Log.e("KeyboardPanel", "Parse error:" + e, e);
		} finally {
			if (layoutParser != null) layoutParser.close();
		}

		// Example: defaultKeyHeight 400, verticalGap 10 and four rows give (400-30)/4 = 92 per
		// row, tops at 0, 102, 204 and 306, and height 102*4-10 = 398. This path needs at least
		// one Row, since it divides by rowCount.
		if (topSpacing == 0) {
			// spread the rows evenly over the panel height
			int heightPerKey = (defaultKeyHeight - verticalGap * (rowCount - 1)) / rowCount;
			for (Object key : keys) {
				((Key) key).height = heightPerKey;
				((Key) key).top = (heightPerKey + verticalGap) * ((Key) key).rowIndex;
			}
			height = (heightPerKey + verticalGap) * rowCount - verticalGap;
		} else {
			// The last row's gap is not part of the panel height.
			height = currentY - verticalGap;
		}
	}

	private void readPanelAttributes(Resources res, XmlResourceParser parser) {
		TypedArray panelAspect = res.obtainAttributes(Xml
				.asAttributeSet(parser), R.styleable.Panel);
		
		// A missing mode attribute keeps the current mode. The title below is likewise replaced
		// only when present.
		mode = panelAspect.getInt(R.styleable.Panel_mode, mode);
		panelResId = panelAspect.getResourceId(R.styleable.Panel_layout, 0);
		keyWidth = Keyboard.readPixelDimension(panelAspect, R.styleable.Panel_keyWidth, screenWidth, defaultKeyWidth, defaultKeyWidth);
		// Order matters here: leftSpacing is scaled against the keyWidth read on the previous
		// line.
		leftSpacing = Keyboard.readPixelDimension(panelAspect, R.styleable.Panel_leftSpacing, screenWidth, keyWidth, style.keyWidth);
		topSpacing = Keyboard.readPixelDimension(panelAspect, R.styleable.Panel_topSpacing, screenHeight, defaultKeyHeight, style.keyHeight);
		horizontalGap = Keyboard.readPixelDimension(panelAspect, R.styleable.Panel_horizontalGap, screenWidth, defaultKeyWidth, style.horizontalGap);
		verticalGap = Keyboard.readPixelDimension(panelAspect, R.styleable.Panel_verticalGap, screenHeight, defaultKeyHeight, style.verticalGap);
		String title = panelAspect.getString(R.styleable.Panel_title);
		if (title != null) this.title = title;
		panelAspect.recycle();
	}


	protected Key createKey(Resources res, KeyRow parent, int x, int y, XmlResourceParser parser) {
		Key key = new Key(res, parent, x, y, parser);
		return key;
	}
	
	protected KeyRow createRow(Resources res, XmlResourceParser parser) {
		KeyRow row = new KeyRow(res, this, parser);
		return row;
	}

	public List getKeys() {
		return keys;
	}

	public List getModifierKeys() {
		return modifierKeys;
	}
	
	public int getRowCount() {
		return rowCount;
	}

	public int getShiftIndex() {
		return shiftIndex;
	}
}
