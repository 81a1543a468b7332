/*
 * Holds one keyboard row's geometry, read from the attributes of a Row start tag. KeyboardPanel
 * builds each row while parsing and sets rowIndex afterwards.
 */
package us.evveno.android.kbd;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import us.evveno.android.R;

public class KeyRow {
	
	public int rowIndex;
	
	public int width;
	
	public int height;
	
	public int leftPadding;
	
	public int topPadding;
	
	public int rowFlags;
	KeyboardPanel panel;
	
	public KeyRow(Resources res, KeyboardPanel panel, XmlResourceParser parser) {
		this.panel = panel;
		// Attributes are resolved against the Row styleable. Each size goes through
		// Keyboard.readPixelDimension with the screen size and the owning panel's defaults, so the
		// panel's size fields must be filled before any row is built.
		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Row);
		width = Keyboard.readPixelDimension(a, R.styleable.Row_width, panel.screenWidth, panel.defaultKeyWidth, panel.leftSpacing);
		topPadding = Keyboard.readPixelDimension(a, R.styleable.Row_topPadding, panel.screenHeight, panel.defaultKeyHeight, panel.topSpacing);
		leftPadding = Keyboard.readPixelDimension(a, R.styleable.Row_leftPadding, panel.screenWidth, panel.defaultKeyWidth, panel.horizontalGap);
		height = Keyboard.readPixelDimension(a, R.styleable.Row_height,panel.screenHeight, panel.defaultKeyHeight, panel.verticalGap);
		rowFlags = a.getInt(R.styleable.Row_flags, 0);
		// Recycled only after every read, because a TypedArray cannot be used once recycled.
		a.recycle();
	}

}
