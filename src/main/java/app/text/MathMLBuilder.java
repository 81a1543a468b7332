package app.text;

import java.util.Map;

/**
 * Receives a formula as MathML, element by element in document order: token elements (mi, mn, mo,
 * mtext, ms, mspace) whole with their text, other elements as an open and a close around their
 * children.
 */
public abstract class MathMLBuilder {

	/** Begins a new formula. */
	public abstract void start();

	/** Opens an element whose children follow. */
	public abstract void open(String tag, Map attrs);

	/** Writes a token element with its text. */
	public abstract void token(String tag, Map attrs, String text);

	/** Closes the innermost open element. */
	public abstract void close();
}
