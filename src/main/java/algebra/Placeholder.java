/*
 * Stands for an unknown matrix expression that is identified only by its text. It has no value, so
 * toMatrix and numeric evaluation both throw. equalsExactly, equalsShallow and hashCode all work
 * on the formatted text, so they agree with one another.
 */
package algebra;

import config.Derivation;
import config.Visitable;
import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

/**
 * Placeholder with no value: toMatrix and evaluate always throw, while substitute and
 * simplify return this same instance unchanged.
 */
public class Placeholder implements Expression, Visitable
{
  private String text;
  private Derivation context;

  public Placeholder(String text, Derivation context)
  {
    this.text = text;
    this.context = context;
  }

  @Override
  public int precedence()
  {
    return 190;
  }

  @Override
  public boolean equalsExactly(Node other)
  {
    if (!(other instanceof Placeholder)) return false;

    // Two placeholders match when their formatted text matches. A null text and an empty text both
    // format as "?", so they compare equal and share a hash code.
    return format(false).equals(other.format(false));
  }

  @Override
  public Matrix2 toMatrix() throws EvalException
  {
    throw new EvalException("Unknown expression");
  }

  @Override
  public Derivation getInfo()
  {
    return context;
  }

  public String getText()
  {
    return text;
  }

  @Override
  public int hashCode()
  {
    return format(false).hashCode();
  }

  @Override
  public String toString()
  {
    return format(false);
  }

  @Override
  public ArgumentType type()
  {
    return ArgumentType.Matrix;
  }

  @Override
  public void appendTo(StringBuilder sb, int prec)
  {
    // appendTo writes the bare text, for example x, while format wraps the same text as ?x?. An
    // empty or null text writes nothing here.
    if ((text != null) && (text.length() > 0)) {
      sb.append(text);
    }
  }

  @Override
  public boolean equalsShallow(Node other)
  {
    if (!(other instanceof Placeholder)) return false;

    return format(false).equals(other.format(false));
  }

  @Override
  public String format(boolean round)
  {
    if ((text == null) || (text.length() == 0)) {
      return "?";
    }
    else {
      return "?" + text + "?";
    }
  }

  @Override
  public Expression substitute(Variable var, Node expr)
  {
    return this;
  }

  @Override
  public Expression simplify()
  {
    return this;
  }

  @Override
  public Matrix2 evaluateNumeric(EvalContext ctx) throws EvalException
  {
    throw new EvalException("Unknown expression");
  }
}
