/*
 * Represents a logarithm with an arbitrary base expression, defaulting to ten. Numeric work
 * divides a natural log by logBase, the cached natural log of the base. The constructors fill
 * logBase for real bases, and evaluateNumeric recomputes it from the evaluated base before
 * delegating to the inherited numeric path; transformNumber reads it. Negative and complex inputs
 * give complex results. simplify turns exact integer powers of an integer base into their
 * exponent, and resolve turns log(arg)=a into arg = base^a.
 */
package expr;

import app.expr2.NamedFunction;
import app.terms.EmptySet;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import config.Options;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Resolver;
import eval.UnsupportedOpException;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;

public class LogFunction extends FunctionNode implements Resolver {
    public final static BigIntValue TEN = new BigIntValue(10L);
	private final static double LN_10 = Math.log(10.D);

	/**
	 * Natural log of the base. It stays unset for non-real bases until evaluateNumeric writes it,
	 * so it is mutable state shared between evaluateNumeric and transformNumber.
	 */
	protected double logBase;
	protected Expression base;
	
	public LogFunction(Expression s, Options options) {
		super("log", s, options);
		this.base = TEN;
		this.logBase = LN_10;
	}

	@Override
    public LimitValue evaluateWith(LimitPoint p) throws EvalException {
        // The argument's limit is computed first. A positive real base goes through the domain
        // check, and any other base falls back to a product node built from ln of the argument and
        // ln of the base.
        LimitValue be = ((Expression) argument).evaluateWith(p);
        if(base instanceof RealValue && ((RealValue) base).signum() > 0) {
            return evaluateWithDomain(be, p);
        }
         return new Multiplication(new LnFunction((Expression) argument), new LnFunction(base)).evaluateWith(p);
    }
	@Override
	public Expression derivative(Variable x) throws EvalException {
		if(argument == null) {
			throw new EvalException();
		}
		Expression Ds = ((Expression) argument).derivative(x);
		Expression Db = base.derivative(x);
		LnFunction lnBase = new LnFunction(base);

		// Cases depend on which derivatives are zero. If both are zero the result is zero. A
		// constant base uses only Ds, the argument and ln of the base. A varying base adds a term
		// built from ln of the argument, Db and the base, all over ln of the base squared.
		if(NumberUtils.isZero(Db)) {
			if(NumberUtils.isZero(Ds)) {
				return BigIntValue.ZERO;
			}
			return new Multiplication(Ds, new Multiplication2((Expression) argument, lnBase));
		}
		Power logSqBase = new Power(lnBase, BigIntValue.TWO);
		Multiplication2 t3 = new Multiplication2(new LnFunction((Expression) argument), new Multiplication(Db, base));
		if(NumberUtils.isZero(Ds)) {
			return new Multiplication(new Negation(t3), logSqBase);
		}
		Multiplication2 t2 = new Multiplication2(new Multiplication(Ds, (Expression) argument), lnBase);
		return new Multiplication(new Subtraction(t2, t3), logSqBase);
	}
	
	@Override
	protected Expression rebuild(Expression s) {
		return new LogFunction(s, base);
	}
	
	public Expression getBase() {
		return base;
	}
	
	protected double logWithBase(RealValue v, double baseLog) {
		double value;
		double val = NumberUtils.toDouble(v);

		// Within 0.01 of one, log1p of v-1 keeps precision that log(val) would lose, and this
		// branch is checked first, so base ten also uses it near one. Otherwise base ten returns
		// log10 directly without dividing, so 1000 gives exactly 3.
		if(Math.abs(val - 1) < 0.01D) {
			value = Math.log1p(NumberUtils.toDouble(v.subtract(BigIntValue.ONE)));
		} else if(base.equalsExactly(TEN)) {
			return Math.log10(val);
		} else {
			value = Math.log(val);
		}
		return value / baseLog;
	}
    @Override
    protected boolean matchesStrict(NamedFunction f) {
        // Strict matching compares bases with equalsShallow, and loose matching with
        // equalsExactly.
        return f instanceof LogFunction && super.matchesStrict(f) && base.equalsShallow(((LogFunction) f).getBase());
    }

    @Override
    protected boolean matchesLoose(NamedFunction f) {
        return f instanceof LogFunction && super.matchesLoose(f) && base.equalsExactly(((LogFunction) f).getBase());
    }
    
    @Override
    public Assignment resolve(Expression a) {
        return new Assignment((Expression) argument, new Power(base, a));
    }
    
	@Override
	protected Expr transformNumber(Expr h) {
		double log;

		// A complex input uses polar form: the real part is ln of the modulus over logBase, and
		// the imaginary part is the angle over logBase.
		if(h instanceof ComplexValue) {
            ComplexValue cv = (ComplexValue) h;
            double real = NumberUtils.toDouble(cv.getReal());
            double im = NumberUtils.toDouble(cv.getImaginary());
			double r = Math.hypot(real, im);
			double theta = Math.atan2(im, real);

			log = logWithBase(new DoubleValue(r), logBase);
			return new ComplexValue(new DoubleValue(Math.abs(log) < 1.E-14D ? 0 : log),
                    new DoubleValue(theta / logBase));
		}
		// A negative real uses the same rule with angle pi, so log of -1 in base ten gives 0 plus
		// about 1.364i. Real parts smaller than 1e-14 in magnitude are snapped to zero in every
		// branch.
		if(h.signum() < 0) {
			log = logWithBase((RealValue) h.negate(), logBase);
			return new ComplexValue(new DoubleValue(Math.abs(log) < 1.E-14D ? 0 : log),
                    new DoubleValue(Math.PI / logBase));
		}
		log = logWithBase((RealValue) h, logBase);
		return new DoubleValue(Math.abs(log) < 1.E-14D ? 0 : log);
	}
	
	@Override
	protected Expression derive(Expression arg) throws EvalException {
		throw new EvalException();
	}
	@Override
	public Assignment getDefault() {
		return new Assignment((Expression) argument, EmptySet.EMPTY);
	}
	@Override
	protected LimitValue evaluateWithDomain(LimitValue be, LimitPoint p) {
		// A zero argument approached from the right tends to negative infinity; from any other
		// side the limit is NaN.
		if(NumberUtils.isZero(be.getValue())) {
			if(p.isRight()) {
				return LimitValue.NEGATIVE_INFINITY;
			}
			return LimitValue.NAN;
		}
		return new LimitValue(transformNumber(be.getValue()));
	}

    @Override
    protected Expression simplifyOperand(Expression arg) {
        throw new UnsupportedOpException("Do not call");
    }

    @Override
	public Expression substitute(Variable x, Node replacement) throws EvalException {
		Expression s1 = ((Expression) argument).substitute(x, replacement);
		Expression b2 = base.substitute(x, replacement);
		// Returning this when neither part changed lets callers see by identity that nothing was
		// substituted.
		if(s1 == argument && b2 == base) {
			return this;
		}
		return new LogFunction(s1, b2);
	}
	@Override
    public Expression simplify() throws EvalException {
        if(argument == null) {
            throw new EvalException();
        }
        Expression arg = ((Expression) argument).simplify();
        Expression b = base.simplify();
        if (b instanceof RealValue) {
            RealValue v = (RealValue) b;
            // Folding applies only to a positive real base other than one with a numeric argument,
            // and an argument of one gives zero for any such base.
            if (v.signum() > 0 && !v.equalsValue(BigIntValue.ONE) && arg instanceof Expr) {
                if (NumberUtils.isOne(arg)) {
                    return BigIntValue.ZERO;
                }
                if (NumberUtils.isInteger(arg) && NumberUtils.isInteger(b)) {
                    BigIntValue a = NumberUtils.toInteger(arg);

                    if (a.signum() > 0) {
                        long k = 0;
                        RealValue next = a;
                        BigIntValue l = NumberUtils.toInteger(b);

                        // Divides by the base until one is reached, counting steps: log base 2 of
                        // 8 goes 8, 4, 2, 1 and returns 3. Once a quotient is not a BigIntValue
                        // the loop ends and the log stays symbolic.
                        while (next instanceof BigIntValue) {
                            if (next.equalsValue(BigIntValue.ONE)) {
                                return new BigIntValue(k);
                            }
                            next = next.divide(l);
                            k++;
                        }
                    }
                }
            }
        }
        // The rebuilt node goes through the constructor again, so its name and logBase follow the
        // simplified base.
        return new LogFunction(arg, b);
    }
	@Override
	public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
		// logBase is written here before the inherited evaluation runs, so a non-real base is
		// re-evaluated on every call. A non-positive base is rejected in either branch.
		if(!(base instanceof RealValue)) {
			Expr bv = base.evaluateNumeric(ctx);

			if(!(bv instanceof RealValue)) {
				throw new EvalException("Invalid base: " + base);
			}
			double d = NumberUtils.toDouble(bv);

			if(d <= 0) {
				throw new EvalException("Invalid base: " + base);
			}
			logBase = Math.log(d);
		} else if(((RealValue) base).signum() <= 0) {
			throw new EvalException("Invalid base: " + base);
		}
		return super.evaluateNumeric(ctx);
	}

	public LogFunction(Expression s, Expression base) {
		this(s, base, null);
	}

    public LogFunction(Expression s, Expression base, Options options) {
        super("log", s, options);
        this.base = base;
        if(base instanceof RealValue) {
            logBase = Math.log(NumberUtils.toDouble((RealValue) base));
        }
        if(base instanceof BigIntValue) {
            // TEN is compared by reference, so only the shared constant keeps the plain name log.
            // Any other integer base, including a separate BigIntValue of ten, is shown as
            // log[base].
            if(base != TEN) {
                name = "log[" + base + "]";
            }
        } else {
            name = "log[" + base + "]";
        }
    }
}
