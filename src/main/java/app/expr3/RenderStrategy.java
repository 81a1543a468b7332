package app.expr3;

import app.context.SolutionContext;
import app.engine.FormatSettings;

import java.util.List;

/**
 * Each row starts from the box the previous row returned. In MathRenderer, renderBatch also
 * returns false when cancelled, so false alone does not mean finished.
 */
public abstract class RenderStrategy {

    public abstract FormatSettings getContext();

    public abstract SolutionContext newBox();

    public abstract app.text.Renderer createRenderer();

    /**
     * Renders one expression
     *
     * @param expr
     * @param prevBox
     * @return the box following the expression
     */
    public abstract SolutionContext renderOne(Expression expr, SolutionContext prevBox);

    /**
     * Renders the items from the first one that needs it
     *
     * @param items
     * @param box
     * @return false if cancelled
     */
    public abstract boolean renderAll(List items, SolutionContext box);

    /**
     * Renders up to limit items from the first one that needs it
     *
     * @param items
     * @param box
     * @return true if items remain to be rendered
     */
    public abstract boolean renderBatch(List items, SolutionContext box, int limit);
}
