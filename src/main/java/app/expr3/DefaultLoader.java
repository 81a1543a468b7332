/*
 * Computes a list of Expression entries in two passes over a chain of SolutionContext boxes: each
 * entry records the box it read from (prev) and the box it produced (next). renderAll parses every
 * entry after the longest reusable leading run and gives each a display node. renderBatch then
 * evaluates entries from the first editable one. It formats results and stops after a given number
 * of completed entries so the caller can publish progress. Each entry works on a copy of the
 * previous box, the root's cancel flag is checked after every entry, and newBox supplies the root
 * both passes start from.
 */
package app.expr3;

import android.content.Context;
import android.util.Log;

import app.context.SolutionContext;
import app.engine.FormatSettings;
import app.settings.AppFlags;
import app.settings.DebugLog;
import app.settings.ErrorInfo;
import app.settings.LicenseState;
import app.text.LabelSpec;
import app.text.Renderer;
import config.ExpressionParser;
import eval.EvalContext;
import eval.Node;
import plot.ExpressionEngine;
import us.evveno.android.lib.LibraryManager;

import java.util.List;

public class DefaultLoader extends RenderStrategy {
    private final FormatSettings backend;
    private final ExpressionEngine parser;
    /**
     * Only created when the format settings report visible; otherwise null, and newBox then
     * returns a plain context.
     */
    private final LibraryManager drawer;

    public DefaultLoader(FormatSettings backend, Context context) {
        this.backend = backend;
        this.parser = new ExpressionEngine(backend);
        if (backend.isVisible()) {
            drawer = LibraryManager.getInstance(context);
        } else {
            this.drawer = null;
        }
    }

    /**
     * Returns true when it stopped early with entries still left, and false when it reached the
     * end or the root was cancelled. Blank and successful entries reduce limit; failed ones do
     * not. Example: with limit 1 and four editable entries, entry 0 succeeds and limit drops to 0.
     * Since 0 < 3 it returns true. On the next call the skip loop passes entry 0, which is no
     * longer editable, and resumes at entry 1.
     */
    private boolean computeItems(List items, SolutionContext root, int limit) {
        int startIdx = -1;
        SolutionContext box = root;
        int calcIdx = 0;
        int count = items.size();
        // skip leading entries whose contexts still chain together
        for (int i = 0; i < count; i++) {
            Expression param = (Expression) items.get(i);
            if (param.isEditable()) {
                break;
            }
            if (i > 0 && box != param.getPrevBox()) {
                break;
            }
            box = param.getNextBox();

            calcIdx++;
        }
        // Whether the start is root or the next box of the last reused entry, it is tied to this
        // run's root before any entry reads from it.
        box.inherit(root);
        DebugLog.debug("MathLoader", "compute first=" + calcIdx);

        for (int j = calcIdx; j < count; j++) {
            Expression entry = (Expression) items.get(j);
            String text = entry.getText();

            // Blank text passes the box through unchanged (prev and next are the same box) and
            // counts against limit like a success.
            if (text == null || text.trim().length() <= 0) {
                entry.setPrevBox(box);
                entry.setNextBox(box);
                entry.setNode(null);
                entry.setError(null);
                entry.setEditable(false);
                limit--;
            } else {
                Object parsed = null;
                Node Okay = null;
                try {
                    // Parsing into a copy means that on failure box is not reassigned, so the next
                    // entry continues from the last good context.
                    SolutionContext newBox = box.copy();

                    ExpressionParser context = new ExpressionParser(newBox, backend);
                    parsed = parser.parseSafe(text, context);

                    entry.setPrevBox(box);
                    entry.setNextBox(newBox);
                    entry.initNode((Node) parsed);
                    entry.setChildren(context.getNodes());
                    // Simplify formats every result. Otherwise a pinned entry first replays the
                    // raw text of each entry since the previous pinned one into its box (startIdx
                    // starts at -1, so the first pinned entry replays from entry 0). Other entries
                    // only have their parsed node wrapped with its location.
                    if (backend.isSimplify()) {
                        Okay = parser.formatResult((Node) parsed, context, newBox);
                    } else if (entry.isPinned()) {
                        // replay the entries since the last pinned one into the new context
                        for (int x = startIdx + 1; x < j; x++) {
                            String s = ((Expression) items.get(x)).getText();
                            parser.evaluate(s, newBox);
                        }
                        Okay = parser.formatResult((Node) parsed, context, newBox);
                        startIdx = j;
                    } else {
                        Okay = parser.wrapResult((Node) parsed, context.getLocation());
                    }

                    // If the root was cancelled during this entry, it stays editable and box does
                    // not advance, so a later run starts again from it.
                    if (!root.isCancelled()) {
                        entry.setNode(context.wrapWithLabel(Okay));
                        entry.setError(null);
                        entry.setEditable(false);
                        limit--;
                        box = newBox;
                    }
                } catch (RuntimeException ex) {
                    Log.e("MathLoader", ex.getMessage(), ex);
                    ErrorInfo error = new ErrorInfo(items + "\nidx=" + j, ex);
                    entry.setPrevBox(box);
                    entry.setNextBox(box);
                    entry.setNode(null);
                    entry.setError(error);
                    entry.setEditable(false);
                }
            }

            if (root.isCancelled()) {
                return false;
            }
            // Returning true only while entries remain avoids an extra empty round after the last
            // one.
            if (limit <= 0 && j < count - 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean renderBatch(List items, SolutionContext root, int limit) {
        return computeItems(items, root, limit);
    }

    @Override
    public SolutionContext newBox() {
        // Uses a context built from the library manager's table only when scaleLimit of the
        // version code plus 2 equals twice that value and a manager exists; waitForTable runs on
        // the calling thread.
        int version = AppFlags.versionCode + 2;
        if (LicenseState.scaleLimit(version) == 2 * version) {
            if (drawer != null) {
                EvalContext vars = drawer.waitForTable();
                return new SolutionContext(vars);
            }
        }
        return new SolutionContext();
    }

    @Override
    public Renderer createRenderer() {
        return new LabelSpec(backend);
    }

    @Override
    public FormatSettings getContext() {
        return backend;
    }

    @Override
    public SolutionContext renderOne(Expression entry, SolutionContext box) {
        String text = entry.getText();
        SolutionContext newBox = box.copy();
        if (text == null || text.trim().length() <= 0) {
            entry.setPrevBox(box);
            entry.setNextBox(newBox);
            entry.setChildren(null);
            entry.setNode(null);
            entry.setError(null);
            entry.setVisible(false);
            entry.setPinned(false);
            entry.setEditable(true);
            return newBox;
        }
        try {
            ExpressionParser context = new ExpressionParser(newBox, backend);
            Object parsed = parser.parseSafe(text, context);

            entry.setPrevBox(box);
            entry.setNextBox(newBox);
            entry.initNode((Node) parsed);
            entry.setChildren(context.getNodes());
            entry.setNode(context.wrapWithLabel(parser.wrapResult((Node) parsed, context.getLocation())));
            entry.setError(null);
            entry.setVisible(false);
            entry.setPinned(context.isFunctionDefined());
            entry.setEditable(true);
        } catch (RuntimeException ex) {
            Log.e("MathLoader", ex.getMessage(), ex);
            ErrorInfo error = new ErrorInfo(text, ex);
            entry.setPrevBox(box);
            entry.setNextBox(newBox);
            entry.setChildren(null);
            entry.setNode(null);
            entry.setError(error);
            entry.setVisible(false);
            entry.setPinned(false);
            entry.setEditable(false);
        }
        return newBox;
    }

    @Override
    public boolean renderAll(List items, SolutionContext root) {
        SolutionContext box = root;
        int calcIdx = 0;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Expression param = (Expression) items.get(i);
            if (param.isVisible()) {
                break;
            }
            if (i > 0 && box != param.getPrevBox()) {
                break;
            }
            box = param.getNextBox();

            calcIdx++;
        }
        box.inherit(root);
        DebugLog.debug("MathLoader", "parse first=" + calcIdx);

        for (int j = calcIdx; j < count; j++) {
            Expression entry = (Expression) items.get(j);
            box = renderOne(entry, box);
            if (root.isCancelled()) {
                return false;
            }
        }
        return true;
    }
}
