/*
 * Computes the greatest common divisor of two integer-valued arguments as a function node in an
 * expression tree. simplify reduces each argument, and when every reduced argument is already a
 * BigIntValue it evaluates numerically at once; otherwise it keeps a rebuilt gcd node.
 * evaluateNumeric evaluates both arguments, converts integer-valued results to BigIntValue and
 * hands them to gcd2. Limits and derivatives throw EvalException.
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

public class GcdFunction extends FunctionCall implements Expression {

    /**
     * BigInteger.gcd returns a non-negative value and returns 0 only when both inputs are 0, so
     * gcd(-12, 18) gives 6.
     */
    protected static Expr gcd2(BigIntValue a, BigIntValue b) {
        BigInteger result = a.getValue().gcd(b.getValue());
        return new BigIntValue(result);
    }

    public GcdFunction(List<Expression> arguments) {
        super("gcd", arguments);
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

    public GcdFunction(List<Expression> arguments, Options options) {
        super("gcd", arguments, options);
    }

    @Override
    public Expression substitute(Variable variable, Node node) throws EvalException {
        List<Expression> updatedArguments = new ArrayList<Expression>(this.arguments.size());

        for (Expression argument : (java.util.List<Expression>) this.arguments) {
            updatedArguments.add(argument.substitute(variable, node));
        }
        // The rebuilt node uses the one-argument constructor, so Options passed to this instance
        // are not handed on.
        return new GcdFunction(updatedArguments);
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

        GcdFunction result = new GcdFunction(simplified);

        if (allIntegers) {
            // A null context is passed because every argument is already a BigIntValue literal, so
            // gcd(12, 18) simplifies to 6. An argument count other than two still throws here
            // rather than returning a node.
            return result.evaluateNumeric(null);
        }
        return result;
    }

    @Override
    public Expr evaluateNumeric(EvalContext environment) throws EvalException {
        // Exactly two arguments are required, and any other count, including zero, throws.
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

        // Values that NumberUtils.isInteger accepts are converted with toInteger. Anything that is
        // still not a BigIntValue after conversion fails the check below.
        if (NumberUtils.isInteger(a)) {
            a = NumberUtils.toInteger(a);
        }
        if (NumberUtils.isInteger(b)) {
            b = NumberUtils.toInteger(b);
        }

        if (!(a instanceof BigIntValue) || !(b instanceof BigIntValue)) {
            throw new EvalException("Expected integer");
        }
        return gcd2((BigIntValue) a, (BigIntValue) b);
    }
}
