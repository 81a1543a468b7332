/*
 * Defines the abstract contract for numeric values in expression trees: sign, exactness, value
 * equality, and arithmetic that subclasses implement, with coerceTo bringing two operands to a
 * common type. It also answers the expression-tree interfaces as a constant. Computing,
 * simplifying, numeric evaluation and substitution return the value itself, the derivative is
 * zero, and limit evaluation wraps the value in a LimitValue.
 */
package calc.expr;

import algebra.Matrix2;
import algebra.ScalarMatrix;
import config.Visitable;
import eval.EvalContext;
import eval.Node;
import eval.Reference;
import eval.Variable;
import expr.Expression;
import limits.LimitPoint;
import limits.LimitValue;

/**
 * The definition of a number.
 */
public abstract class Expr implements Expression, Reference, Visitable {

    public abstract int signum();

    public abstract boolean isSameValue(Expr b);

    public abstract boolean isApproximate();

    public abstract Expr multiply(Expr multiplicand);

    public abstract Expr negate();

    public abstract Expr pow(Expr exponent);

    public abstract Expr divide(Expr divisor1);

    public abstract Expr coerceTo(Expr a);

    public abstract Expr add(Expr augend);

    public abstract Expr subtract(Expr augend);

    @Override
    public LimitValue evaluateWith(LimitPoint lp) {
        return new LimitValue(this);
    }

    @Override
    public int precedence() {
        // Fixed at 200 for numbers in general; MixedFraction lowers it when it prints a whole
        // part.
        return 200;
    }

    @Override
    public boolean equalsShallow(Node node) {
        if (node instanceof Expr) {
            Expr other = (Expr) node;
            return isSameValue(other);
        }
        return false;
    }

    @Override
    public Matrix2 getTarget() {
        // A number used where a matrix is expected is wrapped as a ScalarMatrix.
        return new ScalarMatrix(this);
    }

    @Override
    public Expr compute() {
        return this;
    }

    @Override
    public Expr substitute(Variable v, Node value) {
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by value through equalsValue, so each subclass must keep hashCode consistent
        // with its own equalsValue, as BigIntValue and DoubleValue do.
        if (obj instanceof Expr) {
            return equalsValue((Expr) obj);
        }
        return false;
    }

    @Override
    public Expr derivative(Variable v) {
        return BigIntValue.ZERO;
    }

    @Override
    public String toString() {
        return format(false);
    }

    @Override
    public Node.ArgumentType type() {
        return Node.ArgumentType.Number;
    }

    @Override
    public boolean equalsExactly(Node pattern) {
        if (pattern instanceof Expr) {
            return equalsValue((Expr) pattern);
        }
        return false;
    }

    @Override
    public Expr evaluateNumeric(EvalContext context) {
        return this;
    }

    @Override
    public Expr simplify() {
        return this;
    }

    public abstract boolean equalsValue(Expr obj);
}
