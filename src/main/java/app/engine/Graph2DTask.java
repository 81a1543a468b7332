/*
 * Holds the mutable state of one 2D plotting job: input, label, parsed function, variables,
 * branches, range, and links to a parent and a child task. isSimple and the nested Form2D
 * classifier derive the job's properties from its form and variable names.
 */
package app.engine;

import java.util.List;
import java.util.Set;

import eval.Node;
import eval.Variable;
import expr.NamedFunction;

public class Graph2DTask {
    public boolean active;
    public boolean derived;
    public boolean hidden;
    public String input;
    public String label;
    public List branches;
    public Node func;
    public NamedFunction var0;
    public NamedFunction var1;
    public Set vars;
    public boolean reversed;
    public GraphRange range;
    public Graph2DTask parent;
    public Graph2DTask child;
    public Form2D type;

    /**
     * Point-pair tasks are always simple. Any other task is simple only when vars is non-null with
     * at most two entries, so a null set gives false.
     */
    public boolean isSimple() {
        if (type == Form2D.P_xy) {
            return true;
        }
        Set vars = this.vars;
        return vars != null && vars.size() <= 2;
    }

    public static enum Form2D {
        Y_fX, X_fY, R_fA, X_fT, Y_fT, P_xy;

        /**
         * Tests the lowercased name of var1 in order: a θ prefix gives R_fA, then a y prefix gives
         * X_fY. A t prefix, only when strict is false, consults var0: y gives Y_fT and x gives
         * X_fT. Everything else falls back to Y_fX, so var0 x with var1 T gives X_fT, or Y_fX
         * under strict.
         */
        public static Form2D detect(Variable var0, Variable var1, boolean strict) {
            String name = var1.getName().toLowerCase();
            boolean startsWithTheta = name.startsWith("\u03b8");
            boolean startsWithY = name.startsWith("y");
            boolean startsWithT = name.startsWith("t");
            if (startsWithTheta) {
                return R_fA;
            }
            if (startsWithY) {
                return X_fY;
            }
            if (startsWithT && !strict) {
                String name0 = var0.getName().toLowerCase();
                if (name0.startsWith("y")) {
                    return Y_fT;
                }
                if (name0.startsWith("x")) {
                    return X_fT;
                }
            }
            return Y_fX;
        }
    }
}
