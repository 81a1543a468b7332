/*
 * Implements the binomial coefficient nCr over two arguments as an expression node.
 * evaluateNumeric evaluates both arguments, turns values that NumberUtils reports as integers into
 * BigIntValue, and hands them to combinationValue, which works in exact BigInteger arithmetic.
 * simplify takes that numeric path only when every simplified argument is already a BigIntValue,
 * and otherwise returns a new symbolic node. Limits and derivatives are not available and raise
 * EvalException.
 */
package expr;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.expr2.FunctionCall;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;

public class CombinationFunction extends FunctionCall implements Expression {

    public CombinationFunction(List args) {
        super("nCr", args);
    }

    /**
     * Negative inputs and n above 1000 are rejected. k equal to zero is tested before n equal to
     * zero, so nCr(0,0) gives one while nCr(0,k) for positive k gives zero.
     */
    protected static BigIntValue combinationValue(BigIntValue nv, BigIntValue kv) throws EvalException {
        if(nv.signum() < 0 || kv.signum() < 0 || nv.getValue().compareTo(BigInteger.valueOf(1000L)) > 0) {
            throw new EvalException("Invalid arguments");
        }
        if(kv.signum() == 0) {
            return BigIntValue.ONE;
        }
        if(nv.signum() == 0) {
            return BigIntValue.ZERO;
        }
        // k greater than n yields zero and k equal to n yields one, so the loop below only runs
        // for 0 < k < n.
        int comparison = nv.compareTo3(kv);

        if(comparison < 0) {
            return BigIntValue.ZERO;
        }
        if(comparison == 0) {
            return BigIntValue.ONE;
        }
        BigInteger BigInt1 = BigInteger.ONE;
        BigInteger k = kv.getValue();
        // v starts at n-k+1, which is C(n-k+1, 1), and t tracks the next factor of the numerator.
        BigInteger v = nv.getValue().subtract(k).add(BigInt1);
        BigInteger t = v;

        while(BigInt1.compareTo(k) < 0) {
            BigInt1 = BigInt1.add(BigInteger.ONE);
            t = t.add(BigInteger.ONE);
            // Multiplying before dividing keeps each step an exact integer, since after step i v
            // equals C(n-k+i, i). For n=5 and k=2, v starts at 4, and the single pass sets t=5 and
            // v=4*5/2=10.
            v = v.multiply(t).divide(BigInt1);
        }
        return new BigIntValue(v);
    }

    @Override
    public LimitValue evaluateWith(LimitPoint p) throws EvalException {
        throw new EvalException("Not supported");
    }

    @Override
    public Expression derivative(Variable x) throws EvalException {
        throw new EvalException("Not supported");
    }

    @Override
    public Node.ArgumentType type() {
        return Node.ArgumentType.Number;
    }

    public CombinationFunction(List args, Options options) {
        super("nCr", args, options);
    }
    /**
     * The node is rebuilt from the substituted arguments with the single-argument constructor, so
     * the result carries no Options.
     */
    @Override
    public Expression substitute(Variable x, Node n) throws EvalException {
        List args1 = new ArrayList(arguments.size());

        for(Iterator i = arguments.iterator(); i.hasNext(); ) {
            Expression s = (Expression) i.next();
            Expression s1 = s.substitute(x, n);

            args1.add(s1);
        }
        return new CombinationFunction(args1);
    }
    @Override
    public Expression simplify() throws EvalException {
        if(arguments == null) {
            throw new EvalException();
        }
        List args = new ArrayList(arguments.size());
        boolean isNumber = true;
        
        for(Iterator i = arguments.iterator(); i.hasNext(); ) {
            Expression s = (Expression) i.next();
            Expression s1 = s.simplify();
    
            if(!(s1 instanceof BigIntValue))
                isNumber = false;
            args.add(s1);
        }
        CombinationFunction fn = new CombinationFunction(args);
    
        // Only all-BigIntValue arguments reach numeric evaluation, and it is called with a null
        // context.
        if(isNumber) {
            return fn.evaluateNumeric(null);
        }
        return fn;
    }
    @Override
    public Expr evaluateNumeric(EvalContext ctx) throws EvalException {
        // Exactly two arguments are required, n first and k second.
        if(arguments == null || arguments.size() != 2) {
            throw new EvalException();
        }
        List args = new ArrayList(arguments.size());

        for(Iterator i = arguments.iterator(); i.hasNext(); ) {
            Expression s = (Expression) i.next();
            Expr h = s.evaluateNumeric(ctx);

            args.add(h);
        }
        Expr nv = (Expr) args.get(0);
        Expr kv = (Expr) args.get(1);

        if(NumberUtils.isInteger(nv))
            nv = NumberUtils.toInteger(nv);
        if(NumberUtils.isInteger(kv))
            kv = NumberUtils.toInteger(kv);
        if(!(nv instanceof BigIntValue) || !(kv instanceof BigIntValue)) {
            throw new EvalException("Expected integer");
        }
        return combinationValue((BigIntValue) nv, (BigIntValue) kv);
    }
}
