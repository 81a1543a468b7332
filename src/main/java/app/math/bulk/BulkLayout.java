package app.math.bulk;

import app.math.render.MeasureContext;
import app.math.render.RowNode;
import app.math.render.Style;

/**
 * Styles and measures large formulas. Both passes recurse once per level of the box tree, so they
 * run on a thread of their own with a deep stack; the caller waits for it.
 */
public class BulkLayout {

	private static final long STACK_SIZE = 64L * 1024 * 1024;

	public static void applyStyle(RowNode layout, Style style) {
		run(() -> layout.setContext(style));
	}

	public static void applyRenderer(RowNode layout, MeasureContext context) {
		run(() -> layout.layout(context, null));
	}

	private static void run(Runnable pass) {
		final RuntimeException[] failure = new RuntimeException[1];
		Thread t = new Thread(null, () -> {
			try {
				pass.run();
			} catch (RuntimeException e) {
				failure[0] = e;
			}
		}, "bulk-layout", STACK_SIZE);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		if (failure[0] != null)
			throw failure[0];
	}
}
