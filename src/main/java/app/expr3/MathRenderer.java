/*
 * Turns expression texts into renderable nodes, evaluating them in list order and passing a
 * SolutionContext from each expression to the next. Every expression records the context it
 * started from and the copy it left behind. A pass can therefore skip a leading run of finished
 * expressions whose chain is unbroken and resume from the last recorded context. renderAll renders
 * everything from that point with renderOne, while renderBatch stops after a limit and reports
 * whether work remains. The settings' simplify and expand switches pick how batch results are
 * formatted.
 */
package app.expr3;

import android.util.Log;

import app.context.SolutionContext;
import app.engine.FormatSettings;
import app.settings.ErrorInfo;
import app.text.LabelSpec;

import config.ExpressionParser;

import eval.Node;

import java.util.List;

import plot.ExpressionEngine;
import plot.Simplifier;

public class MathRenderer extends RenderStrategy {
    private final FormatSettings context;
    private final boolean displayMode;
    private final boolean inlineMode;
    private final ExpressionEngine parser;
    private final Simplifier builder;

    public MathRenderer(FormatSettings context) {
        super();
        this.context = context;
        this.displayMode = context.isSimplify();
        this.inlineMode = context.isExpand();
        this.parser = new ExpressionEngine(context);
        this.builder = new Simplifier(context);
    }

    @Override
    public FormatSettings getContext() {
        return context;
    }

    @Override
    public SolutionContext newBox() {
        return new SolutionContext();
    }

    @Override
    public app.text.Renderer createRenderer() {
        return new LabelSpec(context);
    }

    @Override
    public boolean renderAll(final List items, final SolutionContext box) {
        int first = 0;
        SolutionContext nextBox = box;

        // find the first expression to render
        final int count = items.size();
        for (; first < count; ++first) {
            Expression expr = (Expression) items.get(first);
            // Visible marks an expression still to be rendered here, since renderOne clears it.
            // The chain test compares references: with A and B finished and C visible, first is 2
            // and rendering resumes from B's next context, but if B's prev context is not A's next
            // one, the scan stops at B instead.
            if (expr.isVisible() || first > 0 && nextBox != expr.getPrevBox()) {
                break;
            }
            nextBox = expr.getNextBox();
        }
        // Called on the resume context with the caller's box; when first is 0, both are the same
        // object.
        nextBox.inherit(box);
        Log.d("MathLoader", "first=" + first);

        for (int idx = first; idx < count; ++idx) {
            Expression expr = (Expression) items.get(idx);

            nextBox = renderOne(expr, nextBox);

            // Checked after each expression, so a cancelled run returns false and leaves the later
            // expressions untouched.
            if (box.isCancelled()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean renderBatch(final List items, final SolutionContext box, final int limit) {
        int first = 0;
        int count = items.size();
        SolutionContext nextBox = box;

        // find the first expression to render
        for (; first < count; ++first) {
            Expression expr = (Expression) items.get(first);
            // Here the editable flag marks pending work, because this method clears it on every
            // expression it handles.
            if (expr.isEditable() || first > 0 && nextBox != expr.getPrevBox()) {
                break;
            }
            nextBox = expr.getNextBox();
        }
        nextBox.inherit(box);
        Log.d("MathLoader", "first=" + first);

        for (int idx = first, itemLimit = limit; idx < count; ++idx) {
            Expression expr = (Expression) items.get(idx);

            // non blank ? then process
            String text = expr.getText();
            // Blank means null or only whitespace. Such a line passes its incoming context through
            // as both prev and next, and it counts against the limit.
            if (text != null && text.trim().length() > 0) {
                try {
                    // Parsing works on a copy, so a failure leaves nextBox as it was. A failing
                    // expression then gets nextBox on both sides and does not use up the limit.
                    SolutionContext tmp = nextBox.copy();

                    // parse and get ready for rendering
                    ExpressionParser engine = new ExpressionParser(tmp, context);

                    Node result = parser.parseSafe(text, engine);

                    expr.setPrevBox(nextBox);
                    expr.setNextBox(tmp);
                    expr.initNode(result);

                    expr.setChildren(engine.getNodes());

                    Node node;
                    // Without simplify, the parse result is wrapped with its location. With
                    // simplify, expand selects the simplifier and otherwise formatResult is used.
                    if (!displayMode) {
                        node = parser.wrapResult(result, engine.getLocation());
                    } else {
                        if (inlineMode) {
                            node = builder.simplify(result, engine, tmp);
                        } else {
                            node = parser.formatResult(result, engine, tmp);
                        }
                    }

                    // Returning here skips storing the new node and clearing editable for this
                    // expression.
                    if (box.isCancelled()) {
                        return false;
                    }

                    // prepare for rendering
                    expr.setNode(engine.wrapWithLabel(node));
                    expr.setError(null);

                    expr.setEditable(false);

                    nextBox = tmp;
                    itemLimit -= 1;
                } catch (RuntimeException e) {
                    Log.e("MathLoader", e.getMessage(), e);
                    ErrorInfo info = new ErrorInfo(items + "\nidx=" + idx, e);
                    expr.setPrevBox(nextBox);
                    expr.setNextBox(nextBox);
                    expr.setNode(null);
                    expr.setError(info);
                    expr.setEditable(false);
                }
            } else {
                expr.setPrevBox(nextBox);
                expr.setNextBox(nextBox);
                expr.setNode(null);
                expr.setError(null);
                expr.setEditable(false);
                itemLimit -= 1;
            }

            if (box.isCancelled()) {
                return false;
            }

            // With five items, a limit of 2 and two good lines from index 0, this returns after
            // idx 1 with 2 < 5, which is true.
            if (itemLimit <= 0) {
                return idx + 1 < count;
            }
        }

        return false;
    }

    @Override
    public SolutionContext renderOne(final Expression expr, final SolutionContext prevBox) {
        SolutionContext nextBox = prevBox;
        String text = expr.getText();
        // The copy is made even for blank text, so every call returns a new context that the next
        // expression's prev context will point to.
        nextBox = nextBox.copy();
        if (text != null && text.trim().length() > 0) {
            try {
                ExpressionParser list = new ExpressionParser(nextBox, context);
                Node result = parser.parseSafe(text, list);

                expr.setPrevBox(prevBox);
                expr.setNextBox(nextBox);
                expr.initNode(result);
                expr.setChildren(list.getNodes());
                result = parser.wrapResult(result, list.getLocation());
                expr.setNode(list.wrapWithLabel(result));
                expr.setError(null);
                expr.setVisible(false);
                expr.setEditable(true);
                return nextBox;
            } catch (RuntimeException e) {
                Log.e("MathLoader", e.getMessage(), e);
                ErrorInfo info = new ErrorInfo(text, e);
                // A failed parse still returns the copy the parser was given, with children and
                // node emptied and editable cleared, while success and blank text leave editable
                // true.
                expr.setPrevBox(prevBox);
                expr.setNextBox(nextBox);
                expr.setChildren(null);
                expr.setNode(null);
                expr.setError(info);
                expr.setVisible(false);
                expr.setEditable(false);
                return nextBox;
            }
        } else {
            expr.setPrevBox(prevBox);
            expr.setNextBox(nextBox);
            expr.setChildren(null);
            expr.setNode(null);
            expr.setError(null);
            expr.setVisible(false);
            expr.setEditable(true);
            return nextBox;
        }
    }

}
