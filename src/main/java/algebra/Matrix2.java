package algebra;

import config.Visitable;
import eval.EvalException;
import eval.Node;
import eval.Reference;

/**
 * Source matrix implementation
 */
public abstract class Matrix2 implements Expression, Reference, Iterable, Visitable {
    /**
     * Column counts are asked per row, so rows may differ in length. ElementwiseOperation treats a
     * null element as zero.
     */
    @Override
    public Node.ArgumentType type() {
        return Node.ArgumentType.Matrix;
    }

    /**
     * Retrieves amount of rows in the matrix.
     */
    public abstract int getRowCount();
    /**
     * Retrieves row by index.
     *
     * @param row Row number (0-based).
     */
    public abstract ListResult getRow(int row);
    /**
     * Retrieves amount of elements in the row.
     *
     * @param row Row number (0-based).
     */
    public abstract int getColumnCount(int row);
    /**
     * Retrieves the number of columns: the length of the first row, or 0 for no rows.
     */
    public int getColumns() {
        return getRowCount() == 0 ? 0 : getColumnCount(0);
    }
    /**
     * Retrieves matrix element.
     */
    public abstract expr.Expression getElement(int row, int column);
    /**
     * Retrieves total size of the matrix.
     */
    public abstract int getSize();

    public abstract Matrix2 transpose() throws EvalException;
}
