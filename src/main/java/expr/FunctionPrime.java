/*
 * Prints the derivative of a function application as the function name, a prime marker, and the
 * argument in parentheses. appendTo always uses the U marker and ignores the parent precedence.
 * format chooses U or T according to the unicode flag.
 */
package expr;

public class FunctionPrime extends Prime {
    public FunctionPrime(FunctionNode op, eval.Variable wrt, boolean derivative, config.ExpressionMetadata parent) {
        super(op, wrt, derivative, parent);
    }

    @Override
    public void appendTo(StringBuilder sb, int parentPrecedence) {
        FunctionNode expr = (FunctionNode) operand;
        sb.append(expr.getName());
        sb.append(config.FunctionTypes.U.text());
        sb.append('(');
        ((Expression) expr.getArgument()).appendTo(sb, 0);
        sb.append(')');
    }

    @Override
    public String format(boolean unicode) {
        String sup = (unicode ? config.FunctionTypes.U : config.FunctionTypes.T).text();
        FunctionNode expr = (FunctionNode) operand;
        return expr.getName()+sup+"("
                +((Expression) expr.getArgument()).format(unicode)+")";
    }
}
