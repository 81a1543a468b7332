/*
 * A matrix variable bound at construction to an expression. resolve returns that expression, and
 * toMatrix, evaluateNumeric, substitute and simplify delegate to it. With a null binding, toMatrix
 * and evaluateNumeric throw EvalException("No value") while substitute and simplify return the
 * variable itself. asLinkedVariable turns the binding into a Grouping with the same name and
 * index.
 */
package algebra;

import config.VariableInfo;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import expr.Grouping;
import expr.NamedFunction;

/**
 * Matrix2 variable bound to a fixed value.
 */
public class FixedMatrixVariable extends MatrixVariable {
    /**
     * Associated expression.
     */
    protected Expression value;

    /**
     * Constructor.
     */
    public FixedMatrixVariable(String name, Node index, Expression value) {
        super(name, index);
        this.value = value;
    }

    /**
     * Constructor.
     */
    public FixedMatrixVariable(String name, Node index, Expression value, VariableInfo info) {
        super(name, index, info);
        this.value = value;
    }

    @Override
    public Node resolve(EvalContext c) {
        // The context is ignored; the bound expression is returned even when it is null.
        return value;
    }

    @Override
    public MatrixVariable asSubscripted() {
        // The variable already carries its value, so it is its own subscripted form.
        return this;
    }

    @Override
    public NamedFunction asLinkedVariable() {
        // The bound value is converted with MatrixUtils.toExpression before it is placed in the
        // Grouping.
        return new Grouping(name, index, MatrixUtils.toExpression(value));
    }

    @Override
    public Kind getKind() {
        return Kind.Fixed;
    }

    @Override
    public Matrix2 toMatrix() throws EvalException {
        // The field is read once into a local, and that copy is both checked and used.
        final Expression t = value;
        if (t == null) {
            throw new EvalException("No value");
        }
        return t.toMatrix();
    }

    @Override
    public Expression substitute(Variable var, Node value) throws EvalException {
        final Expression t = this.value;
        if (t != null) {
            // Substitution goes into the bound expression, so the result no longer contains this
            // variable, even when var names a different variable.
            return t.substitute(var, value);
        }
        return this;
    }

    @Override
    public Expression simplify() throws EvalException {
        final Expression t = value;
        if (t != null) {
            // Likewise, simplification replaces the variable with its simplified bound value.
            return t.simplify();
        }
        return this;
    }

    @Override
    public Matrix2 evaluateNumeric(EvalContext c) throws EvalException {
        final Expression t = value;
        if (t == null) {
            throw new EvalException("No value");
        }
        return t.evaluateNumeric(c);
    }

    @Override
    public int precedence() {
        return 200;
    }
}
