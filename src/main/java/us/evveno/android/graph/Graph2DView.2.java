package us.evveno.android.graph;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.VelocityTracker;
import android.widget.OverScroller;

import app.engine.Graph2DOptions;
import app.engine.Graph2DTask;
import app.engine.GraphBranch;
import engine.GraphOptions;
import app.engine.GraphRange;
import app.engine.PageCache;
import engine.Variable;

import calc.expr.BigIntValue;
import eval.Assignment;
import eval.EvalException;
import eval.ExpressingVariable;
import eval.Node;
import expr.Expression;
import expr.Subtraction;
import plot.ExpressionEngine;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

public class Graph2DView extends AbstractGraphView {
    /**
     * Precision 0 means unlimited, and UNNECESSARY makes any inexact result throw. halfStep
     * divides only by 2 and 2.5, which always leave a finite decimal, so these divisions never
     * throw.
     */
    private static final MathContext exactMathContext = new MathContext(0, RoundingMode.UNNECESSARY);
    /**
     * Must stay sorted ascending because nearestNiceStep looks values up with Arrays.binarySearch.
     */
    private static final int[] niceSteps = new int[] {
        1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360
    };

    private final GraphSettings graphSettings = new GraphSettings();
    private final Drawable addIcon;
    private final String[] axisLabels;
    private final ExpressionEngine mathRenderer;
    private final OverScroller scroller;
    private Paint linePaint;
    private Paint fillPaint;
    private Paint annotationPaint;
    private VelocityTracker velocityTracker;

    private boolean axesVisible;
    private boolean axesDirty;
    private boolean autoScale2;
    private boolean animating;
    private int gridIndex;

    // Converts the item's graph from its current form into the target form.
    private boolean tryConvert(LegendLayer.LegendItem item, Variable target) {
        ExpressingVariable var;
        Node node;
        Graph2DTask icon = item.icon;
        // Returns false when the series type is not recognized or is already the target form.
        // Otherwise true means the item was rewritten, apart from the OTHER cases below.
        // EvalException and RuntimeException are logged and turn into false.
        Variable coordType = parseCoordinateType(item.series.getType());
        if (coordType == null || coordType == target) {
            return false;
        }
        try {
            // Computed up front because leaving a recognized form for OTHER counts as success only
            // when the input is null or zero length.
            boolean isEmpty = icon.input == null || icon.input.length() == 0;
            switch (coordType) {
                case R_fA: {
                    switch (target) {
                        case X_fT: {
                            convertForm(item, icon, "r", "\u03B8", "x", "t", false);
                            return true;
                        }
                        case Y_fX: {
                            convertForm(item, icon, "r", "\u03B8", "y", "x", false);
                            return true;
                        }
                        case X_fY: {
                            convertForm(item, icon, "r", "\u03B8", "x", "y", false);
                            return true;
                        }
                        case OTHER:
                            break;
                        case Y_DfX: {
                            boolean rectsub;
                            // Rewrites the function as var0 minus func, and with no free vars as
                            // an Assignment of that to zero; rectsub tells convertForm the
                            // function was already substituted. icon.func is changed before
                            // convertForm runs, so if convertForm throws, the rewritten function
                            // stays on the icon.
                            if ((icon.func instanceof Expression) && icon.var0 != null && !icon.derived) {
                                icon.func = new Subtraction(icon.var0, (Expression) icon.func).simplify();
                                if (icon.vars == null || icon.vars.size() == 0) {
                                    icon.func = new Assignment((Expression) icon.func, BigIntValue.ZERO);
                                }
                                rectsub = true;
                            } else {
                                rectsub = false;
                            }
                            convertForm(item, icon, "r", "\u03B8", "y", "x", rectsub);
                            return true;
                        }
                        default:
                            return false;
                    }
                    // Reached only through target OTHER.
                    return isEmpty;
                }

                // t -> r,x,y
                case X_fT: {
                    switch (target) {
                        case R_fA: {
                            convertForm(item, icon, "x", "t", "r", "\u03B8", false);
                            return true;
                        }
                        case Y_fX: {
                            convertForm(item, icon, "x", "t", "y", "x", false);
                            return true;
                        }
                        case X_fY: {
                            convertForm(item, icon, "x", "t", "x", "y", false);
                            return true;
                        }
                        case OTHER:
                            break;
                        case Y_DfX: {
                            boolean rectsub;
                            if ((icon.func instanceof Expression) && icon.var0 != null && !icon.derived) {
                                icon.func = new Subtraction(icon.var0, (Expression) icon.func).simplify();
                                if (icon.vars == null || icon.vars.size() == 0) {
                                    icon.func = new Assignment((Expression) icon.func, BigIntValue.ZERO);
                                }
                                rectsub = true;
                            } else {
                                rectsub = false;
                            }
                            convertForm(item, icon, "x", "t", "y", "x", rectsub);
                            return true;
                        }
                        default:
                            return false;
                    }
                    return isEmpty;
                }

                // y(x) -> r,x,t
                case Y_fX: {
                    switch (target) {
                        case R_fA: {
                            convertForm(item, icon, "y", "x", "r", "\u03B8", false);
                            return true;
                        }
                        case X_fT: {
                            convertForm(item, icon, "y", "x", "x", "t", false);
                            return true;
                        }
                        case X_fY: {
                            convertForm(item, icon, "y", "x", "x", "y", false);
                            return true;
                        }
                        case OTHER:
                            break;
                        case Y_DfX: {
                            // Unlike the polar and parametric cases, this leaves icon untouched
                            // and replaces item.series with the formatted expression. It returns
                            // true even when the guard fails and nothing changes.
                            if ((icon.func instanceof Expression) && icon.var0 != null && !icon.derived) {
                                Expression deriv = new Subtraction(icon.var0, (Expression) icon.func).simplify();
                                node = deriv;
                                if (icon.vars == null || icon.vars.size() == 0) {
                                    node = new Assignment(deriv, BigIntValue.ZERO);
                                }
                                item.series = new ExpressionItem(node.format(true), item.depth, item.series);
                            }
                            return true;
                        }
                        default:
                            return false;
                    }
                    return isEmpty;
                }

                // x(y) -> r,x,t
                case X_fY: {
                    switch (target) {
                        case R_fA: {
                            convertForm(item, icon, "x", "y", "r", "\u03B8", false);
                            return true;
                        }
                        case X_fT: {
                            convertForm(item, icon, "x", "y", "x", "t", false);
                            return true;
                        }
                        case Y_fX: {
                            convertForm(item, icon, "x", "y", "y", "x", false);
                            return true;
                        }
                        case OTHER:
                            break;
                        case Y_DfX: {
                            if ((icon.func instanceof Expression) && icon.var0 != null && !icon.derived) {
                                Expression deriv = new Subtraction(icon.var0, (Expression) icon.func).simplify();
                                node = deriv;
                                if (icon.vars == null || icon.vars.size() == 0) {
                                    node = new Assignment(deriv, BigIntValue.ZERO);
                                }
                                item.series = new ExpressionItem(node.format(true), item.depth, item.series);
                            }
                            return true;
                        }
                        default:
                            return false;
                    }
                    return isEmpty;
                }

                case OTHER:
                    return isEmpty;

                // y'(x) -> r,t,x
                case Y_DfX: {
                    // A derived y' graph converts from the slope of its only branch, so anything
                    // other than exactly one branch is refused. This path reads var0 and var1
                    // without null checks.
                    if (icon.derived) {
                        if (icon.branches == null || icon.branches.size() != 1) {
                            return false;
                        }
                        // convertForm receives the graph's own variable names, x before y.
                        String y = icon.var1.getName();
                        String x = icon.var0.getName();
                        switch (target) {
                            case R_fA: {
                                icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                                convertForm(item, icon, x, y, "r", "\u03B8", true);
                                return true;
                            }
                            case X_fT: {
                                icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                                convertForm(item, icon, x, y, "x", "t", true);
                                return true;
                            }
                            case Y_fX: {
                                icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                                convertForm(item, icon, x, y, "y", "x", true);
                                return true;
                            }
                            case X_fY: {
                                icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                                convertForm(item, icon, x, y, "x", "y", true);
                                return true;
                            }
                            case OTHER:
                                break;
                            default:
                                return false;
                        }
                        return isEmpty;
                    }
                    var = icon.var1;
                    // Without both variables there is nothing to convert, and the item is reported
                    // as handled but left unchanged.
                    if (var != null && icon.var0 != null) {
                        String y = var.getName();
                        String x = icon.var0.getName();
                        switch (target) {
                            case X_fT: {
                                List<GraphBranch> list;
                                boolean converted;
                                // The slope replaces the function only for an Assignment with a
                                // single branch. Otherwise convertForm gets the function as it is,
                                // with converted set to false.
                                if ((icon.func instanceof Assignment) && (list=icon.branches) != null && list.size() == 1) {
                                    converted = true;
                                    icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                                } else {
                                    converted = false;
                                }
                                convertForm(item, icon, x, y, "x", "t", converted);
                                return true;
                            }
                            case R_fA: {
                                List<GraphBranch> list;
                                boolean converted;
                                if ((icon.func instanceof Assignment) && (list=icon.branches) != null && list.size() == 1) {
                                    converted = true;
                                    icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                                } else {
                                    converted = false;
                                }
                                convertForm(item, icon, x, y, "r", "\u03B8", converted);
                                return true;
                            }
                            case Y_fX: {
                                List<GraphBranch> list;
                                boolean converted;
                                if ((icon.func instanceof Assignment) && (list=icon.branches) != null && list.size() == 1) {
                                    converted = true;
                                    icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                                } else {
                                    converted = false;
                                }
                                convertForm(item, icon, x, y, "y", "x", converted);
                                return true;
                            }
                            case X_fY: {
                                List<GraphBranch> list;
                                boolean converted;
                                if ((icon.func instanceof Assignment) && (list=icon.branches) != null && list.size() == 1) {
                                    converted = true;
                                    icon.func = ((GraphBranch) icon.branches.get(0)).getSlope().simplify();
                                } else {
                                    converted = false;
                                }
                                convertForm(item, icon, x, y, "x", "y", converted);
                                return true;
                            }
                            case OTHER:
                                return isEmpty;
                            default:
                                return false;
                        }
                    }
                    return true;
                }
            }
        } catch (EvalException ex) {
            Log.w("Graph2DView", ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            Log.w("Graph2DView", ex.getMessage(), ex);
        }
        return false;
    }

    private int nearestNiceStep(int index) {
        // binarySearch returns the index on an exact match and a negative insertion code
        // otherwise. Only an exact match past the first entry gives a result, the entry just below
        // it: 90 gives 45, 360 gives 180. Values such as 7 or 1 give 0.
        index = Arrays.binarySearch(niceSteps, index);
        if (index <= 0) {
            return 0;
        }
        return niceSteps[index - 1];
    }

    private BigDecimal halfStep(BigDecimal step, ScaleMode scaleMode) {
        if (scaleMode.isFixed()) {
            return null;
        } else if (scaleMode.isDegrees() || scaleMode.isRadians()) {
            // intValue drops the fraction, so 90.5 is looked up as 90. A 0 from the lookup falls
            // through to null.
            int value = nearestNiceStep(step.intValue());
            if (value > 0) {
                return BigDecimal.valueOf(value);
            }
        } else {
            // Reduces the unscaled digits to the leading one: 0.05 (unscaled 5, scale 2) gives 5,
            // 20 gives 2, 150 gives 1. A negative unscaled value skips the loop and matches no
            // case, giving null.
            int tDiff = step.unscaledValue().intValue();
            while (tDiff >= 10) {
                tDiff /= 10;
            }
            switch (tDiff) {
                case 1:
                case 2:
                    // A leading 1 or 2 halves the step, e.g. 0.2 to 0.1 and 10 to 5. The exception
                    // is a logarithmic scale with a scale-0 step starting with 2, like 20, which
                    // gets no half step.
                    if (tDiff != 2 || !scaleMode.isLogarithmic() || step.scale() != 0) {
                        return step.divide(BigDecimal.valueOf(2), exactMathContext);
                    }
                    break;
                // A leading 5 divides by 2.5, e.g. 0.5 to 0.2 and 50 to 20. Leading digits 3, 4
                // and 6 to 9 give null.
                case 5:
                    return step.divide(BigDecimal.valueOf(2.5), exactMathContext);
            }
        }
        return null;
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // EXACTLY takes the parent's size, AT_MOST caps the padded minimum at it, and UNSPECIFIED
        // returns the padded minimum.
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }
        int width = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(width, size);
        }
        return width;
    }

    private Graph2DLoader createLoader(Graph2DTask icon, LegendLayer.LegendItem item, long[] tTrapGrid) {
        String tStart;
        String tEnd;
        GraphRange tTrapRange = icon.range;
        // A task without a range passes null start and end to the options.
        if (tTrapRange == null) {
            tStart = null;
        } else {
            tStart = tTrapRange.start;
        }
        if (tTrapRange == null) {
            tEnd = null;
        } else {
            tEnd = tTrapRange.end;
        }
        String var = formatValueLabel(item);

        Graph2DOptions tOpt = new Graph2DOptions(tStart, tEnd, var, GraphOptions.OutputFormat.NONE);
        Graph2DTask.Form2D form = item.icon.type;
        // Parametric x(t) graphs print no tails and all other forms print 4; parametric and polar
        // forms are marked shifted. The form is read from item.icon, not from the icon argument.
        tOpt.printTails = ((form == Graph2DTask.Form2D.X_fT) ? 0 : 4);
        tOpt.printSpecials = true;
        tOpt.shifted = ((form == Graph2DTask.Form2D.X_fT) || (form == Graph2DTask.Form2D.R_fA));
        // The page cache is sized from the tick count computed for this task and grid.
        PageCache cache = new PageCache(computeTickCount(icon, tTrapGrid));
        return new Graph2DLoader(cache, icon, tOpt, new GraphListener(item));
    }

    /**
     * Package-level read access to private view state.
     */
    static boolean isAutoScale2(Graph2DView view) {
        return view.autoScale2;
    }

    static boolean isAxesDirty(Graph2DView view) {
        return view.axesDirty;
    }

    static int getGridIndex(Graph2DView view) {
        return view.gridIndex;
    }
}
