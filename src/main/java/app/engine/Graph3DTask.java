/*
 * Holds one 3D plotting job: the parsed function, the left-hand and two input variables, the
 * relation operator, branches, source input and two axis ranges. countBranches and the nested
 * Form3D classifier derive values from these fields.
 */
package app.engine;

import java.util.List;
import java.util.Set;

import config.RelationType;
import eval.Node;
import eval.Variable;
import expr.NamedFunction;

public class Graph3DTask {
    public Node func;
    public NamedFunction leftVar;
    public NamedFunction var0;
    public NamedFunction var1;
    public Set vars;
    public int line;
    public RelationType op;
    public List branches;
    public int idx;
    public String input;
    public Form3D type;
    public GraphRange range0;
    public GraphRange range1;

    /**
     * Never returns less than 1. A null or empty branch list both count as one branch, and
     * otherwise the list size is used.
     */
    public int countBranches() {
        List branches = this.branches;
        if (branches == null) {
            return 1;
        }
        return Math.max(1, branches.size());
    }

    public String toString() {
        Node func = this.func;
        NamedFunction leftVar = this.leftVar;
        NamedFunction var0 = this.var0;
        NamedFunction var1 = this.var1;
        Set vars = this.vars;
        int line = this.line;
        RelationType op = this.op;
        List branches = this.branches;
        int idx = this.idx;
        String input = this.input;
        Form3D type = this.type;
        return "Graph3DTask [func=" + func + ", leftVar=" + leftVar + ", var0=" + var0 + ", var1=" + var1 + ", vars=" + vars + ", line=" + line + ", op=" + op + ", branches=" + branches + ", idx=" + idx + ", input=" + input + ", type=" + type + "]";
    }

    public static enum Form3D {
        Z_fXY, Y_fZX, X_fYZ;

        /**
         * Ranks var2 against the other two through compareWith. If var2 compares greater than
         * both, the form is Z_fXY; if greater than neither, it is X_fYZ. If it is greater than
         * exactly one, either way round gives Y_fZX.
         */
        public static Form3D detect(Variable var0, Variable var1, Variable var2, boolean strict) {
            if (var2.compareWith(var0) > 0) {
                if (var2.compareWith(var1) > 0) {
                    return Z_fXY;
                }
                return Y_fZX;
            }
            if (var2.compareWith(var1) > 0) {
                return Y_fZX;
            }
            return X_fYZ;
        }
    }
}
