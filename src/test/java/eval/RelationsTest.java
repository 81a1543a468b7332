package eval;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import calc.expr.BigIntValue;
import calc.expr.BooleanValue;
import calc.expr.ComplexValue;
import calc.expr.Decimal;
import config.FunctionTypes;
import java.math.BigDecimal;
import org.junit.Test;

/** Relations built through RelationalFactory, and their error path. */
public class RelationsTest {
    private static Reference eval(Node n) throws EvalException {
        return n.evaluateNumeric(new EvalContext());
    }

    @Test
    public void relations() throws EvalException {
        BigIntValue one = BigIntValue.ONE, two = BigIntValue.TWO;
        assertSame(BooleanValue.TRUE, eval(RelationalOp.RelationalFactory.create(FunctionTypes.GREATER_THAN, two, one)));
        assertSame(BooleanValue.FALSE, eval(RelationalOp.RelationalFactory.create(FunctionTypes.GREATER_THAN, one, one)));
        assertSame(BooleanValue.TRUE, eval(RelationalOp.RelationalFactory.create(FunctionTypes.EQUAL, one, one)));
        assertSame(BooleanValue.TRUE, eval(RelationalOp.RelationalFactory.create(FunctionTypes.NOT_EQUAL, one, two)));
    }

    @Test
    public void tinyDifferencesCompareBothSides() throws EvalException {
        // 0.0000000000001 > 0: a difference below 1e-12 is settled by comparing the two sides
        Decimal tiny = new Decimal(new BigDecimal("0.0000000000001"));
        assertSame(BooleanValue.TRUE, eval(RelationalOp.RelationalFactory.create(FunctionTypes.GREATER_THAN, tiny, BigIntValue.ZERO)));
        assertSame(BooleanValue.FALSE, eval(RelationalOp.RelationalFactory.create(FunctionTypes.GREATER_THAN, BigIntValue.ZERO, tiny)));
    }

    @Test
    public void complexValuesAreNotOrdered() {
        try {
            eval(RelationalOp.RelationalFactory.create(FunctionTypes.GREATER_THAN, ComplexValue.I, BigIntValue.ONE));
            fail();
        } catch (EvalException expected) {
        }
    }
}
