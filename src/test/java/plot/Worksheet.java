package plot;

import static org.junit.Assert.fail;

import app.context.SolutionContext;
import app.engine.FormatSettings;
import config.ExpressionParser;
import eval.Node;

/**
 * Rows run as the worksheet runs them (DefaultLoader, MathRenderer): each row parses in a copy of the
 * previous row's context, with one parser per row, and its result is formatted and labelled.
 */
public class Worksheet {
	public final FormatSettings settings;
	private SolutionContext box = new SolutionContext();

	public Worksheet() {
		this(new FormatSettings());
	}

	public Worksheet(FormatSettings settings) {
		this.settings = settings;
	}

	/** The row's result as the worksheet shows it; its definitions carry to the next row. */
	public String row(String text) {
		SolutionContext next = box.copy();
		ExpressionParser parser = new ExpressionParser(next, settings);
		ExpressionEngine engine = new ExpressionEngine(settings);
		Node out = engine.formatResult(engine.parseSafe(text, parser), parser, next);
		box = next;
		return parser.wrapWithLabel(out).format(false);
	}

	/** The message of the error the row gives. */
	public String error(String text) {
		try {
			fail("no error for " + text + ": " + row(text));
		} catch (IllegalArgumentException ex) {
			return ex.getMessage();
		}
		return null;
	}

	/** The row as parsed, in a copy of the previous row's context, before any evaluation. */
	public Node parse(String text) {
		return new ExpressionEngine(settings).parseSafe(text, new ExpressionParser(box.copy(), settings));
	}

	/** A row as MathRenderer shows it with steps: the parse, then Simplifier.simplify. */
	public String steps(String text) {
		SolutionContext ctx = box.copy();
		ExpressionParser parser = new ExpressionParser(ctx, settings);
		Node parsed = new ExpressionEngine(settings).parseSafe(text, parser);
		return new Simplifier(settings).simplify(parsed, parser, ctx).format(false);
	}
}
