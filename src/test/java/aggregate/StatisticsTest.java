package aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import algebra.ListResult;
import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.NumberUtils;
import eval.EvalContext;
import eval.EvalException;
import expr.Expression;
import expr.NumberExpression;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Statistics of a list of values. */
public class StatisticsTest {
    private static final List<Expression> DATA = Arrays.asList((Expression) new BigIntValue(1),
            new BigIntValue(2), new BigIntValue(3), new BigIntValue(4));

    private static String eval(Expression node) throws EvalException {
        return node.evaluateNumeric(new EvalContext()).format(false);
    }

    @Test
    public void aggregates() throws EvalException {
        assertEquals("10", eval(new SumFunc(DATA)));
        assertEquals("5/2", eval(new MeanFunc(DATA, true)));
        assertEquals("5/2", eval(new MedianFunc(DATA)));
        assertEquals("4", eval(new MaxFunc(DATA)));
        assertEquals("5/3", eval(new VarFunc(DATA, true)));
        assertEquals(Math.sqrt(5.0 / 3), NumberUtils.toDouble(new StdevFunc(DATA, true)
                .evaluateNumeric(new EvalContext())), 1e-15);
    }

    @Test
    public void quantileOfAList() throws EvalException {
        Expression list = new NumberExpression(new ListResult(DATA));
        assertEquals("2.5", eval(new QuantileFunc(Arrays.asList(list, new DoubleValue(0.5)))));
        try {
            new QuantileFunc(Arrays.asList(list, BigIntValue.TWO)).evaluateNumeric(new EvalContext());
            fail();
        } catch (EvalException expected) {
        }
    }
}
