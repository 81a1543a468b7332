package app.render;

import app.math.render.MeasureContext;
import app.math.render.RowNode;

/** Measures prepared formula rows against a view's measuring context. */
public class Renderer {

	/** Lays the row out again with the context's paint and margins. */
	public static void measure(RowNode node, MeasureContext context) {
		node.layout(context, null);
	}
}
