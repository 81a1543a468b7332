/*
 * Base for two-operand numeric expressions. evaluateWith, derivative and substitute each process
 * both operands first. They then pass the two partial results to a subclass hook (combineResults,
 * combineOperands or rebuildWith), which forms the answer. The operands sit in the inherited left
 * and right fields and are cast to Expression on each use, so both must be Expression instances.
 */
package expr;

import app.expr2.AbstractBinaryExpression;
import config.AnchorToken;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;

public abstract class BinaryFunction extends AbstractBinaryExpression implements Expression {
    
    public BinaryFunction(Expression arg0,Expression arg1) {
        super(arg0,arg1);
    }

    public BinaryFunction(Expression arg0,Expression arg1,AnchorToken token) {
        super(arg0,arg1,token);
    }
     
    @Override
    public LimitValue evaluateWith(LimitPoint point) throws EvalException {
        LimitValue leftResult = ((Expression)left).evaluateWith(point);
        LimitValue rightResult = ((Expression)right).evaluateWith(point);
        return combineResults(leftResult, rightResult, point);
    }

    @Override
    public Expression derivative(Variable x) throws EvalException {
        Expression leftDerivative = ((Expression)left).derivative(x);
        Expression rightDerivative = ((Expression)right).derivative(x);
        return combineOperands(leftDerivative,rightDerivative);
    }
    
    @Override 
    public Node.ArgumentType type() {
        return Node.ArgumentType.Number;
    }

    @Override
    public Expression substitute(Variable var, Node value) throws EvalException {
        Expression leftResult = ((Expression)left).substitute(var,value);
        Expression rightResult = ((Expression)right).substitute(var,value);
        // Identity comparison: when neither side changed, the same node is returned and no new
        // object is built.
        if (leftResult == left && rightResult == right) return this;
        return rebuildWith(leftResult,rightResult);
    }

    protected abstract Expression combineOperands(Expression leftResult,Expression rightResult) throws EvalException;

    protected abstract LimitValue combineResults(LimitValue leftResult,LimitValue rightResult, LimitPoint point) throws EvalException;

    protected abstract Expression rebuildWith(Expression leftResult, Expression rightResult);
}
