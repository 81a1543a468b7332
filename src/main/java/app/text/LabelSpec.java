package app.text;

import app.engine.FormatSettings;
import eval.Node;

/**
 * The MathML writer as the views use it: rows of the worksheet (made with the format settings)
 * and graph or table labels bound to one builder, which writeElement fills.
 */
public class LabelSpec extends Renderer {

	protected FormatSettings settings;

	public LabelSpec(FormatSettings settings) {
		this.settings = settings;
	}

	/** A writer bound to one builder; a label carries no spans of the text. */
	public LabelSpec(boolean label, MathMLBuilder builder) {
		this.label = label;
		this.out = builder;
	}

	/**
	 * Writes the node as one element into the bound builder, after what is already written there
	 * (a graph label writes several elements into one formula; a new container starts empty).
	 */
	public void writeElement(Node node) {
		write(node);
	}
}
