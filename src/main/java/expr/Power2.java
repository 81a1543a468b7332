/*
 * Prints a power of a function application in the form name^exponent(argument), with the exponent
 * placed between the name and the argument. appendTo passes 180 as the exponent's parent
 * precedence and 0 for the argument, which sits inside parentheses. format concatenates the
 * formatted parts without any precedence.
 */
package expr;

public class Power2 extends Power {
    public Power2(FunctionNode left, Expression right) {
        super(left, right);
    }

    public Power2(FunctionNode left, Expression right, config.AnchorToken additional) {
        super(left, right, additional);
    }

    @Override
    public void appendTo(StringBuilder sb, int parentPrecedence) {
        FunctionNode expr = (FunctionNode) left;
        sb.append(expr.getName());
        sb.append('^');
        ((Expression) right).appendTo(sb, 180);
        sb.append('(');
        ((Expression) expr.getArgument()).appendTo(sb, 0);
        sb.append(')');
    }

    @Override
    public String format(boolean unicode) {
        FunctionNode expr = (FunctionNode) left;
        return expr.getName()+"^"
                +((Expression) right).format(unicode)+"("
                +((Expression) expr.getArgument()).format(unicode)+")";
    }
}
