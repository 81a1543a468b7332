/*
 * Wraps a matrix expression so the brackets read from the source token are kept. format surrounds
 * the inner text with the token's prefix and suffix. appendTo ignores them and adds plain round
 * brackets only when precedence requires it. Evaluation, substitution and simplification pass
 * straight to the wrapped expression.
 */
package algebra;

import app.expr2.ExpressionWrapper;
import config.BracketToken;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * Keeps the written brackets for formatting only. Evaluation delegates to the wrapped expression,
 * and substitute and simplify return the inner result without this wrapper.
 */
public class Parenthesized extends ExpressionWrapper implements Expression
{
  private String prefix;
  private String suffix;
  private BracketToken token;

  public Parenthesized(Expression wrapped, BracketToken token)
  {
    super(wrapped);
    // Prefix and suffix are read from the token once, at construction. format uses these fields,
    // while getInfo still returns the token itself.
    prefix = token.prefix;
    suffix = token.suffix;
    this.token = token;
  }

  @Override
  public int precedence()
  {
    return 190;
  }

  @Override
  public Matrix2 toMatrix() throws EvalException
  {
    return ((Expression)wrapped).toMatrix();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof Parenthesized) {
      return matchesStrict((Parenthesized)obj);
    }
    else {
      return false;
    }
  }

  public String getPrefix()
  {
    return prefix;
  }

  @Override
  public BracketToken getInfo()
  {
    return token;
  }

  public String getSuffix()
  {
    return suffix;
  }

  @Override
  public ArgumentType type()
  {
    return ArgumentType.Matrix;
  }

  @Override
  public void appendTo(StringBuilder sb, int prec)
  {
    // When the inner expression binds at least as tightly as the caller's level, no brackets are
    // written. Otherwise it is wrapped in round brackets and rendered at level 0. For example, an
    // inner precedence of 130 under a caller level of 140 gets brackets.
    if (((Expression)wrapped).precedence() >= prec) {
      ((Expression)wrapped).appendTo(sb, prec);
    }
    else {
      sb.append("(");
      ((Expression)wrapped).appendTo(sb, 0);
      sb.append(")");
    }
  }


  @Override
  public boolean equalsShallow(Node other)
  {
    if (other instanceof Parenthesized) {
      return matchesStrict((Parenthesized)other);
    }
    else {
      return false;
    }
  }

  @Override
  public String format(boolean round)
  {
    String op = ((Expression)wrapped).format(round);
    return prefix + op + suffix;
  }

  @Override
  public Expression substitute(Variable var, Node expr) throws EvalException
  {
    return ((Expression)wrapped).substitute(var, expr);
  }

  @Override
  public Expression simplify() throws EvalException
  {
    return ((Expression)wrapped).simplify();
  }

  @Override
  public Matrix2 evaluateNumeric(EvalContext ctx) throws EvalException
  {
    return ((Expression)wrapped).evaluateNumeric(ctx);
  }
}
