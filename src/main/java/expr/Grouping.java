/*
 * A fixed named variable that may stand for a body expression. When a body is present, derivative,
 * substitute, simplify and evaluateNumeric all act on the body, so the name behaves as an alias
 * for it. Without a body, the derivative is zero, substitution and simplification return the node
 * itself, and numeric evaluation asks the context for a value.
 */
package expr;

public class Grouping extends NamedFunction {
    protected Expression body;

    public Grouping(String name, eval.Node index, Expression body) {
        super(name, index);
        this.body = body;
    }

    public Grouping(String name, eval.Node index, Expression body, config.VariableInfo info) {
        super(name, index, info);
        this.body = body;
    }

    @Override
    public Expression derivative(eval.Variable wrt) throws eval.EvalException {
        if (body != null) {
            return body.derivative(wrt);
        }
        return calc.expr.BigIntValue.ZERO;
    }

    @Override
    public Expression substitute(eval.Variable variable, eval.Node value) throws eval.EvalException {
        if (body != null) {
            return body.substitute(variable, value);
        }
        return this;
    }

    @Override
    public Expression simplify() throws eval.EvalException {
        if (body != null) {
            return body.simplify();
        }
        return this;
    }

    @Override
    public calc.expr.Expr evaluateNumeric(eval.EvalContext ctx) throws eval.EvalException {
        if (body != null) {
            return body.evaluateNumeric(ctx);
        }
        // With no body the value must come from the context. Anything other than a Reference,
        // including no entry at all, throws "No value".
        eval.Node ref = ctx.lookup(this);
        if (!(ref instanceof eval.Reference)) {
            throw new eval.EvalException("No value");
        }
        return ((eval.Reference)ref).compute();
    }

    @Override
    public int precedence() {
        return 200;
    }

    @Override
    public Kind getKind() {
        return Kind.Fixed;
    }

    @Override
    public NamedFunction asLinkedVariable() {
        return this;
    }

    @Override
    public algebra.MatrixVariable asSubscripted() {
        // The subscripted form is built from the body converted to a matrix, together with this
        // node's name and index.
        return new algebra.FixedMatrixVariable(name, index, algebra.MatrixUtils.toMatrix(body));
    }

    @Override
    public eval.Node resolve(eval.EvalContext ctx) {
        // Returns the body, which is null for a grouping built without one.
        return body;
    }

    public Expression getBody() {
        return body;
    }
}
