/*
 * Summation node Σ[i=a, b](body) driven by IteratedFunction's hooks. initialValue binds the index
 * to the lower value and returns zero as the starting total. hasNext compares the index with the
 * upper bound, elementValue or elementExpression computes the current term, and advance steps the
 * index by one. The index lives in the EvalContext, so advance and hasNext need initialValue to
 * have bound it first. For sum[i=1,3](i), the index takes 1, 2 and 3, and the test fails once it
 * reaches 4.
 */
package expr;

import algebra.MatrixUtils;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.RealValue;
import config.Options;
import eval.Assignment;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import limits.LimitPoint;
import limits.LimitValue;

public class Sum extends IteratedFunction {
    /**
     * Summation variable; null when the lower bound names none.
     */
    private NamedFunction index;
    /**
     * Start value; null when the lower bound is only a variable name.
     */
    private Expression lowerValue;
    /**
     * Lower bound as given, kept so that rebuild can pass it to a new Sum.
     */
    private Node lowerBound;
    private Expression upperBound;
    
    public Sum(Node lowerBound,Expression upperBound,Expression series) {
        this(lowerBound,upperBound,series,null);
    }
    
    public Sum(Node lowerBound, Expression upperBound, Expression operand, Options opt) {
        super("sum",operand,opt);
        // An assignment such as i=1 yields both the start value and, when its left side is a
        // NamedFunction, the index.
        if (lowerBound instanceof Assignment) {
            Assignment asg = (Assignment)lowerBound;
            Node var = asg.getLeft();
            if (var instanceof NamedFunction) {
                index = (NamedFunction)var;
            }
            lowerValue = (Expression)asg.getRight();
        }
        else if (lowerBound instanceof NamedFunction) {
            index = (NamedFunction)lowerBound;
        }
        else {
            lowerValue = MatrixUtils.toExpression(lowerBound);
        }
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    @Override
    protected Expression rebuild(Expression operand) {
        // Options are not passed on: the three-argument constructor builds the new node with null
        // options.
        return new Sum(lowerBound,upperBound,operand);
    }
       
    @Override
    public Node getStart() {
        return upperBound;
    }

    @Override
    public Node getEnd() {
        return lowerBound;
    }
    
    @Override
    protected Expr combineValues(Expr item, Expr total) {
        return total.coerceTo(item).add(total);
    }

    @Override
    protected Expression combineExpressions(Expression index, Expression total) throws EvalException {
        // Symbolic terms are added to the running total and simplified at each step.
        return new AddExpression(index,total).simplify();
    }

    @Override
    protected Expr elementValue(EvalContext context) throws EvalException {
        return ((Expression)argument).evaluateNumeric(context);
    }
    
    @Override
    protected Expression elementExpression(EvalContext context) throws EvalException {
        // evaluate the body
        Expression body = (Expression)argument;
        // The body is specialised to the index's current value, so each term is simplified on its
        // own.
        Expression newBody = body.substitute(index,context.lookup(index));
        return newBody.simplify();
    }    

    @Override
    protected void advance(EvalContext context) {
        RealValue current = (RealValue)context.lookup(index);
        RealValue next = current.add(BigIntValue.ONE);
        context.bind(index,next);
    }
        
    @Override
    protected boolean hasNext(EvalContext context) throws EvalException {
        Expression cond = upperBound;
        if (cond == null) throw new EvalException("Postcondition is missing");
        // The upper bound is re-evaluated on each test against the current context, and it must
        // yield a real value.
        Expr test = cond.evaluateNumeric(context);
        if (!(test instanceof RealValue)) {
            throw new EvalException("Expected real value");
        }
        RealValue var = (RealValue)context.lookup(index);
        int comp = var.compareTo3((RealValue)test);
        // The bound is inclusive: an index equal to the upper value still runs.
        return comp <= 0;
    }        

    @Override
    protected Expr initialValue(EvalContext context) throws EvalException {        
        if (index == null || lowerValue == null) throw new EvalException("Precondition is missing");
        Expr test = lowerValue.evaluateNumeric(context);
        if (!(test instanceof RealValue)) {
            throw new EvalException("Expected real value");
        }
        context.bind(index,test);
        return BigIntValue.ZERO;
    }

    @Override
    protected Expr transformNumber(Expr value) {
        return value;
    }

    @Override
    protected Expression derive(Expression der) throws EvalException {
        // Derivatives and limits of sums are not handled; both hooks throw.
        throw new EvalException();    
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue limit, LimitPoint point) throws EvalException {
        throw new EvalException();
    }

    @Override
    protected Expression simplifyOperand(Expression newArg) {        
        // Symbolic operands are left as they are.
        return newArg;
    }

    @Override
    public void appendTo(StringBuilder b, int prec) {
        // Always printed with the Σ sign; a missing index, start or bound prints as ?.
        b.append("\u03a3");
        b.append("[");
        if (index != null) index.appendTo(b,21);
        else b.append("?");
        b.append("=");
        if (lowerValue != null) lowerValue.appendTo(b,21);
        else b.append("?");
        b.append(",");
        if (upperBound != null) upperBound.appendTo(b,11);
        else b.append("?");
        b.append("]");
        b.append("(");
        argument.appendTo(b,0);
        b.append(")");
    }
    
    @Override
    public String format(boolean simple) {
        StringBuilder b = new StringBuilder();
        // With simple set the Σ sign is used, otherwise the word sum.
        if (simple) b.append("\u03a3");
        else b.append("sum");
        b.append("[");
        if (index != null) b.append(index.format(simple));
        else b.append("?");
        b.append("=");
        if (lowerValue != null) b.append(lowerValue.format(simple));
        else b.append("?");
        b.append(", ");
        if (upperBound != null) b.append(upperBound.format(simple));
        else b.append("?");
        b.append("]");
        String format = argument.format(simple);
        // A body that already starts with a parenthesis is not wrapped again.
        if (format.charAt(0) == '(') b.append(format);
        else {
            b.append("(");
            b.append(format);
            b.append(")");
        }
        return b.toString();
    }
    
}
