package app.text;

import java.util.HashMap;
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

	// Element by element as a writer streams them (the graph labels): startTag, its attributes,
	// endStart; openTag for an element with no attributes; leaf for a token; closeTag.

	private String pendingTag;
	private Map pendingAttrs;

	public void openTag(String tag) {
		open(tag, new HashMap());
	}

	public void startTag(String tag) {
		pendingTag = tag;
		pendingAttrs = new HashMap();
	}

	public void attribute(String name, String value) {
		pendingAttrs.put(name, value);
	}

	public void endStart() {
		open(pendingTag, pendingAttrs);
		pendingTag = null;
		pendingAttrs = null;
	}

	/** Ends a started element that has no children: a token element (mspace) goes whole. */
	public void finish() {
		token(pendingTag, pendingAttrs, null);
		pendingTag = null;
		pendingAttrs = null;
	}

	public void leaf(String tag, String text) {
		token(tag, new HashMap(), text);
	}

	public void closeTag(String tag) {
		close();
	}
}
