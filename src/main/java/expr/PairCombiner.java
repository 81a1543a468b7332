/*
 * Rewriter for binary nodes that simplifies both operands first. When both reduce to plain numeric
 * Expr values, the supplied BinaryEvaluator computes the result. Otherwise the subclass's
 * combineFallback decides the result from the simplified operands.
 */
package expr;

import app.expr2.AbstractBinaryExpression;
import calc.expr.Expr;
import eval.EvalException;
import eval.Node;

public abstract class PairCombiner implements AbstractBinaryExpression.BinaryRewriter {
    private BinaryEvaluator evaluator;
    
    public PairCombiner(BinaryEvaluator eval) {
        evaluator = eval;
    }
    
    @Override
    public Node rewrite(Node first, Node second) throws EvalException {
        // Both nodes are cast to Expression, so this rewriter accepts only expression operands.
        return combinePair((Expression)first,(Expression)second);
    }
    
    public Expression combinePair(Expression first, Expression second) throws EvalException {
        Expression l1 = first.simplify();
        Expression l2 = second.simplify();            
        // both sides numeric: evaluate directly
        if (l1 instanceof Expr && l2 instanceof Expr) {
            Expr lv2 = (Expr)l2;
            Expr lvc2 = lv2.coerceTo((Expr)l1);
            Expr result = evaluator.combine(lvc2,lv2);
            return result.simplify();
        }
        else {
            return combineFallback(l1,l2);
        }
    }
    
    public abstract Expression combineFallback(Expression arg1,Expression arg2) throws EvalException;
}
