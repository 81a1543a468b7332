package app.text;

import java.io.Serializable;

/**
 * How a formula is written as MathML: for showing a result, or for editing its text.
 */
public class RenderState implements Serializable {

	/** Assignments show their simplified right-hand side. */
	public final boolean simplify;
	/** Elements carry their span of the source text, so the caret can be placed in the layout. */
	public final boolean editable;
	/** A product of a number and a name is written without a multiplication sign. */
	public final boolean implicitTimes;
	/** Long numbers get digit grouping separators. */
	public final boolean groupDigits;
	/** Decimals are rounded to the display precision. */
	public final boolean round;

	public RenderState(boolean simplify, boolean editable, boolean implicitTimes, boolean groupDigits,
			boolean round) {
		this.simplify = simplify;
		this.editable = editable;
		this.implicitTimes = implicitTimes;
		this.groupDigits = groupDigits;
		this.round = round;
	}
}
