/*
 * Represents one drawable 2D branch: a required expression, an optional slope and optional x
 * bounds. The getters expose those four fixed fields. Callers set the public branches, line style
 * and shade fields later. Bounds arrive as BigDecimal and are stored wrapped as Decimal values.
 */
package app.engine;

import java.math.BigDecimal;
import java.util.List;

import calc.expr.Decimal;
import calc.expr.RealValue;
import expr.Expression;

public class GraphBranch {
    public List branches;
    public LineStyle lineStyle;
    public Direction shadeType;
    private final Expression expr;
    private final Expression slope;
    private final RealValue startX;
    private final RealValue endX;

    /**
     * Unbounded branch: both x bounds end up null. The casts select the BigDecimal constructor for
     * the two null arguments.
     */
    public GraphBranch(Expression expr, Expression slope) {
        this(expr, slope, (BigDecimal)null, (BigDecimal)null);
    }

    public RealValue getEndX() {
        return endX;
    }

    public Expression getExpr() {
        return expr;
    }

    public Expression getSlope() {
        return slope;
    }

    public RealValue getStartX() {
        return startX;
    }

    public String toString() {
        Expression expr = this.expr;
        Expression slope = this.slope;
        RealValue startX = this.startX;
        RealValue endX = this.endX;
        return "GraphBranch [expr=" + expr + ", slope=" + slope + ", startX=" + startX + ", endX=" + endX + "]";
    }

    /**
     * A null expression fails at once with a NullPointerException, while slope may be null. Each
     * bound is wrapped in a Decimal only when given, so a missing bound stays null rather than
     * becoming zero.
     */
    public GraphBranch(Expression expr, Expression slope, BigDecimal startXValue, BigDecimal endXValue) {
        if (expr == null) {
            throw new NullPointerException("Expr is null");
        }
        this.expr = expr;
        this.slope = slope;
        if (startXValue != null) {
            this.startX = new Decimal(startXValue);
        } else {
            this.startX = null;
        }
        if (endXValue != null) {
            this.endX = new Decimal(endXValue);
        } else {
            this.endX = null;
        }
    }
}
