package app.math.render;

/** Something that takes a style context and is then measured and placed. */
public interface Layoutable {
	void setContext(Style context);

	void layout(MeasureContext ctx, LayoutBox parent);
}
