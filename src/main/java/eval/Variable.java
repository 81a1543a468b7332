/*
 * A named variable with an optional index node, used as a leaf in expressions and as the key for
 * context lookups. equals, equalsShallow and substitute compare kind, name and index shallowly,
 * and equalsExactly compares the index exactly. hashCode uses only the name, and compareWith
 * orders by kind, then name, then index text. An indexed variable with no binding of its own falls
 * back to the unindexed matrix variable and picks an element by 1-based index.
 */
package eval;

import algebra.ListResult;
import algebra.Matrix2;
import algebra.MatrixOfRows;
import algebra.MatrixVariable;
import calc.expr.BigIntValue;
import calc.expr.Expr;
import config.VariableInfo;
import config.Visitable;
import expr.Expression;
import expr.NamedFunction;

public class Variable implements Node, Comparable, Visitable {
	public enum Kind {Normal, Substitute, Fixed};
	protected String name;
	protected Node index;
	protected VariableInfo info;
	
	public Variable(String name, Node index) {
		this.name = name;
		this.index = index;
	}
	public int precedence() {
		return 200;
	}
	/**
	 * Kinds must match, then names; indexes match when they are the same object, including both
	 * null, or are exactly equal.
	 */
	public boolean equalsExactly(Node other) {
		if (other instanceof Variable) {
			Variable var = (Variable)other;
			if (!getKind().equals(var.getKind()))
				return false;
			if (!name.equals(var.name))
				return false;
			if (index == var.index)
				return true;
			if ((index != null) && index.equalsExactly(var.index))
				return true;
		}
		return false;
	}
	/**
	 * An Expression index counts as one subscript and a ListResult as its size; any other index
	 * counts as zero, which makes resolveIndexed return null.
	 */
	public int getIndexCount() {
		if (index == null)
			return 0;
		if (index instanceof Expression)
			return 1;
		if (index instanceof ListResult)
			return ((ListResult)index).size();
		return 0;		
	}
	/**
	 * Indexes are 1-based: x[2] on a list picks item 1, and m[2,3] on a MatrixOfRows picks element
	 * (1,2). An index that evaluates to 0 or below, or a binding that is not an
	 * algebra.Expression, yields null.
	 */
	protected Node resolveIndexed(Variable simple, EvalContext context)
		throws EvalException {
		Node ref = context.lookup(simple);
		if (ref instanceof algebra.Expression) {
			algebra.Expression refExpr = (algebra.Expression)ref;
	    	Matrix2 matrix = refExpr.toMatrix();
	    	int icnt = getIndexCount();
	    	if (icnt == 1) {
	    		int idx = getIndexValue(context,0);
	    		if (idx > 0) {
		    		if (matrix instanceof ListResult)
		    			return ((ListResult)matrix).getItem(idx - 1);
		    		// A single index on a MatrixOfRows selects a whole row.
		    		if (matrix instanceof MatrixOfRows) {
		    			return matrix.getRow(idx - 1);
		    		}
	    		}
	    	} else if (icnt == 2) {
	    		if (matrix instanceof MatrixOfRows) {
		    		int idx1 = getIndexValue(context,0);
		    		int idx2 = getIndexValue(context,1);
		    		if ((idx1 > 0) && (idx2 > 0)) {
		    			return matrix.getElement(idx1 - 1, idx2 - 1);
		    		}
	    		}
	    	}
 		}
    	return null;
	}
	public VariableInfo getInfo() {
		return info;
	}
	public Node getIndex() {
		return index;
	}
	/**
	 * Returns the binding or null; unlike evaluateNumeric, it does not throw for an undefined
	 * variable.
	 */
	public Node resolve(EvalContext context) throws EvalException {
    	Node ref = context.lookup(this);
    	if ((ref == null) && (index != null)) {
    		/* Look up the unindexed name and apply the index to it. */
        	ref = resolveIndexed(new MatrixVariable(name, null), context);
    	}
    	return ref;
    }
/**	Get this variable as a matrix variable.
 */
	public MatrixVariable asSubscripted() {
		if (this instanceof MatrixVariable) {
			return (MatrixVariable)this;
		}
		return new MatrixVariable(this);
	}
	public NamedFunction asLinkedVariable() {
		if (this instanceof NamedFunction)
			return (NamedFunction)this;
		return new NamedFunction(this);
	}
	/**
	 * Replaces this node with expr when var matches shallowly; otherwise returns this unchanged.
	 */
	public Node substitute(Variable var, Node expr) throws EvalException {
		if (matchesShallow(var))
			return expr;
		return this;
	}
	public Node simplify() throws EvalException {
		return this;
	}
	public int compareTo(Object other) {
		return compareWith((Variable)other);
	}
	/**
	 * Consistent with hashCode, since variables that match shallowly always have the same name.
	 */
	public boolean equals(Object a) {
		if (a instanceof Variable)
			return matchesShallow((Variable)a);
		return false;
	}
	/**
	 * Lookup order is this variable, then, for an indexed variable, the unindexed matrix variable
	 * with the index applied; if both fail, UndefinedVariableException is thrown.
	 */
	public Reference evaluateNumeric(EvalContext context) throws EvalException {
		Node ref = context.lookup(this);
		Variable var = this;
		if ((ref == null) && (index != null)) {
			/* Look up the unindexed name and apply the index to it. */
			var = new MatrixVariable(name, null);
        	ref = resolveIndexed(var, context);
    	}
		if (ref == null)
			throw new UndefinedVariableException(this);
		// A Reference binding is evaluated directly. Any other binding is evaluated between
		// context.enter and a rebinding of the same node in finally, which runs even if evaluation
		// throws.
		if (ref instanceof Reference)
			return ref.evaluateNumeric(context);
		try {
			context.enter(var);
			return ref.evaluateNumeric(context);
		} finally {
			context.bind(var, ref);
		}
	}
	public String getName() {
		return name;
	}
	public int hashCode() {
		return name.hashCode();
	}
	public Kind getKind() {
		return Kind.Normal;
	}
	/**
	 * Kinds order by enum declaration (Normal, Substitute, Fixed). With equal names, an unindexed
	 * variable sorts before an indexed one, and two indexes compare by their toString text.
	 */
	public int compareWith(Variable var) {
		int comp = getKind().compareTo(var.getKind());
		if (comp != 0)
			return comp;
		comp = name.compareTo(var.name);
		if (comp != 0)
			return comp;
		if (index == null) {
			if (var.index == null)
				return 0;
			return -1;
		}
		if (var.index == null)
			return 1;
		return index.toString().compareTo(var.index.toString());
	}
	public String toString() {
		return format(false);
	}
	public ArgumentType type() {
		return ArgumentType.Variable;
	}
	/**
	 * The index is written without brackets when its precedence is 190 or it is a nonnegative
	 * BigIntValue: x with index 2 prints x2, while x with index -1 prints x[-1].
	 */
	public void appendTo(StringBuilder sb, int level) {
		sb.append(name);
		if (index == null)
			return;
		if (index.precedence() == 190) {
			index.appendTo(sb, 190);
			return;
		}
		if ((index instanceof BigIntValue) && (((BigIntValue)index).signum() >= 0)) {
			index.appendTo(sb, 190);
			return;
		}
		sb.append("[");
		index.appendTo(sb, 0);
		sb.append("]");		
	}
	public boolean equalsShallow(Node other) {
		if (other instanceof Variable)
			return matchesShallow((Variable)other);
		return false;
	}
	public String format(boolean pseudo) {
		if (index == null)
			return name;
		if (index.precedence() == 190)
			return name + index.format(pseudo);
		if ((index instanceof BigIntValue) && (((BigIntValue)index).signum() >= 0))
			return name + index.format(pseudo);
		return name + "[" + index.format(pseudo) + "]";
	}
	protected boolean matchesShallow(Variable var) {
		if (!getKind().equals(var.getKind()))
			return false;
		if (!name.equals(var.name))
			return false;
		if (index == var.index)
			return true;
		if ((index != null) && index.equalsShallow(var.index))
			return true;
		return false;
	}
	/**
	 * Returns 0 for a missing index, an out-of-range position, or a value that is not a
	 * BigIntValue; a single Expression index answers only position 0.
	 */
	public int getIndexValue(EvalContext context, int ix) throws EvalException {
		if (index == null)
			return 0;
		if ((index instanceof Expression) && (ix == 0)) {
			expr.Expression expr = (expr.Expression)index;
			Expr value = expr.evaluateNumeric(context);
			if (value instanceof BigIntValue)
				return ((BigIntValue)value).getValue().intValue();
		} else if (index instanceof ListResult) {
			ListResult result = (ListResult)index;
			if (ix < result.size()) {
				Expr value = result.getItem(ix).evaluateNumeric(context);
				if (value instanceof BigIntValue)
					return ((BigIntValue)value).getValue().intValue();
			}
		}
		return 0;
	}
	public Variable(String name, Node index, VariableInfo info) {
		this.name = name;
		this.index = index;
		this.info = info;
	}
}
