package editor;

/**
 * One row of an {@link ExpressionHolder}: its text and the caret position within it (-1 when the
 * row keeps none).
 */
public interface Expression {

    String getText();

    int getSelEnd();
}
