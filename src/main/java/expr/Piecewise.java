/*
 * Piecewise function cond(value|condition, ...) holding parallel lists of branch values and
 * conditions. Substitution and simplification process the conditions first and drop each branch
 * whose condition becomes FALSE, returning the empty set when none remain. Numeric evaluation uses
 * the first condition that evaluates true. Because the branches live in lists rather than in the
 * single FunctionNode argument, this class overrides derivative, substitute, simplify and printing
 * itself, and the single-operand hooks throw.
 */
package expr;

import app.expr2.ListUtil;
import app.expr2.NamedFunction;
import app.terms.EmptySet;
import app.terms.ItemList;
import app.terms.TermSet;
import calc.expr.BooleanValue;
import calc.expr.Expr;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Scalar;
import eval.Variable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import limits.LimitPoint;
import limits.LimitValue;

public class Piecewise extends FunctionNode {
    /**
     * Branch values, parallel to conditions: entry i applies when condition i holds.
     */
    private List operands;
    private List conditions;
    
    public Piecewise(List exprs, List cond) {
        // The inherited argument is null; both lists are stored as given, not copied.
        super("cond",null);
        operands = exprs;
        conditions = cond;
    }
    
    @Override
    public Expression derivative(Variable x) throws EvalException {
        List ders = new ArrayList();
        for (int i=0;i<operands.size();i++) {
            Expression e = (Expression)operands.get(i);
            ders.add(e.derivative(x));
        }
        return new Piecewise(ders,conditions);
    }
    
    @Override
    protected Expression rebuild(Expression operand) throws EvalException {
        throw new EvalException("Not allowed");
    }

    public List getConditions() {
        return conditions;
    }

    public List getOperands() {
        return operands;
    }
    
    @Override
    protected boolean matchesStrict(NamedFunction func) {
        if (!(func instanceof Piecewise)) return false;
        Piecewise p = (Piecewise)func;
        // A strict match needs equal operand lists and equal condition lists, in the same order.
        if (!operands.equals(p.operands)) return false;
        return conditions.equals(p.conditions);
    }

    @Override
    protected boolean matchesLoose(NamedFunction func) {
        if (!(func instanceof Piecewise)) return false;
        Piecewise p = (Piecewise)func;
        if (!ListUtil.matchesAll(operands,p.operands)) return false;
        return ListUtil.matchesAll(conditions,p.conditions);
    }

    @Override
    public int hashCode() {
        // The hash is cached in the inherited hash field, with 0 meaning not yet computed, so
        // lists whose hashes XOR to 0 are rehashed on every call.
        if (hash == 0) hash = operands.hashCode() ^
                               conditions.hashCode();
        return hash;
    }
 
    @Override
    protected Expr transformNumber(Expr value) {
        return value;
    }

    @Override
    protected Expression derive(Expression der) throws EvalException {
        throw new EvalException("Not allowed");
    }

    @Override
    protected LimitValue evaluateWithDomain(LimitValue limit, LimitPoint point) throws EvalException {
        throw new EvalException("Not supported");
    }

    @Override
    protected Expression simplifyOperand(Expression newArg) throws EvalException {
        throw new EvalException("Not allowed");
    }

    @Override
    public void appendTo(StringBuilder b, int prec) {
        b.append(name);
        b.append("(");
        for (int i=0;i<operands.size();i++) {
            if (i > 0) b.append(",");
            Expression e = (Expression)operands.get(i);
            // Each branch prints as value|condition, with branches separated by commas, as in
            // cond(a|p,b|q).
            e.appendTo(b,11);
            b.append("|");
            Scalar cond = (Scalar)conditions.get(i);
            cond.appendTo(b,11);
        }
        b.append(")");
    }

    @Override
    public String format(boolean standard) {
        StringBuilder b = new StringBuilder();
        b.append(name);
        b.append("(");
        for (int i=0;i<operands.size();i++) {
            // Same layout as appendTo, but with a space after each comma.
            if (i > 0) b.append(", ");
            Expression e = (Expression)operands.get(i);
            b.append(e.format(standard));
            b.append("|");
            Scalar cond = (Scalar)conditions.get(i);
            b.append(cond.format(standard));
        }
        b.append(")");
        return b.toString();        
    }

    @Override
    public Expression substitute(Variable var, Node value) throws EvalException {
        List substCond = new ArrayList();
        // Conditions are substituted first so that branches whose condition becomes the constant
        // FALSE can be dropped together with their value.
        for (int i=0;i<conditions.size();i++) {
            Scalar cond = (Scalar)conditions.get(i);
            cond = (Scalar)cond.substitute(var,value);
            substCond.add(cond);
        }
        List substOp = new ArrayList();
        // i walks the operands and j the surviving conditions. Removing condition j shifts the
        // next one into its place, so j advances only when a branch is kept. With conditions
        // [FALSE, c], the first pass removes FALSE and skips operand 0, and the second keeps
        // operand 1 with c now at index 0.
        for (int i=0,j=0;i<operands.size();i++) {
            if (substCond.get(j) == BooleanValue.FALSE) {
                 substCond.remove(j);
            }
            else {
                Expression op = (Expression)operands.get(i);
                op = op.substitute(var,value);
                substOp.add(op);
                j++;
            }
        }
        // When every branch was dropped, the result is the empty set rather than an empty
        // Piecewise.
        if (substOp.size() == 0) return EmptySet.EMPTY;
        return new Piecewise(substOp,substCond);
    }

    @Override
    public Expression simplify() throws EvalException {
        // Same pruning as substitute, with simplify in place of substitution for both conditions
        // and values.
        List simpCond = new ArrayList();
        for (int i=0;i<conditions.size();i++) {
            Scalar cond = (Scalar)conditions.get(i);
            cond = (Scalar)cond.simplify();
            simpCond.add(cond);
        }        
        List simpOp = new ArrayList();
        for (int i=0,j=0;i<operands.size();i++) {
            if (simpCond.get(j) == BooleanValue.FALSE) {
                simpCond.remove(j);
            }
            else {
                Expression op = (Expression)operands.get(i);
                op = op.simplify();
                simpOp.add(op);
                j++;
            }
        }
        if (simpOp.size() == 0) return EmptySet.EMPTY;
        return new Piecewise(simpOp,simpCond);
    }

    @Override
    public Expr evaluateNumeric(EvalContext context) throws EvalException {
        List substOp = new ArrayList();
        for (int i=0;i<conditions.size();i++) {
            Scalar cond = (Scalar)conditions.get(i);
            // Conditions are tested in order and only the first that evaluates true is used; each
            // must evaluate to a BooleanValue, or the cast fails.
            if (((calc.expr.BooleanValue) cond.evaluateNumeric(context)).getValue()) {
                Expr result = ((Expression)operands.get(i)).evaluateNumeric(context);
                // A list result is flattened: each item is transformed and any list item has its
                // terms spliced in. The loop then stops at the break below.
                if (result instanceof ItemList) {
                    ItemList data = (ItemList)result;
                    List items = data.getTerms();
                    for (Iterator it = items.iterator();it.hasNext();) {
                        Expr item = (Expr)it.next();
                        item = transformNumber(item);
                        if (item instanceof ItemList) {
                            data = (ItemList)item;
                            substOp.addAll(data.getTerms());
                        }
                        else {
                            substOp.add(item);
                        }
                    }                
                } 
                else {
                    // A single non-list value is returned at once.
                    return transformNumber(result);
                }
                break;
            }            
        }
        // Exactly one collected item is returned bare. Zero items (which includes no condition
        // holding) or several items give a TermSet.
        if (substOp.size() == 1) return (Expr)substOp.get(0);
        return new TermSet(substOp);
    }

    
}
