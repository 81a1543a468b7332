/*
 * Implements a mod operator over two arguments, and each helper returns a remainder shifted into
 * the non-negative range. modValues uses an exact BigInteger path for two integers. Otherwise it
 * dispatches on the coerced kinds to double, BigDecimal or rational helpers. evaluateNumeric and
 * simplify feed it evaluated arguments, and evaluateWith uses it for limits with extra handling
 * when the result lands on zero. Derivatives are not supported.
 */
package expr;

import calc.expr.BigIntValue;
import calc.expr.Decimal;
import calc.expr.DoubleValue;
import calc.expr.Expr;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import app.expr2.FunctionCall;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModFunction extends FunctionCall implements Expression {

    public ModFunction(List args) {
        super("mod", args);
    }

    //  x % y =  x - (int)(x / y) * y
    protected static Expr modDouble(double x, double y) {
        // Java's % keeps the dividend's sign, so a negative remainder is shifted by |y|: -7 mod 3
        // first gives -1, then 2.
        double r = x % y;

        if (r < 0)
            r += Math.abs(y);
        return new DoubleValue(r);
    }

    protected static Expr modDecimal(BigDecimal x, BigDecimal y) {
        // BigDecimal.remainder also follows the dividend's sign, so the same shift by |y| applies.
        BigDecimal r = x.remainder(y);

        if (r.signum() < 0)
            r = r.add(y.abs());
        return new Decimal(r);
    }

    protected static Expr modBigInteger(BigInteger x, BigInteger y) {
        // BigInteger.mod throws for a non-positive modulus, so a negative divisor is replaced by
        // its absolute value, and the result lies in [0, |y|).
        BigInteger m = x.mod((y.signum() < 0) ? y.negate() : y);
        return new BigIntValue(m);
    }

    protected static Expr modSymbolic(Fraction x, Fraction y) throws EvalException {

        RealValue m = x.divide(y);

        // An integer quotient means y divides x exactly, so the remainder is zero.
        if (m instanceof BigIntValue)
            return BigIntValue.ZERO;

        if (m instanceof Fraction) {
            Fraction frac = (Fraction) m;
            BigInteger n = frac.getNumerator();
            BigInteger d = frac.getDenominator();

            // BigInteger.divide truncates toward zero. For x=-7/2 and y=1, the quotient -7/2
            // truncates to -3 and s becomes -1/2, which the shift below turns into 1/2.
            RealValue s = x.subtract(y.multiply(new BigIntValue(n.divide(d))));

            if (s.signum() < 0)
                return s.add((y.signum() < 0) ? y.negate() : y);
            return s;
        }
        throw new EvalException("Unexpected");
    }

    @Override
    public LimitValue evaluateWith(LimitPoint p) throws EvalException {
        Expression l = (Expression) arguments.get(0);
        Expression r = (Expression) arguments.get(1);

        LimitValue lv = l.evaluateWith(p);
        LimitValue rv = r.evaluateWith(p);

        // Infinite operands or a zero divisor limit give NaN.
        if (!lv.isFinite() || !rv.isFinite() || rv.isZero()) {
            return LimitValue.NAN;
        }
        Expr rl = lv.getValue();
        Expr rr = rv.getValue();
        Expr result = modValues(rl, rr);

        // A zero remainder may sit at a jump, so the signs from Multiplication.safeEvaluate for
        // each operand decide whether to report |rr| instead. A negative first sign does so at
        // once. A zero first sign does so when -last times the sign of rr, flipped for a negative
        // rl, is negative.
        if (NumberUtils.isZero(result)) {
            int first = Multiplication.safeEvaluate(p, l);
            int last = Multiplication.safeEvaluate(p, r);

            if (first < 0) {
                Expr signed = (rr.signum() < 0) ? rr.negate() : rr;
                return new LimitValue(signed);
            }
            if (first == 0) {
                int sign = -last * rr.signum();

                if (rl.signum() < 0)
                    sign = -sign;
                if (sign < 0) {
                    Expr signed = (rr.signum() < 0) ? rr.negate() : rr;
                    return new LimitValue(signed);
                }
            }
        }
        return new LimitValue(result);
    }

    @Override
    public Expression derivative(Variable x) throws EvalException {
        throw new EvalException("Not supported");
    }

    protected Expr modValues(Expr l, Expr r) throws EvalException {
        if (r.signum() == 0) {
            throw new EvalException("Zero divisor");
        }
        // Two integers take the exact path without any coercion.
        if (l instanceof BigIntValue && r instanceof BigIntValue) {
            return modBigInteger(((BigIntValue) l).getValue(), ((BigIntValue) r).getValue());
        }
        // Dispatch uses the two coerceTo results. Decimal goes to modDecimal unless paired with a
        // Fraction, in which case both become rationals for modSymbolic. DoubleValue uses
        // modDouble. Fraction uses modSymbolic after a Decimal partner is made rational. Any other
        // kind throws.
        Expr ec = r.coerceTo(l);
        Expr lc = ec.coerceTo(r);

        if (ec instanceof Decimal) {
            if (lc instanceof Fraction) {
                return modSymbolic(NumberUtils.toRational((Decimal) ec), (Fraction) lc);
            }
            return modDecimal(((Decimal) ec).getValue(), ((Decimal) lc).getValue());
        }
        if (ec instanceof DoubleValue) {
            return modDouble(((DoubleValue) ec).getValue(), ((DoubleValue) lc).getValue());
        }
        if (ec instanceof Fraction) {
            Expr rf = (lc instanceof Decimal) ? NumberUtils.toRational((Decimal) lc) : lc;

            return modSymbolic((Fraction) ec, (Fraction) rf);
        }
        throw new EvalException("Expected real args");
    }

    @Override
    public Node.ArgumentType type() {
        return Node.ArgumentType.Number;
    }

    public ModFunction(List args, Options options) {
        super("mod", args, options);
    }
    @Override
    public Expression substitute(Variable x, Node n) throws EvalException {
        List args1 = new ArrayList(arguments.size());

        for (Iterator i = arguments.iterator(); i.hasNext(); ) {

            Expression s = (Expression) i.next();
            Expression s1 = s.substitute(x, n);

            args1.add(s1);
        }
        // The substituted node is built with the single-argument constructor, so it carries no
        // Options.
        return new ModFunction(args1);
    }

    @Override
    public Expression simplify() throws EvalException {
        if (arguments == null) {
            throw new EvalException();
        }
        List args = new ArrayList(arguments.size());
        boolean isNumber = true;

        for (Iterator i = arguments.iterator(); i.hasNext(); ) {
            Expression s = (Expression) i.next();
            Expression s1 = s.simplify();

            if (!(s1 instanceof BigIntValue))
                isNumber = false;
            args.add(s1);
        }
        ModFunction fn = new ModFunction(args);

        // Numeric folding happens only when every simplified argument is a BigIntValue, and it
        // uses a null context.
        if (isNumber) {
            return fn.evaluateNumeric(null);
        }
        return fn;
    }

    @Override
    public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
        // Exactly two arguments are required: the dividend first, then the divisor.
        if (arguments == null || arguments.size() != 2) {
            throw new EvalException();
        }
        List args = new ArrayList(arguments.size());

        for (Iterator i = arguments.iterator(); i.hasNext(); ) {
            Expression s = (Expression) i.next();
            Expr h = s.evaluateNumeric(ctx);

            args.add(h);
        }
        Expr l = (Expr) args.get(0);
        Expr r = (Expr) args.get(1);

        return modValues(l, r);
    }
}
