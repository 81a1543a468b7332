/*
 * Represents the constant pi as a singleton number node: its numeric value is pi in radians, and
 * its text is the ASCII or Unicode pi symbol from FunctionTypes.
 */
package expr;

import calc.expr.DoubleValue;
import calc.expr.Expr;
import config.Derivation;
import config.FunctionTypes;
import measure.AngleMeasure;
import measure.MeasuredQuantity;

public class ConstantValue extends NumberNode {
	/**
	 * Shared value returned by numericValue on every call.
	 */
	static final MeasuredQuantity PI_VALUE = new MeasuredQuantity(new DoubleValue(Math.PI, true), AngleMeasure.RADIAN, true);
	
	public final static ConstantValue INSTANCE = new ConstantValue();
	private ConstantValue() {
		super();
	}
    @Override
    public Expr numericValue() {
        return PI_VALUE;
    }
    
    @Override
    public void appendTo(StringBuilder sb, int options) {
        sb.append(FunctionTypes.PI_ASCII.text());
    }
    @Override
    public String format(boolean ascii) {
        return (ascii ? FunctionTypes.PI_ASCII : FunctionTypes.PI_UNICODE).text();
    }
    
	public ConstantValue(Derivation der) {
		super(der);
	}

}
