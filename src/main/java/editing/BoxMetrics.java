package editing;

/**
 * Source-text span and caret data bound to a layout box: the box covers characters start..end of
 * the row's text. Positions elsewhere carry flags above the low 12 bits; the fields here hold bare
 * positions.
 */
public class BoxMetrics {

	/** Span of the box in the source text. */
	public int start, end;
	/** Span of a compound box (fraction, script) whose caret stops sit at its two edges. */
	public int startIndex, endIndex;
	/** Position between the index and the radicand of a root. */
	public int mid;
	/** Position up to which an empty box reaches, when past end. */
	public int limit;
	/** Caret codes ORed with end for an empty span, left and right of its centre. */
	public int frontCode, backCode;
	public int colorIndex;
	public int flags, styleMask;
	/** Group separator skipped by caret positions in a number. */
	public char separator;

	public boolean marked, markedRight, atStart, fixed, hidden, stretchy, empty, suppressed;
	public boolean useDefault, caretPadding, active, highlighted, highlight;
	public boolean startHandle, endHandle, excludeStart, excludeEnd;
	/** Fence flags: whether the opener and closer come from the text. */
	public boolean leftSet, inward, flipped, forceLeft, forceRight, colored;
	/** Bracket flags read by the bracket editor. */
	public boolean isBracket, noOpener, noCloser, openerActive, closerActive, locked;
	public float leftSpacing, rightSpacing;

	public BoxMetrics(int start, int end) {
		this.start = start;
		this.end = end;
		this.startIndex = start;
		this.endIndex = end;
		this.mid = start;
		this.limit = end;
	}
}
