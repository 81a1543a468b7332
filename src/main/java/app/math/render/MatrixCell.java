package app.math.render;

/** mscarry: one carry cell, its element and the notations (strikes) it lays on the digit below. */
public class MatrixCell {
	public NotationAttributes attributes;
	protected StrikeDecorator element;

	public MatrixCell(NotationAttributes attributes, StrikeDecorator element) {
		this.attributes = attributes;
		this.element = element;
	}

	public StrikeDecorator getElement() {
		return element;
	}
}
