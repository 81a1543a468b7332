/*
 * Computes the least common multiple of two integer-valued arguments as a function node. simplify
 * reduces each argument and evaluates at once only when all of them are BigIntValue literals,
 * keeping a rebuilt lcm node otherwise. evaluateNumeric requires exactly two arguments, converts
 * integer-valued results to BigIntValue and passes them to lcm. Limits and derivatives throw
 * EvalException.
 */
package expr;

import app.expr2.FunctionCall;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import limits.LimitPoint;
import limits.LimitValue;

public class LcmFunction extends FunctionCall implements Expression {

    /**
     * Computes |x / g * y| with g = gcd(x, y). Dividing before multiplying keeps the intermediate
     * no larger than the result. For example, x = 4 and y = -6 give g = 2, then 4 / 2 * -6 = -12,
     * which is negated to 12.
     */
    protected static Expr lcm(BigIntValue a, BigIntValue b) {
        BigInteger x = a.getValue();
        BigInteger y = b.getValue();
        BigInteger g = x.gcd(y);

        // g is zero only when both inputs are zero, and dividing by it would throw. A single zero
        // needs no special case: lcm(0, 5) has g = 5, and 0 / 5 * 5 = 0.
        if (g.signum() == 0) { // 0 (0 0) durumu
            return BigIntValue.ZERO;
        }
        BigInteger l = x.divide(g).multiply(y);

        // g is non-negative, so the sign comes from x and y. Negating keeps every result
        // non-negative.
        if (l.signum() < 0) {
            l = l.negate();
        }
        return new BigIntValue(l);
    }

    public LcmFunction(List<Expression> arguments) {
        super("lcm", arguments);
    }

    @Override
    public LimitValue evaluateWith(LimitPoint limitPoint) throws EvalException {
        throw new EvalException("Not supported");
    }

    @Override
    public Expression derivative(Variable variable) throws EvalException {
        throw new EvalException("Not supported");
    }

    @Override
    public ArgumentType type() {
        return ArgumentType.Number;
    }

    public LcmFunction(List<Expression> arguments, Options options) {
        super("lcm", arguments, options);
    }

    @Override
    public Expression substitute(Variable variable, Node node) throws EvalException {
        List<Expression> updatedArguments = new ArrayList<Expression>(this.arguments.size());

        for (Expression argument : (java.util.List<Expression>) this.arguments) {
            updatedArguments.add(argument.substitute(variable, node));
        }
        // Only the one-argument constructor is used, so Options passed to this instance are not
        // handed on.
        return new LcmFunction(updatedArguments);
    }

    @Override
    public Expression simplify() throws EvalException {
        if (arguments == null) {
            throw new EvalException();
        }

        List<Expression> simplified = new ArrayList<Expression>(arguments.size());
        boolean allIntegers = true;

        for (Expression argument : (java.util.List<Expression>) this.arguments) {
            Expression evaluated = argument.simplify();

            if (!(evaluated instanceof BigIntValue)) {
                allIntegers = false;
            }
            simplified.add(evaluated);
        }

        LcmFunction result = new LcmFunction(simplified);

        if (allIntegers) {
            // A null context is passed because every argument is a BigIntValue literal, so lcm(4,
            // 6) simplifies to 12. With three integer arguments this call throws.
            return result.evaluateNumeric(null);
        }
        return result;
    }

    @Override
    public Expr evaluateNumeric(EvalContext environment) throws EvalException {
        // Any count other than two, including no arguments, throws.
        if (arguments == null || arguments.size() != 2) {
            throw new EvalException();
        }

        List<Expr> values = new ArrayList<Expr>(arguments.size());

        for (Expression argument : (java.util.List<Expression>) this.arguments) {
            Expr evaluated = argument.evaluateNumeric(environment);

            values.add(evaluated);
        }
        Expr a = values.get(0);
        Expr b = values.get(1);

        // Values that NumberUtils.isInteger accepts become BigIntValue, and anything else is
        // rejected below.
        if (NumberUtils.isInteger(a)) {
            a = NumberUtils.toInteger(a);
        }
        if (NumberUtils.isInteger(b)) {
            b = NumberUtils.toInteger(b);
        }

        if (!(a instanceof BigIntValue) || !(b instanceof BigIntValue)) {
            throw new EvalException("Expected integer");
        }
        return lcm((BigIntValue) a, (BigIntValue) b);
    }
}
