/*
 * Abstract base for real numbers that bridges the generic Expr operations to typed overloads. When
 * the operand is also a RealValue, the cast selects the abstract RealValue overload that each
 * number type implements. Otherwise the call is handed to the other operand or to coercion.
 * compareTo3 underlies isSameValue, compareValue and compareTo2.
 */
package calc.expr;

import eval.EvalException;

public abstract class RealValue extends Expr implements Comparable, app.terms.Comparable
{
    @Override
    public boolean isSameValue(Expr expr)
    {
        if (expr instanceof RealValue)
        {
            return this.compareTo3((RealValue)expr) == 0;
        }
        // A non-real operand decides the question itself, with the two values swapped.
        return expr.isSameValue(this);
    }

    @Override
    public Expr multiply(Expr expr)
    {
        if (expr instanceof RealValue)
        {
            // Without the cast, overload resolution would pick multiply(Expr) again and recurse
            // without end; the same holds for add, subtract and divide.
            return this.multiply((RealValue)expr);
        }
        return expr.multiply(this);
    }

    @Override
    public Expr subtract(Expr expr)
    {
        if (expr instanceof RealValue)
        {
            return this.subtract((RealValue)expr);
        }
        Expr coerced = expr.coerceTo(this);
        return coerced.subtract(expr);
    }

    @Override
    public Expr coerceTo(Expr expr)
    {
        if (expr instanceof RealValue)
        {
            RealValue realValue = (RealValue)expr;
            return this.coerce(realValue);
        }
        return expr;
    }

    public int compareValue(RealValue expr) throws EvalException
    {
        return this.compareTo3(expr);
    }

    @Override
    public Expr add(Expr expr)
    {
        if (expr instanceof RealValue)
        {
            RealValue realValue = (RealValue)expr;
            return this.add(realValue);
        }
        return expr.add(this);
    }

    @Override
    public Expr divide(Expr expr)
    {
        if (expr instanceof RealValue)
        {
            RealValue realValue = (RealValue)expr;
            return this.divide(realValue);
        }
        Expr coerced = expr.coerceTo(this);
        return coerced.divide(expr);
    }

    @Override
    public int compareTo2(app.terms.Comparable other) throws EvalException
    {
        if (other instanceof RealValue)
        {
            return this.compareValue((RealValue)other);
        }
        // Comparison with a non-real is delegated and its sign flipped, so the result still orders
        // this value against other.
        return -other.compareTo2(this);
    }

    public abstract RealValue add(RealValue expr);

    public abstract int compareTo3(RealValue realValue);

    public abstract RealValue divide(RealValue realValue);

    public abstract RealValue multiply(RealValue realValue);

    public abstract RealValue negate2();

    public abstract RealValue reduce();

    public abstract RealValue subtract(RealValue realValue);

    public abstract RealValue coerce(RealValue realValue);
}
