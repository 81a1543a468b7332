/*
 * Base for functions that take a matrix and yield a number. It handles the argument and hands the
 * matrix to four subclass hooks. simplify simplifies the argument and calls simplifyOperand;
 * evaluateNumeric evaluates it to a Matrix2 for computeValue; derivative converts it with toMatrix
 * for deriveMatrix; substitute rebuilds the node through withOperand. Limit evaluation is not
 * supported.
 */
package algebra;

import app.expr2.NamedFunction;
import calc.expr.Expr;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * Matrix2 function skeleton
 */
public abstract class MatrixFunction
        extends NamedFunction
        implements expr.Expression {
    public MatrixFunction(String name, Expression argument) {
        super(name, argument);
    }

    public MatrixFunction(String name, Expression argument, Options info) {
        super(name, argument, info);
    }

    /**
     * Matrix2 functions give a number, so the node reports Number even though its argument is a
     * matrix.
     */
    @Override
    public Node.ArgumentType type() {
        return Node.ArgumentType.Number;
    }

    @Override
    public boolean equals(Object another) {
        // Two functions are equal when their names match and their arguments are shallow-equal;
        // the subclass itself is not compared.
        if (another instanceof MatrixFunction) {
            return sameAs((MatrixFunction) another);
        }
        return false;
    }

    protected boolean sameAs(MatrixFunction another) {
        return name.equals(another.name) && ((Expression) argument).equalsShallow(another.argument);
    }

    @Override
    public boolean equalsShallow(Node another) {
        if (another instanceof MatrixFunction) {
            return sameAs((MatrixFunction) another);
        }
        return false;
    }

    @Override
    public expr.Expression substitute(Variable var, Node value)
            throws EvalException {
        Expression s = ((Expression) argument).substitute(var, value);
        // Identity comparison: when substitution returns the same argument object, this node is
        // kept instead of being rebuilt.
        if (s == argument) {
            return this;
        }
        return withOperand(s);
    }

    /**
     * Constructs new expression with operand replaced.
     */
    protected abstract expr.Expression withOperand(Expression newArgument);

    @Override
    public expr.Expression simplify() throws EvalException {
        // A missing argument fails with a message-less EvalException, here and in evaluateNumeric.
        if (argument == null) {
            throw new EvalException();
        }
        Expression simple = ((Expression) argument).simplify();
        return simplifyOperand(simple);
    }

    /**
     * Calculates matrix result for simplified argument.
     */
    protected abstract expr.Expression simplifyOperand(Expression matrix)
            throws EvalException;

    @Override
    public Expr evaluateNumeric(EvalContext c) throws EvalException {
        if (argument == null) {
            throw new EvalException();
        }
        Matrix2 matrix = ((Expression) argument).evaluateNumeric(c);
        return computeValue(matrix, c);
    }

    /**
     * Calculates expression value for given matrix.
     */
    protected abstract Expr computeValue(Matrix2 matrix, EvalContext c)
            throws EvalException;

    @Override
    public LimitValue evaluateWith(LimitPoint p) throws EvalException {
        // Limits of matrix functions always fail with "Not supported".
        throw new EvalException("Not supported");
    }

    @Override
    public expr.Expression derivative(Variable v)
            throws EvalException {
        // toMatrix keeps entries symbolic so they can be differentiated. An argument with no
        // matrix form makes differentiation fail, such as a MatrixVariable, whose toMatrix always
        // throws.
        return deriveMatrix(((Expression) argument).toMatrix(), v);
    }

    protected abstract expr.Expression deriveMatrix(Matrix2 matrix, Variable v)
            throws EvalException;
}
