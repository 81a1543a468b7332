package app.text;

import java.io.Serializable;

/**
 * The five switches a formula is drawn with. FormatSettings keeps one set for showing results
 * and the opposite set for editing.
 */
public class RenderState implements Serializable {
	private final boolean[] flags;

	public RenderState(boolean a, boolean b, boolean c, boolean d, boolean e) {
		flags = new boolean[] {a, b, c, d, e};
	}
}
