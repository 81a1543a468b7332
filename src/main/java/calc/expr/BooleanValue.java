/*
 * Represents a boolean constant as an expression node that stays unchanged under substitution,
 * simplification and numeric evaluation, prints as true or false, and turns into the integer 1 or
 * 0 when computed or used as a matrix target.
 */
package calc.expr;

import eval.Node;
import eval.Reference;
import eval.Scalar;
import eval.Variable;

import algebra.Matrix2;
import algebra.ScalarMatrix;

public class BooleanValue implements Reference, Scalar {
    /**
     * The constructor is private, so these two instances are the only ones that exist, which is
     * what lets compute decide by identity.
     */
    public static final BooleanValue FALSE = new BooleanValue(false);
	public static final BooleanValue TRUE = new BooleanValue(true);
	protected boolean value;

	private BooleanValue(boolean b) {
        this.value = b;
    }

    @Override
	public Node.ArgumentType type() {
		return Node.ArgumentType.Boolean;
	}
	
	@Override
	public int precedence() {
		return 200;
	}

	@Override
	public BooleanValue substitute(Variable var, Node substitution) {
		return this;
	}
	
	@Override
	public boolean equalsExactly(Node other) {
	    if (other instanceof BooleanValue)
	        return sameValue((BooleanValue) other);
	    return false;
	}
	
	@Override
	public Matrix2 getTarget() {
		// Wraps the 1 or 0 produced by compute, so a boolean used as a matrix target carries its
		// numeric value.
		return new ScalarMatrix(compute());
	}

	@Override
	public Expr compute() {
		return this == TRUE ? BigIntValue.ONE : BigIntValue.ZERO;
	}
	
	protected boolean sameValue(BooleanValue other) {
		return value == other.value;
	}
	
	public boolean getValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BooleanValue)
			return sameValue((BooleanValue) obj);
		
		return false;
	}
	
	@Override
	public BooleanValue simplify() {
		return this;
	}

	@Override
	public int hashCode() {
		// These are the same constants java.lang.Boolean.hashCode uses, so values that equals
		// treats as equal hash alike.
		return value ? 1231 : 1237;
	}
	
	@Override
	public String toString() {
		return format(false);
	}
	
	@Override
	public void appendTo(StringBuilder out, int precedence) {
		out.append(value);
	}
	
	@Override
	public BooleanValue evaluateNumeric(eval.EvalContext context) {
		return this;
	}
	
	@Override
	public boolean equalsShallow(Node other) {
		if (other instanceof BooleanValue)
        	return sameValue((BooleanValue) other);
		return false;
	}

	@Override
	public String format(boolean anglesInDegrees) {
		return Boolean.toString(value);
	}
}
