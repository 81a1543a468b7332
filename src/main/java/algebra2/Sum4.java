/*
 * Holds a product: a numeric coefficient, times NumberNode variables raised to symbolic exponents
 * (terms), times radicands taken to an integer root degree (rootTerms). evaluate multiplies out
 * exactly these three parts. Public arithmetic duplicates the object, changes the copy through the
 * private helpers, and then calls finish; the helpers merge exponents by adding or subtracting
 * them and merge radicands of one degree by multiplying them. reduce builds a fresh product in
 * several steps: it folds degree ±1 numbers into the coefficient, merges all rational radicands
 * into one radical of their least common degree, rationalizes that radical and pulls perfect
 * powers out of it, and drops zero exponents. The printers write the coefficient, the variables
 * and then the radicals, in that order.
 */
package algebra2;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import calc.expr.BigIntValue;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.EvalException;
import eval.UnsupportedOpException;
import expr.Expression;
import expr.NumberNode;
import app.expr2.ListUtil;

public class Sum4 extends Expr {

    /**
     * Variables are compared by toString, so two nodes that print the same share one entry. Terms
     * are therefore ordered, and printed, lexicographically by that text.
     */
    private static final Comparator KEY_ORDER = (Comparator<NumberNode>)
            (l, r) -> l.toString().compareTo(r.toString());

    /**
     * A zero coefficient makes reduce return zero whatever the other factors are.
     */
    protected calc.expr.Expr coefficient;
    /**
     * Maps each variable to its exponent; a variable with no entry counts as exponent 0 in
     * divideTerm.
     */
    protected SortedMap terms = new TreeMap<>(KEY_ORDER);
    /**
     * Maps each root degree to its radicand, in ascending degree. Several radicands of one degree
     * are kept as their product, through addRoot.
     */
    private final SortedMap rootTerms = new TreeMap();

    public Sum4() {
        this.coefficient = BigIntValue.ONE;
    }

    public Sum4(calc.expr.Expr a) {
        coefficient = a;
    }

    public Sum4(NumberNode var) {
        coefficient = BigIntValue.ONE;
        terms.put(var, Expr.ONE);
    }

    public Sum4(NumberNode var, Expr expr) {
        coefficient = BigIntValue.ONE;
        terms.put(var, expr);
    }

    /**
     * Stores the number as a radicand of the given degree, wrapped in its own finished Sum4, while
     * the outer coefficient stays 1.
     */
    public Sum4(int degree, calc.expr.Expr coefficient) {
        this.coefficient = BigIntValue.ONE;
        rootTerms.put(degree, new Sum4(coefficient).finish());
    }

    public Sum4(int degree, Expr expr) {
        coefficient = BigIntValue.ONE;
        rootTerms.put(degree, expr);
    }

    @Override
    public int signum() {
        // Only the coefficient's sign counts; the variables and radicands are not inspected.
        return coefficient.signum();
    }

    /**
     * Division subtracts exponents. A missing variable counts as exponent 0, so it enters with the
     * negated exponent; for example, dividing by x^2 stores x with exponent -2.
     */
    private void divideTerm(NumberNode var, Expr expr) {
        Expr old = (Expr) terms.get(var);
        if (old == null) {
            terms.put(var, expr.negate());
        } else {
            Expr difference = old.subtract(expr);
            terms.put(var, difference);
        }
    }

    private void divideConstant(calc.expr.Expr a) {
        coefficient = a.coerceTo(coefficient).divide(a);
    }

    /**
     * Merges the conjugate of the radicand at the same degree; divideBySum treats root factors
     * this way.
     */
    private void addRootCopy(Expr a, int degree) {
        addRoot(a.conjugate(), degree);
    }

    /**
     * Multiplication adds exponents: x^2 times x^3 stores x with exponent 2 + 3.
     */
    private void addTerm(NumberNode var, Expr expr) {
        Expr old = (Expr) terms.get(var);
        if (old == null) {
            terms.put(var, expr);
        } else {
            Expr sum = old.add(expr);
            terms.put(var, sum);
        }
    }

    private void multiplyConstant(calc.expr.Expr a) {
        coefficient = a.coerceTo(coefficient).multiply(a);
    }

    private Expr multiplyByProduct(Radical a) {
        // Changes this object. The radical's base joins the coefficient, and UNIT times its
        // exponent becomes a root factor of degree index. The simplified radicand is then
        // multiplied in: into the coefficient when it is numeric, or through multiplyBy when it is
        // symbolic. multiplyBy works on a duplicate that already carries these changes.
        multiplyConstant(a.base);
        addRoot(Expr.UNIT.multiply(a.exponent), a.index);
        Expression r = a.radicand.simplify();
        if (r instanceof calc.expr.Expr) {
            multiplyConstant((calc.expr.Expr) r);
            return this;
        }
        if (r instanceof Expr) {
            return multiplyBy((Expr) r);
        }
        throw new UnsupportedOpException(
                "Missing multiply case: " + r.getClass());
    }

    private void multiplyBySum(Sum4 sum) {
        // Merges another product into this one, factor by factor: coefficients multiply, exponents
        // of the same variable add, and radicands of the same degree multiply. The argument is
        // only read.
        multiplyConstant(sum.coefficient);
        for (Iterator<Entry<NumberNode, Expr>> term = sum.terms.entrySet().iterator();
                term.hasNext(); ) {
            Entry<NumberNode, Expr> entry = term.next();
            NumberNode var = entry.getKey();
            Expr expr = entry.getValue();
            addTerm(var, expr);
        }
        for (Iterator<Entry<Integer, Expr>> term = sum.rootTerms.entrySet().iterator();
                term.hasNext(); ) {
            Entry<Integer, Expr> entry = term.next();
            int degree = entry.getKey().intValue();
            Expr expr = entry.getValue();
            addRoot(expr, degree);
        }
    }

    @Override
    public int precedence() {
        // A bare coefficient, or a lone variable with coefficient 1, takes that part's own
        // precedence; the lone variable's exponent is not considered. Any other product ranks 140
        // without radicals and 130 with them.
        if (rootTerms.size() == 0) {
            if (terms.size() == 0) {
                return coefficient.precedence();
            }
            if (terms.size() == 1 && NumberUtils.isOne(coefficient)) {
                NumberNode var = (NumberNode) terms.firstKey();
                return var.precedence();
            }
            return 140;
        }
        return 130;
    }

    @Override
    public boolean isEqualTo(Expr a) {
        if (a instanceof Sum4) {
            Sum4 sum = (Sum4) a;
            // A strict match: equalsValue on the coefficient and Map.equals on both maps, which
            // relies on each exponent's and radicand's equals. isEquivalent below loosens this to
            // isSameValue and ListUtil.equalMaps.
            return coefficient.equalsValue(sum.coefficient)
                    && terms.equals(sum.terms)
                    && rootTerms.equals(sum.rootTerms);
        }
        return false;
    }

    @Override
    public boolean isEquivalent(Expr a) {
        if (a instanceof Sum4) {
            Sum4 sum = (Sum4) a;
            return coefficient.isSameValue(sum.coefficient)
                    && ListUtil.equalMaps(terms, sum.terms)
                    && ListUtil.equalMaps(rootTerms, sum.rootTerms);
        }
        return false;
    }

    @Override
    public Expr multiply(Expr a) {
        // multiplyBy returns a modified duplicate or a new object built from this one; finish then
        // settles the result.
        Expr product = multiplyBy(a);
        return product.finish();
    }

    @Override
    public Expr scale(calc.expr.Expr a) {
        // scale and negate change only the coefficient, and they change it on a duplicate.
        Sum4 sum = (Sum4) duplicate();
        sum.multiplyConstant(a);
        return sum.finish();
    }

    @Override
    public Expr negate() {
        Sum4 sum = (Sum4) duplicate();
        sum.coefficient = sum.coefficient.negate();
        return sum.finish();
    }

    @Override
    public Expr normalize() {
        return this;
    }

    @Override
    public Expr conjugate() {
        // Starts from 1 and divides by this. The coefficient becomes 1 divided by the old one,
        // each exponent is negated, and each radicand is conjugated at its degree.
        Sum4 sum = new Sum4();
        sum.divideBySum(this);
        return sum.finish();
    }

    @Override
    public Sum4 copy() {
        // The maps are new, but they hold the same coefficient, exponent and radicand objects as
        // the original.
        Sum4 sum = new Sum4();
        sum.coefficient = coefficient;
        sum.rootTerms.putAll(rootTerms);
        sum.terms.putAll(terms);
        return sum;
    }

    /**
     * Changes this object: the coefficient is divided, the exponents are subtracted, and the
     * radicands are merged in conjugated form.
     */
    void divideBySum(Sum4 sum) {
        divideConstant(sum.coefficient);
        for (Iterator<Entry<NumberNode, Expr>> term = sum.terms.entrySet().iterator();
                term.hasNext(); ) {
            Entry<NumberNode, Expr> entry = term.next();
            NumberNode var = entry.getKey();
            Expr expr = entry.getValue();
            divideTerm(var, expr);
        }
        for (Iterator<Entry<Integer, Expr>> term = sum.rootTerms.entrySet().iterator();
                term.hasNext(); ) {
            Entry<Integer, Expr> entry = term.next();
            int degree = entry.getKey().intValue();
            Expr expr = entry.getValue();
            addRootCopy(expr, degree);
        }
    }

    public SortedMap getTerms() {
        return terms;
    }

    public calc.expr.Expr getConstant() {
        return coefficient;
    }

    @Override
    public int hashCode() {
        return coefficient.hashCode() ^ terms.hashCode() ^ rootTerms.hashCode();
    }

    @Override
    public calc.expr.Expr evaluate() throws EvalException {
        // Multiplies the coefficient by each variable's numeric value raised to its evaluated
        // exponent, and by each radicand's value raised to 1/degree. For example, coefficient 2
        // with rootTerms {2: 3} gives 2·3^(1/2). The fraction 1/degree coerces the radicand's
        // value before pow.
        calc.expr.Expr value = coefficient;
        if (terms.size() > 0) {
            for (Iterator<Entry<NumberNode, Expr>> term = terms.entrySet().iterator();
                    term.hasNext(); ) {
                Entry<NumberNode, Expr> entry = term.next();
                NumberNode var = entry.getKey();
                Expr expr = entry.getValue();
                calc.expr.Expr exp = expr.evaluate();
                value = value.multiply(var.numericValue().pow(exp));
            }
        }
        if (rootTerms.size() > 0) {
            for (Iterator<Entry<Integer, Expr>> term = rootTerms.entrySet().iterator();
                    term.hasNext(); ) {
                Entry<Integer, Expr> entry = term.next();
                int degree = entry.getKey().intValue();
                Expr expr = entry.getValue();
                RealValue reciprocal = new Fraction(1, degree);
                value = value.multiply(reciprocal.coerceTo(expr.evaluate()).pow(reciprocal));
            }
        }
        return value;
    }

    public SortedMap getRootTerms() {
        return rootTerms;
    }

    Expr multiplyBy(Expr a) {
        // Dispatches on the factor's type. A Sum4 or a Radical is merged into a duplicate of this
        // object. A Sum3 is copied and handed this product through multiplyTerms. Any other
        // factor, such as an ImaginaryPower, becomes a degree-1 radicand of a duplicate.
        if (a instanceof Sum4) {
            Expr sum = duplicate();
            ((Sum4) sum).multiplyBySum((Sum4) a);
            return sum;
        }
        if (a instanceof Radical) {
            return ((Sum4) duplicate()).multiplyByProduct((Radical) a);
        }
        if (a instanceof Sum3) {
            Expr product = a.copy();
            Sum3 sum = (Sum3) product;
            sum.multiplyTerms(normalize());
            return sum;
        }
        if (a instanceof Power) {
            Power power = (Power) a;
            Expr base = multiply(power.getBase());
            return new Power(base, power.getExponent());
        }
        Expr sum = duplicate();
        ((Sum4) sum).addRoot(a, 1);
        return sum;
    }

    void addRoot(Expr a, int degree) {
        // The first radicand at a degree is stored normalized, and later ones multiply into it.
        // For example, adding 2 twice at degree 2 leaves the single radicand 2·2. This keeps at
        // most one radicand per degree.
        Expr old = (Expr) rootTerms.get(degree);
        if (old == null) {
            rootTerms.put(degree, a.normalize());
        } else {
            rootTerms.put(degree, old.multiply(a));
        }
    }

    @Override
    public Expr plusConstant(calc.expr.Expr a) {
        return super.plusConstant(a);
    }

    /**
     * Lists the variable and radical parts without the coefficient, e.g. x^2*3_2* for x squared
     * times the square root of 3. Products that differ only in their coefficient therefore give
     * the same key.
     */
    public String toKeyString() {
        StringBuilder buf = new StringBuilder();
        for (Iterator<Entry<NumberNode, Expr>> term = terms.entrySet().iterator();
                term.hasNext(); ) {
            Entry<NumberNode, Expr> entry = term.next();
            NumberNode var = entry.getKey();
            Expr expr = entry.getValue();
            buf.append(var.toString());
            buf.append("^");
            buf.append(expr.toString());
            buf.append("*");
        }
        for (Iterator<Entry<Integer, Expr>> term = rootTerms.entrySet().iterator();
                term.hasNext(); ) {
            Entry<Integer, Expr> entry = term.next();
            int degree = entry.getKey().intValue();
            Expr expr = entry.getValue();
            buf.append(expr.toString());
            buf.append("_");
            buf.append(degree);
            buf.append("*");
        }
        return buf.toString();
    }

    @Override
    public void appendTo(StringBuilder buf, int parentPrecedence) {
        String coefStr = coefficient.toString();
        boolean first;
        // The coefficient is written alone when there are no other factors, as a bare minus for
        // -1, not at all for 1, and otherwise in front of the rest. first records whether the next
        // factor needs a * in front of it.
        if (terms.size() == 0 && rootTerms.size() == 0) {
            coefficient.appendTo(buf, parentPrecedence);
            first = true;
        } else if ("-1".equals(coefStr)) {
            buf.append("-");
            first = true;
        } else if ("1".equals(coefStr)) {
            first = true;
        } else {
            coefficient.appendTo(buf, 130);
            first = false;
        }
        for (Iterator<Entry<NumberNode, Expr>> term = terms.entrySet().iterator();
                term.hasNext(); ) {
            if (!first) {
                buf.append("*");
            } else {
                first = false;
            }
            Entry<NumberNode, Expr> entry = term.next();
            NumberNode var = entry.getKey();
            Expr expr = entry.getValue();
            var.appendTo(buf, 130);
            // An exponent of 1 is omitted. An exponent ranking below 180 is put in parentheses,
            // while higher-ranking ones are written bare.
            if (!NumberUtils.isOne(expr)) {
                buf.append("^");
                int precedence = expr.precedence();
                if (precedence < 180) {
                    buf.append("(");
                    expr.appendTo(buf, 0);
                    buf.append(")");
                } else {
                    expr.appendTo(buf, 130);
                }
            }
        }
        for (Iterator<Entry<Integer, Expr>> term = rootTerms.entrySet().iterator();
                term.hasNext(); ) {
            if (!first) {
                buf.append("*");
            } else {
                first = false;
            }
            Entry<Integer, Expr> entry = term.next();
            int degree = entry.getKey().intValue();
            Expr expr = entry.getValue();
            // Degree 1 prints as plain parentheses, 2 as sqrt, 3 as cbrt, and any other degree as
            // root[n], e.g. root[4] followed by the radicand in parentheses.
            if (degree == 1) {
                buf.append("(");
            } else if (degree == 2) {
                buf.append("sqrt(");
            } else if (degree == 3) {
                buf.append("cbrt(");
            } else {
                buf.append("root[");
                buf.append(degree);
                buf.append("](");
            }
            expr.appendTo(buf, 0);
            buf.append(")");
        }
    }

    @Override
    public String format(boolean latex) {
        StringBuilder buf = new StringBuilder();
        // Uses the same layout as appendTo, but the factors are written next to each other with no
        // * between them. Each part formats itself with the latex flag, and the -1 and 1 checks
        // look at the formatted coefficient.
        String coefStr = coefficient.format(latex);
        boolean first;
        if (terms.size() == 0 && rootTerms.size() == 0) {
            buf.append(coefStr);
            first = true;
        } else if ("-1".equals(coefStr)) {
            buf.append("-");
            first = true;
        } else if ("1".equals(coefStr)) {
            first = true;
        } else {
            buf.append(coefStr);
            first = false;
        }
        for (Iterator<Entry<NumberNode, Expr>> term = terms.entrySet().iterator();
                term.hasNext(); ) {
            if (first) {
                first = false;
            }
            Entry<NumberNode, Expr> entry = term.next();
            NumberNode var = entry.getKey();
            Expr expr = entry.getValue();
            buf.append(var.format(latex));
            if (!NumberUtils.isOne(expr)) {
                buf.append("^");
                int precedence = expr.precedence();
                if (precedence < 180) {
                    buf.append("(");
                }
                buf.append(expr.format(latex));
                if (precedence < 180) {
                    buf.append(")");
                }
            }
        }
        for (Iterator<Entry<Integer, Expr>> term = rootTerms.entrySet().iterator();
                term.hasNext(); ) {
            if (first) {
                first = false;
            }
            Entry<Integer, Expr> entry = term.next();
            int degree = entry.getKey().intValue();
            Expr expr = entry.getValue();
            if (degree == 1) {
                buf.append("(");
            } else if (degree == 2) {
                buf.append("sqrt(");
            } else if (degree == 3) {
                buf.append("cbrt(");
            } else {
                buf.append("root[");
                buf.append(degree);
                buf.append("](");
            }
            buf.append(expr.format(latex));
            buf.append(")");
        }
        return buf.toString();
    }

    @Override
    public Expression simplify() throws EvalException {
        return reduce();
    }

    /**
     * The reciprocal: the inverse coefficient, negated exponents and reciprocal radicands.
     */
    @Override
    public Expr reciprocal() {
        Sum4 sum = new Sum4(BigIntValue.ONE.divide(coefficient));
        for (Iterator<Entry<NumberNode, Expr>> term = terms.entrySet().iterator(); term.hasNext(); ) {
            Entry<NumberNode, Expr> entry = term.next();
            sum.terms.put(entry.getKey(), entry.getValue().negate());
        }
        for (Iterator<Entry<Integer, Expr>> term = rootTerms.entrySet().iterator(); term.hasNext(); ) {
            Entry<Integer, Expr> entry = term.next();
            sum.rootTerms.put(entry.getKey(), entry.getValue().reciprocal());
        }
        return sum.finish();
    }

    @Override
    public Expression reduce() throws EvalException {
        // A zero coefficient makes the whole product zero; with no other factors, only the
        // simplified coefficient is left.
        if (NumberUtils.isZero(coefficient)) {
            return BigIntValue.ZERO;
        }
        if (terms.size() == 0 && rootTerms.size() == 0) {
            return coefficient.simplify();
        }
        // The result is built in a new Sum4, so this object is left unchanged.
        Sum4 sum = new Sum4();
        sum.coefficient = coefficient.simplify();
        int degree = 0;
        calc.expr.Expr product = null;
        for (Iterator<Entry<Integer, Expr>> term = rootTerms.entrySet().iterator();
                term.hasNext(); ) {
            Entry<Integer, Expr> entry = term.next();
            int rootDegree = entry.getKey().intValue();
            Expression root = entry.getValue().reduce();
            boolean isNum = root instanceof calc.expr.Expr;
            // A numeric radicand of degree 1 is a plain factor, and one of degree -1 is a divisor,
            // so both move into the coefficient.
            if (isNum && rootDegree == 1) {
                calc.expr.Expr rootx = (calc.expr.Expr) root;
                sum.coefficient = sum.coefficient.multiply(rootx);
                continue;
            } else if (isNum && rootDegree == -1) {
                calc.expr.Expr rootx = (calc.expr.Expr) root;
                sum.coefficient = sum.coefficient.divide(rootx);
                continue;
            }
            // All rational radicands are merged into one radical, visited in ascending degree
            // order. product and degree carry the running radicand and its root degree.
            if (root instanceof BigIntValue || root instanceof Fraction) {
                calc.expr.Expr rootx = (calc.expr.Expr) root;
                if (product == null) {
                    degree = rootDegree;
                    product = rootx;
                } else {
                    // bring both roots to their common degree before combining
                    int gcd = FactorUtils.gcd(degree, rootDegree);
                    // For example, with √2 and then ∛3 the gcd is 1, so 2 is raised to 3 giving 8
                    // and 3 is raised to 2 giving 9. Their product 72 gets degree 6, and ⁶√72
                    // equals 2^(1/2)·3^(1/3).
                    int radicand = rootDegree / gcd;
                    if (radicand > 1) {
                        product = product.pow(new BigIntValue(radicand));
                    }
                    radicand = degree / gcd;
                    rootx = radicand > 1
                            ? product.multiply(rootx.pow(new BigIntValue(radicand)))
                            : product.multiply(rootx);
                    degree = degree * rootDegree / gcd;
                    product = rootx;
                }
            } else {
                // Any other radicand stays at its degree after conversion by PolyUtils.toFactor.
                sum.rootTerms.put(entry.getKey(), PolyUtils.toFactor(root).simplify());
            }
        }
        if (product != null) {
            // A fraction p/q is rationalized: the root of p/q equals the root of p·q^(degree-1)
            // divided by q. For example, ∛(1/2) becomes ∛4 with the coefficient halved.
            if (product instanceof Fraction) {
                Fraction fraction = (Fraction) product;
                BigIntValue numerator = new BigIntValue(fraction.getNumerator());
                BigIntValue denominator = new BigIntValue(fraction.getDenominator());
                if (degree == 2) {
                    product = numerator.multiply(denominator);
                } else {
                    product = numerator.multiply(
                            denominator.pow(new BigIntValue(degree - 1)));
                }
                sum.coefficient = sum.coefficient.divide(denominator);
            }
            int[] factors = FactorUtils.factorize(product);
            if (factors != null) {
                // A d above 1 is a whole d-th power that leaves the root. The coefficient gains d,
                // and the radicand is divided by d once per unit of degree, i.e. by d^degree. With
                // d = 2, √12 becomes 2·√3, since 12/2/2 = 3.
                int d = FactorUtils.commonIndex(factors, degree);
                if (d > 1) {
                    BigIntValue n = new BigIntValue(d);
                    sum.coefficient = sum.coefficient.multiply(n);
                    for (int j = 0; j < degree; ++j) {
                        product = product.divide(n);
                    }
                }
                if (!NumberUtils.isOne(product)) {
                    product = product.simplify();
                    factors = FactorUtils.factorize(product);
                    int[] pdDegrees = FactorUtils.factorExponents(degree);
                    // pdDegrees holds pairs of a prime of the degree and how many times it
                    // remains, ending at a non-positive entry. factors keeps exponents at odd
                    // indices. When FactorUtils.divides accepts a prime, every exponent and the
                    // degree are divided by it, and the same prime is tried again while its count
                    // lasts.
                    int i = 0;
                    // For example, take ⁶√9 with 9 = 3^2. If the prime 2 of the degree divides
                    // every exponent, 3^2 becomes 3^1 and the degree becomes 3, giving ∛3.
                    boolean changed = false;
                    while (pdDegrees[i] > 0) {
                        int pd2 = pdDegrees[i];
                        if (FactorUtils.divides(factors, pd2)) {
                            for (int k = 1; k < factors.length; k += 2) {
                                factors[k] /= pd2;
                            }
                            --pdDegrees[i + 1];
                            degree /= pd2;
                            changed = true;
                            if (pdDegrees[i + 1] > 0) {
                                continue; // try the same prime again
                            }
                        }
                        i += 2;
                    }
                    if (changed) {
                        // The radicand is rebuilt from the reduced factors, keeping the old
                        // radicand's sign.
                        product = FactorUtils.fromFactors(factors, product.signum());
                    }
                }
            }
            // A radicand of 1 is dropped. If the degree has fallen to 1, the remaining value is an
            // ordinary factor of the coefficient.
            if (!NumberUtils.isOne(product)) {
                calc.expr.Expr rootx = product.simplify();
                if (degree == 1) {
                    sum.coefficient = sum.coefficient.multiply(rootx);
                } else {
                    sum.addRoot(PolyUtils.toFactor(rootx), degree);
                }
            }
        }
        sum.coefficient = sum.coefficient.simplify();
        // Variables with a zero exponent are left out.
        for (Iterator<Entry<NumberNode, Expr>> term = terms.entrySet().iterator();
                term.hasNext(); ) {
            Entry<NumberNode, Expr> entry = term.next();
            Expr val = entry.getValue();
            if (!NumberUtils.isZero(val)) {
                NumberNode var = entry.getKey();
                sum.terms.put(var, val);
            }
        }
        // A lone variable to the first power with coefficient 1 is returned as the bare variable;
        // every other result goes through finish.
        if (NumberUtils.isOne(sum.coefficient)
                && sum.terms.size() == 1
                && sum.rootTerms.size() == 0) {
            NumberNode var = (NumberNode) sum.terms.firstKey();
            if (NumberUtils.isOne((Expression) sum.terms.get(var))) {
                return var;
            }
        }
        return sum.finish();
    }
}
