/*
 * Presents an arbitrary Expression as a NamedFunction named after the wrapped expression's text,
 * so it can stand where variable-like nodes are expected. Evaluation, limits, derivatives,
 * precedence and formatting all delegate to the wrapped expression. Hashing and ordering use the
 * name, and the kind reported is Substitute. Substitution and simplification rebuild the inner
 * expression and re-wrap the result only when it is neither a NamedFunction nor an Expr.
 */
package algebra2;

import calc.expr.Expr;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;
import algebra.MatrixUtils;
import expr.Expression;
import expr.NamedFunction;

public class ExprWrapper extends NamedFunction
{
	protected Expression wrapped;
	
	public ExprWrapper(Expression wrapped)
	{
		// The name is captured once here from the wrapped text, and hashCode, compareWith and
		// matchesShallow keep using it.
		super(wrapped.toString(), null);
		this.wrapped = wrapped;
	}
	
	@Override
	public LimitValue evaluateWith(LimitPoint limitPoint) throws EvalException
	{
		return wrapped.evaluateWith(limitPoint);
	}
	
	@Override
	public int precedence()
	{
		return wrapped.precedence();
	}
	
	@Override
	public boolean equalsExactly(Node other)
	{
		if (other instanceof ExprWrapper)
		{
			return wrapped.equalsExactly(((ExprWrapper)other).wrapped);
		}
		return false;
	}
	
	@Override
	public Expression derivative(Variable var) throws EvalException
	{
		return wrapped.derivative(var);
	}
	
	public Expression getWrapped()
	{
		return wrapped;
	}
	
	@Override
	public int compareTo(Object other)
	{
		// An argument that is not a Variable fails the cast with a ClassCastException.
		return compareWith((Variable)other);
	}
	
	@Override
	public int hashCode()
	{
		return name.hashCode();
	}
	
	@Override
	public Variable.Kind getKind()
	{
		return Variable.Kind.Substitute;
	}
	
	@Override
	public int compareWith(Variable other)
	{
		if (other instanceof ExprWrapper)
		{
			ExprWrapper otherSub = (ExprWrapper)other;
			return name.compareTo(otherSub.name);
		}
		else
		{
			// Between a wrapper and another kind of variable, order falls back to the declared
			// order of the Kind constants.
			return getKind().compareTo(other.getKind());
		}
	}
	
	
	
	@Override
	protected boolean matchesShallow(Variable other)
	{
		if (other instanceof ExprWrapper)
		{
			ExprWrapper otherSub = (ExprWrapper)other;
			if (name.equals(otherSub.name))
			{
				if (wrapped.equalsShallow(otherSub.wrapped))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	

	@Override
	public void appendTo(StringBuilder b, int parentPrecedence)
	{
		wrapped.appendTo(b, parentPrecedence);
	}
	
	@Override
	public String format(boolean wrap)
	{
		return wrapped.format(wrap);
	}

	@Override
	public Expression substitute(Variable var, Node substitution) throws EvalException
	{
		if (matchesShallow(var))
		{
			return MatrixUtils.toExpression(substitution);
		}

		Expression r = wrapped.substitute(var, substitution);
		// This is a reference check: when the inner substitution returns the same instance,
		// nothing changed and this wrapper is returned instead of a rebuilt one.
		if (r != wrapped)
		{
			Expression s = r.simplify();
			
			if (!(s instanceof NamedFunction) && !(s instanceof Expr))
			{
				return new ExprWrapper(s);
			}
			else
			{
				return s;
			}
		}
		else
		{
			return this;
		}
	}
	
	@Override
	public Expression simplify() throws EvalException
	{
		Expression s = wrapped.simplify();
		
		if (!(s instanceof NamedFunction) && !(s instanceof Expr))
		{
			return new ExprWrapper(s);
		}
		else
		{
			return s;
		}
	}
	
	@Override
	public Expr evaluateNumeric(EvalContext r) throws EvalException
	{
		return wrapped.evaluateNumeric(r);
	}
}
