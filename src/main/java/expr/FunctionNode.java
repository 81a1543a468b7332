/*
 * Serves as the base for one-argument named functions. Each public operation first recurses into
 * the inherited argument, cast to Expression, then passes the result to a subclass hook. derive
 * gets the argument's derivative, simplifyOperand its simplified form, evaluateWithDomain its
 * limit, transformNumber each numeric value, and rebuild a substituted argument. derivative,
 * simplify and evaluateNumeric throw EvalException when argument is null.
 */
package expr;

import app.expr2.NamedFunction;
import app.terms.ItemList;
import app.terms.TermSet;
import calc.expr.Expr;
import config.Options;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import limits.LimitPoint;
import limits.LimitValue;
import java.util.ArrayList;
import java.util.List;

public abstract class FunctionNode extends NamedFunction implements Expression {
  @Override
  public LimitValue evaluateWith(LimitPoint pt) throws EvalException {
    return evaluateWithDomain(((Expression) argument).evaluateWith(pt), pt);
  }

  @Override
  public Expression derivative(Variable pt) throws EvalException {
    if (argument == null) throw new EvalException();
    // The subclass sees only the argument's derivative, not the argument itself.
    return derive(((Expression) argument).derivative(pt));
  }

  @Override
  public Expression substitute(Variable genericVar, Node t) throws EvalException {
    Expression expr = (Expression) argument;
    expr = expr.substitute(genericVar, t);
    // This is an identity check: if the same argument object comes back, nothing was replaced, so
    // this node is reused rather than rebuilt.
    if (expr == argument) return this;
    return rebuild(expr);
  }

  @Override
  public ArgumentType type() {
    return ArgumentType.Number;
  }

  @Override
  public Expression simplify() throws EvalException {
    if (argument == null) throw new EvalException();
    return simplifyOperand(((Expression) argument).simplify());
  }

  @Override
  public Expr evaluateNumeric(EvalContext context) throws EvalException {
    if (argument == null) throw new EvalException();
    Expr expr = ((Expression) argument).evaluateNumeric(context);
    // A list result is mapped term by term and flattened one level. For terms a and b, where b's
    // transform is the list [c, d], the TermSet holds f(a), c, d.
    if (expr instanceof ItemList) {
      ItemList numberList = (ItemList) expr;
      List<Expr> complist = new ArrayList<>();
      for (Expr flist : (List<Expr>) numberList.getTerms()) {
        Expr flatter = transformNumber(flist);
        if (flatter instanceof ItemList) {
          // Reassigning numberList does not disturb the loop, whose iterator came from the
          // original list.
          numberList = (ItemList) flatter;
          complist.addAll(numberList.getTerms());
        }
        else complist.add(flatter);
      }
      return new TermSet(complist);
    }
    return transformNumber(expr);
  }

  protected abstract Expression rebuild(Expression paramExpression) throws EvalException;

  protected abstract Expr transformNumber(Expr paramExpr) throws EvalException;

  protected abstract Expression derive(Expression paramExpression) throws EvalException;

  protected abstract LimitValue evaluateWithDomain(LimitValue paramLimitValue, LimitPoint paramLimitPoint) throws EvalException;

  protected abstract Expression simplifyOperand(Expression paramExpression) throws EvalException;

  public FunctionNode(String name, Expression g) {
    super(name, g);
  }

  public FunctionNode(String name, Expression g, Options options) {
    super(name, g, options);
  }
}
