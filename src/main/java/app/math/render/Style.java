/*
 * Holds the style a box inherits: font size and its floor, script level and scale, colours and
 * layout flags. inherit and deriveScript hand out clones whenever they change a value, so a
 * child's size and flag edits never reach its parent's Style. deriveScript scales baseSize by
 * scriptScale raised to the added level, clamped at minSize.
 */
package app.math.render;

import formula.units.MColor;

public class Style extends LayoutAttributes {

	public static final MColor DEFAULT_COLOR = new MColor(0xFFA8A8A8);

	public static final MColor DEFAULT_BACKGROUND = MColor.MAROON;

	/* The colours boxes inherit when their element sets none. */
	{
		mathColor = DEFAULT_COLOR;
		mathBackground = MColor.TRANSPARENT;
	}

	public int depth;

	public boolean cramped = true;

	public int scriptLevel = 0;

	public float scriptScale = 0.71f;

	/** The base font size in pixels */
	public float baseSize = 16f;

	public float minSize = 8f;

	public boolean compact;

	public int color = DEFAULT_COLOR.getArgb();

	/** Colours of operators drawn in the Active and Inactive states. */
	public int activeColor = DEFAULT_COLOR.getArgb();

	public int inactiveColor = DEFAULT_COLOR.getArgb();

	@Override
	public Style clone() {
		// The class can be cloned, so the null branch is reached only if the inherited clone
		// throws.
		try {
			return (Style) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Returns this unchanged when the element sets no typeface, so a caller that edits the result
	 * must clone it first.
	 */
	public Style inherit(final LayoutAttributes el) {
		if (el.typeface != null) {
			final Style clone = clone();
			clone.typeface = el.typeface;
			return clone;
		}
		return this;
	}

	public Style deriveScript(final boolean insert, final int scriptLevel) {
		final Style derived = clone();
		// cramped takes the insert argument, so every caller in these nodes passing false produces
		// an uncramped style.
		derived.cramped = insert;
		derived.scriptLevel += scriptLevel;
		// Example: 16 px at scale 0.71 and level 2 gives 16 * 0.5041 = 8.07; level 3 gives 5.73,
		// clamped up to 8.
		derived.baseSize = (float) Math.max(minSize,
				baseSize * Math.pow(scriptScale, scriptLevel));
		derived.typeface = typeface;
		return derived;
	}

}
