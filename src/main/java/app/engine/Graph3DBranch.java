/*
 * Describes one branch of a 3D surface: its expression, slopes along x and y, an optional disc
 * expression and a downSurface flag. Callers set the line style and shade direction after
 * construction.
 */
package app.engine;

import expr.Expression;

public class Graph3DBranch {
    public Expression expr;
    public Expression slopeX;
    public Expression slopeY;
    public Expression disc;
    public LineStyle lineStyle;
    public Direction shadeType;
    public boolean downSurface;

    /**
     * Leaves disc null and downSurface false. Neither constructor sets lineStyle or shadeType, so
     * both stay null until assigned.
     */
    public Graph3DBranch(Expression expr, Expression slopeX, Expression slopeY) {
        this.expr = expr;
        this.slopeX = slopeX;
        this.slopeY = slopeY;
    }

    public String toString() {
        Expression expr = this.expr;
        Expression slopeX = this.slopeX;
        Expression slopeY = this.slopeY;
        Expression disc = this.disc;
        LineStyle lineStyle = this.lineStyle;
        Direction shadeType = this.shadeType;
        boolean downSurface = this.downSurface;
        return "Graph3DBranch [expr=" + expr + ", slopeX=" + slopeX + ", slopeY=" + slopeY + ", disc=" + disc + ", lineStyle=" + lineStyle + ", shadeType=" + shadeType + ", downSurface=" + downSurface + "]";
    }

    /**
     * Also records disc and the downSurface flag. Like the shorter form, it stores the three
     * expressions as given, with no null checks.
     */
    public Graph3DBranch(Expression expr, Expression slopeX, Expression slopeY, Expression disc, boolean downSurface) {
        this.expr = expr;
        this.slopeX = slopeX;
        this.slopeY = slopeY;
        this.disc = disc;
        this.downSurface = downSurface;
    }
}
