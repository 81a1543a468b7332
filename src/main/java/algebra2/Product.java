/*
 * Represents a real coefficient multiplied by an ImaginaryPower factor. The constructor moves a
 * negative sign from the coefficient into the factor. Most arithmetic builds a new Product and
 * passes it through normalize(), which rebuilds the value through Sum4. The arithmetic overrides
 * handle real, ImaginaryPower and Product arguments and hand every other type to the Expr
 * superclass. Rendering and simplify() both treat a factor whose numerator is zero as the bare
 * coefficient.
 */
package algebra2;

import calc.expr.BigIntValue;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalException;
import expr.Expression;
import expr.Multiplication2;

public class Product
		extends Expr
{
	/**
	 * Non-negative after every constructor call, because normalizeSign() moves the sign into the
	 * factor.
	 */
	protected RealValue coefficient;
	protected ImaginaryPower factor;
	
	public Product(RealValue coefficient, ImaginaryPower factor)
	{
		this.coefficient = coefficient;
		this.factor = factor;
		
		// Runs before any other use of the fields, so coefficient -2 with factor f is stored as 2
		// with f.negate().
		normalizeSign();
	}

	@Override
	public int signum()
	{
		// The sign may have moved into the factor, so both parts count: coefficient 2 with a
		// factor of signum -1 gives -1.
		return coefficient.signum() * factor.signum();
	}

	@Override
	public Product copy()
	{
		return new Product(coefficient, factor);
	}
	
	@Override
	public Expr negate()
	{
		return new Product(coefficient, factor.negate()).normalize();
	}
	
	@Override
	public Expr normalize()
	{
		return new Sum4(coefficient).multiplyBy(factor.normalize());
	}

	/**
	 * A bare factor, whose coefficient is one, binds at 170. An explicit coefficient puts the
	 * product at the multiplication level, 130.
	 */
	@Override		public int precedence()	{
		if (NumberUtils.isOne(coefficient))		{
			return 170;
		}
		return 130;
	}
	
	/**
	 * Divides only the coefficient by value and keeps the factor unchanged. divideBy() calls it
	 * for real divisors.
	 */
	protected Expr scaleCoefficient(RealValue value)
	{
		return new Product(coefficient.divide(value), factor).normalize();
	}

	@Override		public Expr divideBy(calc.expr.Expr arg)
	{
		if (arg instanceof RealValue)
		{
			return scaleCoefficient((RealValue)arg);
		}
		
		return super.divideBy(arg);
	}

	protected void normalizeSign()
	{
		if (coefficient.signum() < 0)
		{
			coefficient = coefficient.negate2();
			factor = factor.negate();
		}
	}

	public RealValue getCoefficient()
	{
		return coefficient;
	}

	public ImaginaryPower getFactor()
	{
		return factor;
	}

	/**
	 * Exact comparison uses equalsValue on the coefficients and isEqualTo on the factors.
	 * isEquivalent below uses the looser isSameValue and isEquivalent.
	 */
	@Override		public boolean isEqualTo(Expr other)	{
		if (other instanceof Product)
		{
			Product product = (Product)other;
			if (coefficient.equalsValue(product.coefficient))
			{
				return factor.isEqualTo(product.factor);
			}
		}
		
		return false;
	}

	@Override		public boolean isEquivalent(Expr other)
	{
		if (other instanceof Product)
		{
			Product product = (Product)other;
			if (coefficient.isSameValue(product.coefficient))
			{
				return factor.isEquivalent(product.factor);
			}
		}
		
		return false;
	}

	/**
	 * @param other
	 * @return the product
	 */
	protected Expr multiplyByExponent(ImaginaryPower other)
	{
		return new Product(coefficient, factor.multiplyExp(other)).normalize();
	}

	protected Expr multiplyByProduct(Product product)
	{
		return new Product(coefficient.multiply(product.coefficient),
			factor.multiplyExp(product.factor)).normalize();
	}

	/**
	 * Multiplies the coefficient by value and leaves the factor as it is. scale() calls it for
	 * real arguments.
	 */
	protected Expr divideCoefficient(RealValue value)
	{
		return new Product(coefficient.multiply(value), factor).normalize();
	}

	@Override		public Expr multiply(Expr arg)
	{
		if (arg instanceof ImaginaryPower)
		{
			return multiplyByExponent((ImaginaryPower)arg);
		}
		
		if (arg instanceof Product)
		{
			return multiplyByProduct((Product)arg);
		}
		
		return super.multiply(arg);
	}

	@Override		public Expr scale(calc.expr.Expr arg)
	{
		if (arg instanceof RealValue)
		{
			return divideCoefficient((RealValue)arg);
		}
		
		return super.scale(arg);
	}

	@Override
	public Expr conjugate()
	{
		return new Product(coefficient, factor.conjugate()).normalize();
	}

	@Override
	public Expr reciprocal()
	{
		// Inverts the coefficient and conjugates the factor, so coefficient 4 becomes 1/4.
		return new Product(BigIntValue.ONE.divide(coefficient),
			factor.conjugate()).normalize();
	}

	@Override		public int hashCode()	{
		return coefficient.hashCode() ^ factor.hashCode();
	}

	@Override		public calc.expr.Expr evaluate() throws EvalException
	{
		return coefficient.multiply(factor.evaluate());
	}

	@Override		public void appendTo(StringBuilder buffer, int precedence)
	{
		// Numerator 0 means the factor contributes nothing visible. Coefficient 3 with exp 0
		// prints "3", coefficient 1 with exp 2 prints only the factor, and coefficient 3 with exp
		// 1 prints "3*" followed by the factor.
		int exp = factor.getNumerator();
		
		if (!NumberUtils.isOne(coefficient) || exp == 0)
		{
			coefficient.appendTo(buffer, 130);
			buffer.append(exp == 0 ? "" : "*");
		}
		
		if (exp != 0)
		{
			factor.appendTo(buffer, 130);
		}
	}

	@Override		public String format(boolean ascii)
	{
		StringBuilder result = new StringBuilder();
		// Follows the same rules as appendTo, using format(ascii) on each part.
		int exp = factor.getNumerator();
		boolean needsMultiply = false;
		
		if (!NumberUtils.isOne(coefficient) || exp == 0)
		{
			result.append(coefficient.format(ascii));
			needsMultiply = exp != 0;
			if (needsMultiply)
			{
				result.append("*");
			}
		}
		
		if (exp != 0)
		{
			result.append(factor.format(ascii));
		}
		
		return result.toString();
	}

	@Override		public expr.Expression simplify() throws EvalException
	{
		// A zero coefficient returns integer zero before the factor is looked at.
		if (NumberUtils.isZero(coefficient))
		{
			return BigIntValue.ZERO;
		}
		
		// With a zero exponent numerator only the coefficient remains.
		if (factor.getNumerator() == 0)
		{
			return coefficient.reduce();
		}
		
		Expression root = factor.reduce();
		if (root instanceof calc.expr.Expr)
		{
			return coefficient.coerceTo((calc.expr.Expr)root)
				.multiply(coefficient);
		}
		
		// When the reduced factor is not a calc.expr.Expr, it is paired with the coefficient in a
		// Multiplication2, which is then simplified.
		return new Multiplication2(coefficient, root).simplify();
	}
}
