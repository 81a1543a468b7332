/*
 * Converts expression trees into polynomials and runs polynomial algorithms on them. A polynomial
 * here is a Sum2: a sum of PowerProduct terms, each pairing a coefficient with powers of
 * NamedFunction variables. The algorithms are fraction-free Euclid division, division with
 * remainder, a common factor in one variable (gcdInVariable), lcmOf, integer content and
 * normalisation of fraction pairs. Conversion runs through toTerm, toFactor and toPolynomial, and
 * toTerm wraps any unmatched node as an ExprWrapper variable. The algorithms sort copies of their
 * inputs, read the first term as leading, scale by leading coefficients instead of dividing, and
 * rebuild the working sum after each subtraction with simplify and toPolynomial. Shape predicates
 * and integer power helpers complete the set.
 */
package algebra2;

import algebra.MatrixUtils;
import calc.expr.BigIntValue;
import calc.expr.ComplexValue;
import calc.expr.Decimal;
import calc.expr.Fraction;
import calc.expr.NumberUtils;
import calc.expr.RealValue;
import eval.AlgebraMarker;
import eval.EvalException;
import eval.Node;
import eval.Wildcard;
import expr.EulerNumber;
import expr.Exponential;
import expr.Expression;
import expr.Multiplication;
import expr.Multiplication2;
import expr.NamedFunction;
import expr.NumberNode;
import expr.Power;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members shown are static, and an abstract class cannot be instantiated directly, so the
 * helpers are called through the class name.
 */
public abstract class PolyUtils {

    /**
     * Splits a number into a real factor and an ImaginaryPower. A RealValue pairs with ONE, and a
     * purely imaginary ComplexValue pairs its imaginary part with I, so 3i gives 3 and I. A
     * complex value with zero imaginary part pairs its real part with ONE. A complex value with
     * both parts nonzero, such as 1+2i, falls through to the exception, as does every non-numeric
     * expression.
     */
    public static Product toPolarFactor(Expression that) throws EvalException {
        if ( that instanceof RealValue ) {
            return new Product((RealValue) that, ImaginaryPower.ONE);
        } else if ( that instanceof ComplexValue ) {
            ComplexValue complexValue = (ComplexValue) that;
            RealValue real = complexValue.getReal();
            RealValue imaginary = complexValue.getImaginary();
            if ( NumberUtils.isZero(real) ) {
                return new Product(imaginary, ImaginaryPower.I);
            } else if ( NumberUtils.isZero(imaginary) ) {
                return new Product(real, ImaginaryPower.ONE);
            }
        }
        throw new EvalException("Not polar factor compatible: " +  that);
    }

    /**
     * Nodes already in the algebra2 hierarchy pass through unchanged. Any other node goes through
     * toTerm, so the result is either the input itself or a locked PowerProduct.
     */
    public static algebra2.Expression toGeneric( Node that ) throws EvalException {
        return (that instanceof algebra2.Expression)? (algebra2.Expression) that : toTerm(that);
    }

    /**
     * Builds a locked Sum2 from the supported node kinds. Numeric values, constants, named
     * functions and algebra2.Expr each become a single term via toTerm, and a PowerProduct becomes
     * the only term. An existing Sum2 is returned as the same instance. A Power qualifies only
     * with a real exponent and a constant or named-function base; every other shape throws "Not
     * polynomial compatible".
     */
    public static Sum2 toPolynomial( Expression that ) throws EvalException {
        if ( that instanceof calc.expr.Expr ) {
            Sum2 poly = new Sum2();
            // A numeric zero yields a Sum2 with no terms instead of a term with coefficient zero.
            // termCount()==0 is the zero test used by divideWithRemainder, isNumericLike and
            // toFactor.
            return (!NumberUtils.isZero(that) ? poly.addTerm(toTerm(that)) : poly).lock();
        }
        else if ( that instanceof NumberNode ) return new Sum2().addTerm(toTerm(that)).lock();
        else if ( that instanceof NamedFunction ) return new Sum2().addTerm(toTerm(that)).lock();
        else if ( that instanceof algebra2.Expr ) return new Sum2().addTerm(toTerm(that)).lock();
        else if ( that instanceof PowerProduct ) return new Sum2((PowerProduct) that).lock();
        else if ( that instanceof Sum2 ) return (Sum2)that;
        else if ( that instanceof Power ) {
            Power power = (Power) that;
            Expression left = (Expression) power.getLeft();
            Expression right = (Expression) power.getRight();
            if ( right instanceof RealValue ) {
                if ( left instanceof NumberNode ) {
                    // A constant base such as 2^3 stays numeric: the whole power becomes the
                    // coefficient of a term with no variables.
                    Expr expr = Expr.Factory.fromPower((NumberNode) left, Expr.Factory.fromValue((RealValue) right));
                    return new Sum2(new PowerProduct(expr)).lock();
                } else if ( left instanceof NamedFunction ) {
                    // A named-function base becomes a variable power, so x^3 gives a term whose
                    // power map holds x with exponent 3.
                    PowerProduct powerProduct =
                            new PowerProduct().multiplyPower((NamedFunction) left, (RealValue) right);
                    return new Sum2(powerProduct).lock();
                }
            }
        }
        throw new EvalException("Not polynomial compatible: " +  that);
    }

    /**
     * Runs a fraction-free Euclid division of a by b and returns the accumulated quotient terms.
     * Each pass scales a, and the quotient so far, by b's leading coefficient, adds the next
     * quotient term, and subtracts b times that term from a. The returned sum is divided by its
     * integer content and, when monicResult is set, by its first coefficient. With a = x^2 - 1 and
     * b = x - 1, the first pass yields quotient term x and new a = x - 1.
     */
    public static Sum2 polyGcd(Sum2 a, Sum2 b, boolean monicResult) throws EvalException {

        // Both degrees are read up front. Only a's degree is refreshed after each subtraction, so
        // the loop runs until the working a has a lower degree than b.
        RealValue maxDegreeA = a.maxDegree();
        RealValue maxDegreeB = b.maxDegree();

        // The copies are sorted so that the first term is the one treated as leading.
        a = a.copy().sortTerms().lock();
        b = b.copy().sortTerms().lock();

        Sum2 firstEuclidStep = new Sum2();

        // b is not reassigned inside the loop, so its leading term and coefficient stay the same
        // for every pass.
        PowerProduct lead = b.getTerms().get(0);

        // Euclid algorithm, A(x) = Q(x)*B(x)+R(x)
        while ( maxDegreeB.compareTo3(maxDegreeA) <= 0 ) {
            PowerProduct first = a.getTerms().get(0).copy().lock();
            // The quotient term is formed in this single variable, the first key of the leading
            // term's power map, and divided by b's full degree.
            NamedFunction xPower = lead.getPowers().firstKey();
            // Multiplying a by b's leading coefficient, rather than dividing b, keeps the
            // coefficients free of new fractions. The quotient collected so far is scaled by the
            // same factor so that both stay consistent.
            Sum2 copyA = a.multiplyCoefficients(lead.getCoefficient());
            PowerProduct secondTerm = first.dividePower(xPower, maxDegreeB);
            firstEuclidStep = firstEuclidStep.multiplyCoefficients(lead.getCoefficient()).addTerm(secondTerm);
            // The difference is simplified before it is converted back, so cancelled leading terms
            // vanish from the new a.
            Expression subTracted = copyA.subtractSum(b.copy().lock().multiplyTerm(secondTerm)).simplify();
            a = toPolynomial(subTracted).sortTerms();
            maxDegreeA = a.maxDegree();
        }

        // The collected quotient is simplified and converted back because the repeated additions
        // can leave terms that merge.
        Sum2 gcd = toPolynomial(firstEuclidStep.simplify());

        // Move common multiplier to the front
        BigInteger commonFactor = contentGcd(gcd);
        // A null content means some coefficient has no integer part to extract, and a content of 1
        // needs no division. For example, 4x + 6 has content 2 and becomes 2x + 3.
        if ( commonFactor != null && !commonFactor.equals(BigInteger.ONE) )
            gcd = gcd.divideByConstant(new BigIntValue(commonFactor));

        if ( monicResult ) {
            // Every coefficient is divided by the first term's coefficient, so 2x + 3, with 2x
            // first, becomes x + 3/2.
            Expr coefficient = gcd.getTerms().get(0).getCoefficient();
            if ( !NumberUtils.isOne(coefficient) )
                gcd = gcd.divideCoefficients(coefficient.copy().asExpr());
        }

        return gcd;
    }

    /**
     * Divides a by b term by term and returns {quotient, remainder}, both simplified and converted
     * to Sum2. Each step finds, in sorted order, the first remainder term divisible by b's leading
     * monomial. It scales remainder and quotient by b's leading coefficient, appends the cofactor
     * to the quotient and subtracts b times the cofactor. Example: a = 2x^2, b = 2x gives cofactor
     * 2x, remainder 4x^2 - 2x*2x = 0 and quotient 2x; one division by 2 then returns {x, 0}.
     */
    public static Sum2[] divideWithRemainder(Sum2 a, Sum2 b) throws EvalException {

        // An empty b is the zero polynomial, so the division is rejected before any leading term
        // is read.
        if ( b.termCount()==0 ) throw new EvalException("Division by zero: " + a + " / " + b);

        a = a.copy().sortTerms().lock();
        b = b.copy().sortTerms().lock();

        // r is the running remainder and d the divisor; d and its leading term never change.
        Sum2 r = a;
        Sum2 d = b;
        Sum2 q = new Sum2();

        PowerProduct firstTerm = d.getTerms().get(0);
        Expr coefficient = firstTerm.getCoefficient();
        // factor is d's leading coefficient. It scales each step and undoes that scaling at the
        // end.
        Expr factor = coefficient.asExpr();
        Map<NamedFunction, RealValue> powers = new HashMap<>();
        Map<NamedFunction, RealValue> dPowerMap = firstTerm.getPowers();

        // loopCount caps the outer loop at 100 passes, after which "Timeout" is thrown.
        // transformCount records how many scalings by factor must be reversed.
        int loopCount = 0;
        int transformCount = 0;
        boolean goOn = true;

        while ( goOn ) {

            // The terms are re-read on every pass because r is replaced after each subtraction.
            List<PowerProduct> terms = r.getTerms();

            int n = 0;
            while ( n < terms.size() ) {

                PowerProduct a1 = terms.get(n).copy().lock();
                boolean passed = true;

                // Only the variables of d's leading term are checked. A term is divisible when
                // each of its exponents is at least d's, so x^3 y divides by x^2 but x y does not.
                // Variables missing from d's leading term stay in the cofactor a1.
                for ( Map.Entry<NamedFunction, RealValue> entry : dPowerMap.entrySet() ) {
                    NamedFunction xPower = entry.getKey();
                    RealValue aExp = a1.powerOf(xPower);
                    RealValue dExp = entry.getValue();
                    if ( aExp.compareTo3(dExp) >= 0 ) {
                        a1 = a1.dividePower(xPower, dExp);
                    } else {
                        passed = false;
                        break;
                    }
                }

                if ( passed ) {

                    // Scaling r by the leading coefficient lets the cofactor keep the chosen
                    // term's own coefficient, so d times the cofactor cancels that term without
                    // dividing coefficients.
                    r = r.multiplyCoefficients(factor);
                    Sum2 qu = q.multiplyCoefficients(factor);

                    transformCount++;
                    q = qu.addTerm(a1);

                    Expression toBeSimplified = r.subtractSum(d.copy().lock().multiplyTerm(a1)).simplify();
                    // A remainder that simplifies to zero ends the division after this step.
                    goOn = !NumberUtils.isZero(toBeSimplified);
                    r = toPolynomial(toBeSimplified).sortTerms();
                    // Breaking restarts the scan at the first term of the new remainder, because
                    // earlier terms may now be divisible.
                    break;

                } else {

                    n++;

                }
            }

            // If no term was divisible, the scan reached the end and the remainder is final.
            if ( n==terms.size() ) goOn = false;
            if ( ++loopCount>=100 ) throw new EvalException("Timeout");
        }

        // Each recorded scaling is reversed once, so with factor 2 and three steps both quotient
        // and remainder are divided by 2 three times.
        for ( int n=0; n<transformCount; n++ ) {
            q = q.divideCoefficients(factor);
            r = r.divideCoefficients(factor);
        }

        return new Sum2[] {
                toPolynomial(q.simplify()),
                toPolynomial(r.simplify())
        };
    }


    /**
     * Builds one monomial with coefficient 1. For each variable of b whose lowerBound in a is not
     * null, the exponent is the smaller of that bound and b's exponent, and only positive
     * exponents are kept. If a.lowerBound(x) is 2 and b is 5x^4, the result is x^2, and b's
     * coefficient is ignored. When no variable is kept, Sum2.ZERO is returned.
     */
    protected static Sum2 intersectTerms(Sum2 a, PowerProduct b) {
        PowerProduct gcd = new PowerProduct(BigIntValue.ONE);
        for ( NamedFunction var_b : (java.util.Set<NamedFunction>) b.variables() ) {
            RealValue lowerBound_a = a.lowerBound(var_b);
            if ( lowerBound_a!=null ) {
                if ( lowerBound_a.compareTo3(b.powerOf(var_b))>0 )
                    lowerBound_a = b.powerOf(var_b);
                if ( lowerBound_a.signum()>0 )
                    gcd = gcd.multiplyPower(var_b, lowerBound_a);
            }
        }
        return !gcd.variables().isEmpty() ? new Sum2(gcd).lock() : Sum2.ZERO;
    }


    /**
     * Computes a common factor of a and b viewed as polynomials in var; both degrees in var must
     * be nonzero integers or fractions, else Sum2.ZERO is returned. The common lowest power of var
     * is first stored in gcd and divided out of both. A Euclid loop then reduces a by b until a
     * remainder is zero, and b, normalised and multiplied by the stored power, becomes the result.
     * If a remainder loses var, or a multivariate a would need swapping, only the stored power is
     * returned, which may be an empty Sum2.
     */
    public static Sum2 gcdInVariable(Sum2 a, Sum2 b, NamedFunction var) throws EvalException {

        RealValue deg_a = a.degreeIn(var);
        RealValue deg_b = b.degreeIn(var);

        if ( !( (deg_a instanceof BigIntValue || deg_a instanceof Fraction) &&
                (deg_b instanceof BigIntValue || deg_b instanceof Fraction) &&
                !NumberUtils.isZero(deg_a) && !NumberUtils.isZero(deg_b) ) )
            return Sum2.ZERO;

        a = a.copy().sortTerms().lock();
        b = b.copy().sortTerms().lock();

        Sum2 gcd = new Sum2();

        // The variable count of the original a is kept because the later swap checks rely on it
        // after a has been replaced.
        int varCount_a = a.variables().size();
        if ( varCount_a>0 ) {
            RealValue lowerBound_a = a.lowerBound(var);
            RealValue lowerBound_b = b.lowerBound(var);
            // When both lowest powers of var are positive, the smaller one is common: lowest
            // powers 3 and 2 put var^2 into gcd and both sides are divided by it. Degrees and
            // lowest powers are then read again.
            if ( lowerBound_a.signum()>0 && lowerBound_b.signum()>0 ) {
                if ( lowerBound_a.compareTo3(lowerBound_b)>=0 ) lowerBound_a = lowerBound_b;
                PowerProduct powerProduct = new PowerProduct(BigIntValue.ONE).multiplyPower(var, lowerBound_a);
                gcd = gcd.addTerm(powerProduct);
                a = a.dividePower(var, lowerBound_a);
                b = b.dividePower(var, lowerBound_a);
                deg_a = a.degreeIn(var);
                deg_b = b.degreeIn(var);
                lowerBound_a = a.lowerBound(var);
                lowerBound_b = b.lowerBound(var);
            }
            // Powers of var still left on only one side are divided out of that side alone,
            // without touching gcd.
            if ( lowerBound_a.signum()>0 ) {
                a = a.dividePower(var, lowerBound_a);
                deg_a = a.degreeIn(var);
            }
            if ( lowerBound_b.signum()>0 ) {
                b = b.dividePower(var, lowerBound_b);
                deg_b = b.degreeIn(var);
            }
            // If either side no longer depends on var, the power collected so far is the whole
            // result.
            if ( NumberUtils.isZero(deg_a) || NumberUtils.isZero(deg_b) ) return gcd;
        }

        // Makes a the side of higher degree. A multivariate a is not swapped; the collected power
        // is returned instead. In both branches deg_a ends up holding b's degree, which the loop
        // uses to lower a's leading exponent.
        if ( deg_b.compareTo3(deg_a)>0 ) {
            if ( varCount_a>1 )
                return gcd;
            Sum2 temp = b;
            b = a;
            a = temp;
        } else {
            deg_a = deg_b;
        }

        int loopCount = 0;

        while ( true ) {

            // Pseudo-division step: a is multiplied by b's leading coefficient and by the powers
            // of the other variables in b's leading term, so that b times the cofactor of a's
            // leading term cancels it.
            PowerProduct firstTerm_a = a.getTerms().get(0).copy().lock();
            PowerProduct firstTerm_b = b.getTerms().get(0);
            Expr coefficient_b = firstTerm_b.getCoefficient();
            Sum2 newA = a.multiplyCoefficients(coefficient_b);
            for ( Map.Entry<NamedFunction, RealValue> entry : firstTerm_b.getPowers().entrySet() ) {
                NamedFunction var2 = entry.getKey();
                if ( !var2.equalsShallow(var) )
                    newA = newA.multiplyPower(var2, entry.getValue());
            }
            // The cofactor has var's exponent lowered by b's degree, so a leading 3x^5 with degree
            // 2 gives 3x^3.
            PowerProduct firstTerm_a2 = firstTerm_a.dividePower(var, deg_a);
            RealValue a2Power = firstTerm_a2.powerOf(var);

            // A negative exponent means a's degree is already below b's, so the loop stops and
            // only the collected power is returned.
            if ( a2Power.signum() < 0 )
                break;

            Expression toBeSimplified = newA.subtractSum(b.copy().lock().multiplyTerm(firstTerm_a2)).simplify();

            // A zero remainder means b divides the scaled a, so b is taken as the common factor.
            if ( NumberUtils.isZero(toBeSimplified) ) {
                // A = B * Q
                BigInteger commonFactor = contentGcd(b);
                if ( commonFactor != null && !commonFactor.equals(BigInteger.ONE) )
                    b = b.divideByConstant(new BigIntValue(commonFactor));
                firstTerm_b = b.getTerms().get(0);
                Expr leadingCoefficient = firstTerm_b.getCoefficient();
                if ( !NumberUtils.isOne(leadingCoefficient) && !(leadingCoefficient instanceof Sum3) )
                    b = b.divideCoefficients(leadingCoefficient.copy().asExpr());

                // The common power of var removed at the start is multiplied back in.
                if ( gcd.termCount() > 0 ) b = b.multiplySum(gcd);

                // The power map is copied before b is reassigned. Each variable other than var
                // found in b's leading term is then divided out of b.
                Map<NamedFunction, RealValue> powerMap = new HashMap<>(firstTerm_b.getPowers());
                for ( Map.Entry<NamedFunction, RealValue> entry : powerMap.entrySet() ) {
                    NamedFunction var2 = entry.getKey();
                    if ( !var2.equalsShallow(var) )
                        b = b.dividePower(var2, entry.getValue());
                }

                return toPolynomial(b.simplify());
            }

            // The nonzero remainder becomes the new a and is reduced by its integer content before
            // the next pass.
            a = toPolynomial(toBeSimplified).sortTerms();
            BigInteger commonFactor = contentGcd(a);
            if ( commonFactor != null && !commonFactor.equals(BigInteger.ONE) )
                a = a.divideByConstant(new BigIntValue(commonFactor));
            deg_a = a.degreeIn(var);
            // A remainder free of var ends the loop, and gcd, holding only the common power, is
            // returned.
            if ( NumberUtils.isZero(deg_a) )
                break;

            deg_b = b.degreeIn(var);

            // Applies the same ordering rule as before the loop: swap when b's degree is larger,
            // unless a has several variables.
            if ( deg_b.compareTo3(deg_a)>0 ) {
                if ( varCount_a>1 )
                    return gcd;
                Sum2 temp = b;
                b = a;
                a = temp;
            } else {
                deg_a = deg_b;
            }

            if ( ++loopCount>=100 )
                throw new EvalException("Timeout");
        }

        return gcd;
    }



    /**
     * Requires nonzero BigIntValue maximum degrees, else Sum2.ZERO. A one-term side is handled by
     * intersectTerms. When neither side is univariate, b is returned only if dividing a by b
     * leaves no remainder. Otherwise a is multiplied until its leading term is divisible by b's, a
     * fraction-free reduction runs, and on a zero remainder b is made monic and those added powers
     * are divided back out. Every unsettled case yields Sum2.ZERO.
     */
    public static Sum2 lcmOf(Sum2 a, Sum2 b) throws EvalException {

        RealValue deg_a = a.maxDegree();
        RealValue deg_b = b.maxDegree();

        if ( !(deg_a instanceof BigIntValue && deg_b instanceof BigIntValue) ||
                NumberUtils.isZero(deg_a) || NumberUtils.isZero(deg_b) )
            return Sum2.ZERO;

        // With a one-term side the result is the monomial of shared variable powers; b = x^2 and
        // a.lowerBound(x) of 1 give x.
        if ( b.termCount()==1 ) return intersectTerms(a, b.getTerms().get(0));
        if ( a.termCount()==1 ) return intersectTerms(b, a.getTerms().get(0));

        // A pair with no univariate side is only tested for divisibility via divideWithRemainder.
        if ( !(a.variables().size()==1 || b.variables().size()==1) ) {
            if ( NumberUtils.isZero(divideWithRemainder(a,b)[1]) ) return b;
            return Sum2.ZERO;
        }

        // a is arranged to have the higher maximum degree before the copies are sorted.
        if ( deg_b.compareTo3(deg_a)>0 ) {
            Sum2 temp = b;
            b = a;
            a = temp;
        }

        a = a.copy().sortTerms().lock();
        b = b.copy().sortTerms().lock();

        int loopCount = 0;

        PowerProduct firstTerm_a = a.getTerms().get(0);
        PowerProduct firstTerm_b = b.getTerms().get(0);
        Map<NamedFunction, RealValue> powerMap_a = firstTerm_a.getPowers();
        Map<NamedFunction, RealValue> powerMap_b = firstTerm_b.getPowers();

        Map<NamedFunction, RealValue> lcmPowers = new HashMap<>();

        // Extend a by the variables whose power in b's leading term exceeds the one in a's leading term
        for ( Map.Entry<NamedFunction, RealValue> entry : powerMap_b.entrySet() ) {
            // Each exponent deficit goes into lcmPowers. With a leading x y and b leading x^3 z, a
            // is multiplied by x^2 and z, and lcmPowers holds x:2 and z:1.
            NamedFunction var = entry.getKey();
            RealValue exponent_b = entry.getValue();
            RealValue exponent_a = powerMap_a.get(var);
            RealValue lcmExponent = null;
            if ( exponent_a==null )
                lcmExponent = exponent_b;
            else if ( exponent_a.compareTo3(exponent_b)<0 )
                lcmExponent = exponent_b.subtract(exponent_a);
            if ( lcmExponent!=null ) {
                a = a.multiplyPower(var, lcmExponent);
                lcmPowers.put(var, lcmExponent);
            }
        }

        // Each pass reduces a by b until the remainder vanishes, its degree drops to zero, or no
        // term of a is divisible by b's leading term.
        while ( true ) {

            List<PowerProduct> terms_a = a.getTerms();
            // b's leading term is re-read because a and b may have been swapped in the previous
            // pass.
            firstTerm_b = b.getTerms().get(0);
            powerMap_b = firstTerm_b.getPowers();

            // First term of a that is divisible by the leading term of b
            PowerProduct s = null;
            // A term qualifies when its exponent for each variable of b's leading term is at least
            // b's.
            for ( PowerProduct term : terms_a ) {
                boolean isDivisor = true;
                for ( Map.Entry<NamedFunction, RealValue> entry : powerMap_b.entrySet() ) {
                    NamedFunction var = entry.getKey();
                    RealValue exponent_b = entry.getValue();
                    RealValue exponent_a = term.powerOf(var);
                    if ( exponent_a.compareTo3(exponent_b)<0 ) {
                        isDivisor = false;
                        break;
                    }
                }
                if ( isDivisor ) {
                    s = term.copy().lock();
                    break;
                }
            }

            // Without a divisible term the reduction cannot continue, so no result is produced.
            if ( s==null )
                return Sum2.ZERO;

            // a is scaled by b's leading coefficient so that b times s cancels the chosen term
            // without fractional coefficients.
            Sum2 newA = a.multiplyCoefficients(firstTerm_b.getCoefficient());

            // s becomes the cofactor, with b's leading exponents subtracted. If an exponent of s
            // comes out negative, s and newA are both divided by that negative power to bring it
            // back to zero.
            for ( Map.Entry<NamedFunction, RealValue> entry : powerMap_b.entrySet() ) {
                NamedFunction var = entry.getKey();
                RealValue power = entry.getValue();
                s = s.dividePower(var, power);
                RealValue s_var = s.powerOf(var);
                if ( s_var.signum()<0 ) {
                    s = s.dividePower(var, s_var);
                    newA = newA.dividePower(var, s_var);
                }
            }

            newA = newA.subtractSum( b.copy().lock().multiplyTerm(s) );
            Expression toBeSimplified = newA.simplify();

            // On a zero remainder b is made monic and simplified, and the powers added to a at the
            // start are divided out of it. If b's lowerBound for such a variable is below the
            // added power, Sum2.ZERO is returned.
            if ( NumberUtils.isZero(toBeSimplified) ) {
                Expr coefficient = b.getTerms().get(0).getCoefficient();
                if ( !NumberUtils.isOne(coefficient) )
                    b = b.divideCoefficients(coefficient.copy().asExpr());
                b = toPolynomial(b.simplify());
                if ( !lcmPowers.isEmpty() ) {
                    for ( Map.Entry<NamedFunction, RealValue> entry : lcmPowers.entrySet() ) {
                        NamedFunction var = entry.getKey();

                        RealValue lcmPower = entry.getValue();
                        RealValue lowerBound = b.lowerBound(var);
                        if ( lowerBound.compareTo3(lcmPower)<0 )
                            return Sum2.ZERO;

                        b = b.dividePower(var, lcmPower);
                    }
                }
                return b;
            }

            // A nonzero remainder becomes the new a; once its degree is zero the loop ends with
            // Sum2.ZERO.
            a = toPolynomial(toBeSimplified).sortTerms();

            deg_a = a.maxDegree();
            if ( NumberUtils.isZero(deg_a) )
                break;

            deg_b = b.maxDegree();

            // Swapping keeps the higher maximum degree in a for the next pass.
            if ( deg_b.compareTo3(deg_a)>0 ) {
                Sum2 temp = b;
                b = a;
                a = temp;
            }

            if ( ++loopCount>=100 )
                throw new EvalException("Timeout");
        }


        return Sum2.ZERO;
    }


    /**
     * Folds the integer content of one coefficient into a running gcd, where null means no value
     * yet. A Sum4 contributes its constant through coefficientContent. A Sum3 folds in each addend
     * and stops with null as soon as one gives null. An algebra2.Power contributes its base
     * content reduced by the exponent content. Any other coefficient type leaves gcd unchanged.
     */
    public static BigInteger accumulateContent(BigInteger gcd, Expr coeff) {
        if ( coeff instanceof Sum4 ) {
            calc.expr.Expr constant = ((Sum4) coeff).getConstant();
            return coefficientContent(gcd, constant);
        }
        else if ( coeff instanceof Sum3 ) {
            for ( Expr addend : ((Sum3) coeff).getTerms() ) {
                gcd = accumulateContent(gcd, addend);
                if ( gcd == null ) return null;
            }
            return gcd;
        }
        else if ( coeff instanceof algebra2.Power) {
            algebra2.Power quotient = (algebra2.Power) coeff;
            // The base and exponent are measured on their own, starting from null. A base without
            // content makes the whole coefficient give null.
            BigInteger baseContent = accumulateContent(null, quotient.getBase());
            if (baseContent == null) return null;
            // If the exponent has no content, the base content is used whole. Otherwise a base
            // content of 12 and an exponent content of 8 give 12 / gcd(12, 8) = 3, which is folded
            // into gcd.
            BigInteger exponentContent = accumulateContent(null, quotient.getExponent());
            if (exponentContent == null) return (gcd == null) ? baseContent : gcd.gcd(baseContent);
            BigInteger reduced = baseContent.divide(baseContent.gcd(exponentContent));
            return (gcd == null) ? reduced : gcd.gcd(reduced);
        }
        // Leaving gcd unchanged means an unhandled first coefficient keeps it null, which
        // contentGcd reports as no content.
        return gcd;
    }

    /**
     * Der größte gemeinsame Teiler der ganzzahligen Anteile aller Koeffizienten des Polynoms,
     * oder null, wenn ein Koeffizient keinen solchen Anteil hat.
     */
    public static BigInteger contentGcd(Sum2 poly) {
        // gcd starts as null, so the first coefficient's content is taken as is. Coefficients 6, 4
        // and 10 give 6, then 2, then 2.
        BigInteger gcd = null;
        for ( PowerProduct term : poly.getTerms() ) {
            Expr coeff = term.getCoefficient();
            gcd = accumulateContent(gcd, coeff);
            // A null after any term ends the scan, so one coefficient without content makes the
            // whole polynomial report null.
            if ( gcd==null ) return null;
        }
        return gcd;
    }

    /**
     * Returns the denominator of the Fraction constant of a Sum4 coefficient, and 1 for any other
     * coefficient; a zero denominator gives null. Because the lcm starts at 1, lcm(1, d) is just
     * d, so a constant of 3/4 gives 4.
     */
    protected static BigInteger leadingDenominator(Expr coefficient) {
        BigInteger denominatorLcm = BigInteger.ONE;
        if ( coefficient instanceof Sum4) {
            calc.expr.Expr constant = ((Sum4) coefficient).getConstant();
            if ( constant instanceof Fraction) {
                BigInteger denominator = ((Fraction) constant).getDenominator();
                if ( denominator.signum() == 0) return null;
                BigInteger gcd = denominatorLcm.gcd(denominator);
                denominatorLcm = denominatorLcm.multiply(denominator).divide(gcd);
            }
        }
        return denominatorLcm;
    }

    /**
     * Takes the least common multiple of the denominators of all Fraction constants in Sum4
     * coefficients: 1 when there are none, null on a zero denominator. Constants 1/2 and 1/3 give
     * 1*2/1 = 2, then 2*3/gcd(2, 3) = 6.
     */
    protected static BigInteger denominatorLcmOf(Sum2 poly) {
        BigInteger denominatorLcm = BigInteger.ONE;
        for ( PowerProduct term : poly.getTerms() ) {
            Expr coefficient = term.getCoefficient();
            if ( coefficient instanceof Sum4) {
                calc.expr.Expr constant = ((Sum4) coefficient).getConstant();
                if ( constant instanceof Fraction) {
                    BigInteger denominator = ((Fraction) constant).getDenominator();
                    if ( denominator.signum() == 0) return null;
                    BigInteger gcd = denominatorLcm.gcd(denominator);
                    denominatorLcm = denominatorLcm.multiply(denominator).divide(gcd);
                }
            }
        }
        return denominatorLcm;
    }

    /**
     * Extracts an integer from a numeric coefficient and folds it into gcd. A Fraction gives its
     * numerator divided by its normalized denominator, a BigIntValue its value, and a Decimal its
     * unscaled value, so 1.50 at scale 2 counts as 150. Other types, and a Fraction with a zero
     * denominator, give null.
     */
    protected static BigInteger coefficientContent( BigInteger gcd, calc.expr.Expr coefficient) {
        BigInteger integer;
        if ( coefficient instanceof Fraction) {
            Fraction fraction = (Fraction) coefficient;
            if ( fraction.getDenominator().signum() == 0 ) return null;
            BigInteger numerator = fraction.getNumerator();
            BigInteger denominator = fraction.getNormalizedDenominator();
            // BigInteger.divide truncates toward zero, so 7/2 contributes 3.
            integer = numerator.divide(denominator);
        } else if ( coefficient instanceof BigIntValue ) {
            integer = ((BigIntValue) coefficient).getValue();
        } else if ( coefficient instanceof Decimal) {
            integer = ((Decimal) coefficient).getValue().unscaledValue();
        } else {
            return null;
        }
        if ( integer==null ) return null;
        // With a null gcd the integer is returned as is, sign included. Once combined,
        // BigInteger.gcd is non-negative: null and -4 give -4, and that with 6 gives 2.
        return (gcd==null) ? integer : gcd.gcd(integer);
    }


    /**
     * Reports whether a node is a number in shape. Numeric values, constants and algebra2.Expr
     * always qualify, as does an empty Sum2. A PowerProduct or a single-term Sum2 qualifies only
     * without variable powers. A Power needs a numeric-like base and a BigIntValue exponent, and
     * an Exponential a numeric-like operand. A PowerProduct with variables or a Sum2 with several
     * terms falls through to false.
     */
    public static boolean isNumericLike( Expression that) {
        if ( that instanceof calc.expr.Expr ) return true;
        else if ( that instanceof NumberNode) return true;
        else if ( that instanceof algebra2.Expr) return true;
        else if ( that instanceof PowerProduct ) {
            if ( ((PowerProduct)that).getPowers().isEmpty() ) return true;
        }
        else if ( that instanceof Sum2) {
            Sum2 sum = (Sum2) that;
            if ( sum.termCount()==0 ) return true;
            else if ( sum.termCount()==1 && sum.getTerms().get(0).getPowers().isEmpty() ) return true;
        }
        else if ( that instanceof Power) {
            Power power = (Power) that;
            return isNumericLike((Expression)power.getLeft()) && power.getRight() instanceof BigIntValue;
        }
        else if ( that instanceof Exponential) {
            return isNumericLike((Expression)((Exponential)that).getOperand());
        }

        return false;
    }

    /**
     * Returns true when every term has var to the power 0 or 1 and at least one term has power 1.
     * x*y + 3 is linear in x, while x^2 + x is not.
     */
    public static boolean isLinearIn(Sum2 poly, NamedFunction var) {
        boolean hasLinearTerm = false;
        for ( PowerProduct term : poly.getTerms() ) {
            RealValue power = term.powerOf(var);
            if ( power.isSameValue(BigIntValue.ONE) ) hasLinearTerm = true;
            else if ( NumberUtils.isZero(power) ) continue;
            else return false;
        }
        return hasLinearTerm;
    }



    /**
     * A real number or a complex number whose real or imaginary part is zero
     */
    public static boolean isMonomialForm(Expression that) {
        if ( that instanceof RealValue ) return true;
        if ( that instanceof ComplexValue) {
            ComplexValue complexValue = (ComplexValue) that;
            RealValue real = complexValue.getReal();
            RealValue imaginary = complexValue.getImaginary();
            return NumberUtils.isZero(real) || NumberUtils.isZero(imaginary);
        }
        return false;
    }

    /**
     * Any node that is neither an AlgebraMarker nor a Wildcard is accepted at once. The Power rule
     * (a polynomial-like base and a BigIntValue exponent) and isSimpleAlgebraic therefore apply
     * only to nodes of those kinds.
     */
    public static boolean isPolynomialLike(Node that) {
        if ( !(that instanceof AlgebraMarker) && !(that instanceof Wildcard) ) return true;
        if ( that instanceof Power) {
            Power power = (Power) that;
            return isPolynomialLike(power.getLeft()) && power.getRight() instanceof BigIntValue;
        }
        return isSimpleAlgebraic(that);
    }

    /**
     * Accepts numeric values, constants, named functions, algebra2.Expr, PowerProduct and Sum2. A
     * Power passes only with a simple base and a non-negative BigIntValue exponent, so x^2 passes
     * while x^-1 and x^(1/2) do not.
     */
    public static boolean isSimpleAlgebraic(Node that) {
        if ( that instanceof calc.expr.Expr) return true;
        else if ( that instanceof NumberNode) return true;
        else if ( that instanceof NamedFunction) return true;
        else if ( that instanceof algebra2.Expr) return true;
        else if ( that instanceof Power) {
            Power power = (Power) that;
            Expression expression = (Expression) power.getRight();
            if (expression instanceof BigIntValue) {
                BigIntValue exponent = ((BigIntValue) expression);
                return isSimpleAlgebraic(power.getLeft()) && exponent.signum() >= 0;
            }
        }
        else if ( that instanceof PowerProduct ) return true;
        else if ( that instanceof Sum2) return true;
        return false;
    }

    /**
     * Returns true when var appears only with exponents 0, 1 or 2 and exponent 2 occurs at least
     * once; the flag hasOdd records that 2. x^2 + x + 1 gives true, while x + 1 and x^3 + x^2 give
     * false.
     */
    public static boolean hasRootExponent(Sum2 poly, NamedFunction var) {
        boolean hasOdd = false;
        for ( PowerProduct term : poly.getTerms() ) {
            RealValue power = term.powerOf(var);
            if ( power.isSameValue(BigIntValue.TWO) ) hasOdd = true;
            else if ( power.isSameValue(BigIntValue.ONE) || NumberUtils.isZero(power) ) continue;
            else return false;
        }
        return hasOdd;
    }

    /**
     * Looks only at terms in which both x and y have positive exponents. Their total exponent must
     * be 0, 1 or 2, and true needs at least one total of 2. 3xy + x^2 is true because x^2 is
     * skipped and xy totals 2; an x^2 y term totals 3 and gives false.
     */
    public static boolean hasMixedTerms(Sum2 poly, NamedFunction x, NamedFunction y) {
        boolean hasOdd = false;
        for ( PowerProduct term : poly.getTerms() ) {
            RealValue n = term.powerOf(x);
            RealValue m = term.powerOf(y);
            if ( n.signum() < 0 || m.signum() < 0 || n.signum() == 0 || m.signum() == 0) continue;
            RealValue exponent = n.add(m);
            if ( exponent.isSameValue(BigIntValue.TWO) ) hasOdd = true;
            else if ( exponent.isSameValue(BigIntValue.ONE) || NumberUtils.isZero(exponent) ) continue;
            else return false;
        }
        return hasOdd;
    }

    /**
     * Returns true when every exponent is a non-negative BigIntValue and every coefficient
     * evaluates numerically to a RealValue. An exception during evaluation counts as false, and a
     * polynomial with no terms passes.
     */
    public static boolean isMonicIntegral(Sum2 poly) {
        for ( PowerProduct term : poly.getTerms() ) {
            for ( calc.expr.Expr power : term.getPowers().values() )
                if ( !(power instanceof BigIntValue) || power.signum() < 0 )
                    return false;
            Expr coefficient = term.getCoefficient();
            try {
                if (!(coefficient.evaluateNumeric(null) instanceof RealValue))
                    return false;
            } catch ( Exception e ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires exactly one variable, a non-null exponent for it in every term, and a coefficient
     * that evaluates to a RealValue; evaluation errors count as false.
     */
    public static boolean isUnivariateTerm(Sum2 poly) {
        Set<NamedFunction> variables = poly.variables();
        if ( variables.size() != 1 ) return false;
        NamedFunction var = variables.iterator().next();
        for ( PowerProduct term : poly.getTerms() ) {
            if ( term.powerOf(var) == null )
                return false;
            Expr coefficient = term.getCoefficient();
            try {
                if (!(coefficient.evaluateNumeric(null) instanceof RealValue))
                    return false;
            } catch ( Exception e ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works like isUnivariateTerm but also requires each exponent of the single variable to be a
     * non-negative BigIntValue, so x^2 + 3x qualifies and x^(1/2) does not.
     */
    public static boolean isUnivariateMonomial(Sum2 poly) {
        Set<NamedFunction> variables = poly.variables();
        if ( variables.size() != 1 ) return false;
        NamedFunction var = variables.iterator().next();
        for ( PowerProduct term : poly.getTerms() ) {
            calc.expr.Expr exponent = term.powerOf(var);
            if ( !(exponent instanceof BigIntValue) || exponent.signum() < 0 )
                return false;
            Expr coefficient = term.getCoefficient();
            try {
                if (!(coefficient.evaluateNumeric(null) instanceof RealValue))
                    return false;
            } catch ( Exception e ) {
                return false;
            }
        }
        return true;
    }


    /**
     * Raises a coefficient to an integer power. Exponents above 20 in magnitude go to
     * Power.powerMapper.combine on the evaluated value, zero gives 1, and a negative exponent
     * works on the reciprocal. Otherwise square-and-multiply runs, simplifying each product. For
     * max = 5: result = x, pow = x^2, pow = x^4, then result = x * x^4 = x^5.
     */
    public static Expr powerOf(Expr that, BigInteger max) throws EvalException {
        if ( max.abs().compareTo(BigInteger.valueOf(20))>0 )
            return toFactor(Power.powerMapper.combine(that.evaluate(), new BigIntValue(max)));
        if ( max.signum()==0 ) return Expr.Factory.fromValue(BigIntValue.ONE);
        if ( max.signum()<0 ) that = that.reciprocal();
        // By this point |max| is at most 20, so intValue loses nothing.
        int maxInt = Math.abs(max.intValue());
        // A power of 1, or of -1 after taking the reciprocal, returns the operand without
        // simplifying.
        if ( maxInt==1 ) return that;
        Expr pow = that.asExpr();
        Expr result = null;
        while ( maxInt>0 ) {
            if ( (maxInt&1)!=0 ) {
                if ( result==null ) result = pow.asExpr();
                else result = toFactor( result.multiply(pow).simplify() );
                // Decrementing before halving clears the low bit, and the loop stops once nothing
                // remains, so no extra squaring is done.
                if ( --maxInt==0 ) break;
            }
            // pow holds the operand raised to the next power of two, turned back into a
            // coefficient after each product.
            pow = toFactor( pow.multiply(pow).simplify() );
            maxInt /= 2;
        }
        return toFactor( result.simplify() );
    }


    /**
     * Uses the same square-and-multiply as powerOf for algebra2 expressions, for max from 1 to 20.
     * Zero returns the constant 1 as a term, and exponents above 20 throw "Max power". For max =
     * 3: result = a, a2 = a^2, then result = a * a^2.
     */
    public static algebra2.Expression powerOfGeneric(algebra2.Expression that, int max) throws EvalException {
        if ( max==0 ) return toGeneric(BigIntValue.ONE);
        if ( max>20 ) throw new EvalException("Max power");
        algebra2.Expression a2 = (algebra2.Expression) that.lock();
        algebra2.Expression result = null;
        while ( max>0 ) {
            if ( (max&1)!=0 ) {
                if ( result==null ) result = (algebra2.Expression) a2.lock();
                else result = toGeneric( result.multiply(a2).simplify() );
                if ( --max==0 ) break;
            }
            a2 = toGeneric( a2.multiply(a2).simplify() );
            max /= 2;
        }
        return toGeneric( result.simplify() );
    }

    /**
     * Kürzt den Bruch bzw. stellt sicher, dass der Nenner positiv ist.
     */
    public static void normalizeFractionPair(Expr[] fraction) throws EvalException {

        // Works in place on the two-element array {numerator, denominator}. Both parts are divided
        // by the gcd of their integer contents, and a negative sign moves from the denominator to
        // the numerator. The array is written only when something changed.
        Expr numerator = fraction[0];
        Expr denominator = fraction[1];
        boolean modified = false;

        // denLcm is the denominator of a Fraction constant in the denominator, or 1. Together with
        // the numerator content it decides whether reduction is tried.
        BigInteger denLcm = leadingDenominator(denominator);
        BigInteger numContent = accumulateContent(null, numerator);
        BigInteger denContent = accumulateContent(null, denominator);

        if ( numContent!=null && denContent!=null) {
            BigInteger ONE = BigInteger.ONE;
            // Reduction is tried when the numerator content is not 1 or the denominator has a
            // fractional constant; contents 6 and 4 divide both parts by 2.
            if ( !numContent.equals(ONE) || !denLcm.equals(ONE) ) {
                BigInteger contentGcd = numContent.gcd(denContent);
                if ( !contentGcd.equals(ONE) ) {
                    BigIntValue contentExpr = new BigIntValue(contentGcd);
                    numerator = numerator.divideBy(contentExpr);
                    denominator = denominator.divideBy(contentExpr);
                    modified = true;
                }
            }
        }

        // A negative denominator is negated together with the numerator, so -3 over -4 becomes 3
        // over 4.
        if ( denominator.signum()<0 ) {
            numerator = numerator.negate();
            denominator = denominator.negate();
            modified = true;
        }

        if ( modified ) {
            fraction[0] = toFactor( numerator.simplify() );
            fraction[1] = toFactor( denominator.simplify() );
        }

    }

    /**
     * Macht die Koeffizienten von Zähler und Nenner ganzzahlig, kürzt den gemeinsamen Teiler
     * und stellt sicher, dass der Nenner positiv ist.
     */
    public static void normalizeRationalPair(Sum2[] fraction) throws EvalException {

        // Works in place on {numerator, denominator}. Both parts are first multiplied by the least
        // common multiple of all their fractional denominators, then divided by the gcd of their
        // integer contents. A negative sign then moves from denominator to numerator. Results are
        // simplified and converted back only if some step changed them.
        Sum2 numerator = fraction[0];
        Sum2 denominator = fraction[1];
        boolean modified = false;

        BigInteger numDenLcm = denominatorLcmOf(numerator);
        BigInteger denDenLcm = denominatorLcmOf(denominator);

        if ( numDenLcm!=null && denDenLcm!=null ) {
            if ( !numDenLcm.equals(BigInteger.ONE) || !denDenLcm.equals(BigInteger.ONE) ) {
                BigInteger commonDenLcm = numDenLcm.gcd(denDenLcm);
                // The multiplier is the lcm of the two denominator lcms: 4 and 6 give 4*6/gcd(4,
                // 6) = 12, which clears every fraction in both parts.
                BigIntValue commonMultiplier = new BigIntValue(numDenLcm.multiply(denDenLcm).divide(commonDenLcm));
                numerator = numerator.multiplyByConstant(commonMultiplier);
                denominator = denominator.multiplyByConstant(commonMultiplier);
                modified = true;
            }
        }

        // The contents are read after the scaling, so (2x + 4)/(6x) reduces by 2 to (x + 2)/(3x).
        BigInteger numContent = contentGcd(numerator);
        BigInteger denContent = contentGcd(denominator);

        if ( numContent!=null && denContent!=null) {
            BigInteger ONE = BigInteger.ONE;
            if ( !numContent.equals(ONE) || !denDenLcm.equals(ONE) ) {
                BigInteger contentGcd = numContent.gcd(denContent);
                if ( !contentGcd.equals(ONE) ) {
                    BigIntValue contentExpr = new BigIntValue(contentGcd);
                    numerator = numerator.divideByConstant(contentExpr);
                    denominator = denominator.divideByConstant(contentExpr);
                    modified = true;
                }
            }
        }

        if ( denominator.sign()<0 ) {
            numerator = numerator.negate();
            denominator = denominator.negate();
            modified = true;
        }

        if ( modified ) {
            fraction[0] = toPolynomial( numerator.simplify() );
            fraction[1] = toPolynomial( denominator.simplify() );
        }

    }

    /**
     * Converts a node to a coefficient Expr. Numeric values and constants go through Expr.Factory,
     * and algebra2.Expr is returned as is. A PowerProduct or single-term Sum2 without variables
     * gives its coefficient, and an empty Sum2 gives 0. A Power with a constant base gives a
     * factory power whose exponent is converted recursively, and an Exponential gives EulerNumber
     * raised to its operand. Anything else throws "Not factor compatible".
     */
    public static Expr toFactor( Node that ) throws EvalException {
        if ( that instanceof calc.expr.Expr ) return Expr.Factory.fromValue((calc.expr.Expr) that);
        else if ( that instanceof NumberNode ) return Expr.Factory.fromConstant((NumberNode) that);
        else if ( that instanceof algebra2.Expr ) return (algebra2.Expr) that;
        else if ( that instanceof PowerProduct ) {
            PowerProduct powerProduct = (PowerProduct) that;
            if ( powerProduct.getPowers().isEmpty() ) return powerProduct.getCoefficient();
        }
        else if ( that instanceof Sum2) {
            Sum2 sum = (Sum2) that;
            if (sum.termCount()==0)
                return Expr.Factory.fromValue(BigIntValue.ZERO);
            else if (sum.termCount()==1) {
                PowerProduct powerProduct = sum.getTerms().get(0);
                if ( powerProduct.getPowers().isEmpty() ) return powerProduct.getCoefficient();
            }
        }
        else if ( that instanceof Power) {
            Power power = (Power) that;
            Expression left = (Expression)power.getLeft();
            Expression right = (Expression)power.getRight();
            // Only a constant base qualifies; a Power with any other base falls through to the
            // exception.
            if ( left instanceof NumberNode)
                return Expr.Factory.fromPower((NumberNode) left, toFactor(right));
        }
        else if ( that instanceof Exponential) {
            Expr right = toFactor((Expression)((Exponential)that).getOperand());
            return Expr.Factory.fromPower(EulerNumber.INSTANCE, right);
        }
        throw new EvalException("Not factor compatible: " +  that);
    }


    /**
     * Converts a node to a single locked PowerProduct and never returns null. Numbers and
     * constants become coefficients, and a named function becomes that variable to the power 1. A
     * Power with a real exponent on a non-constant base becomes a variable power. A Multiplication
     * becomes its left term divided by its right term, and a Multiplication2 their product. Any
     * unmatched node is wrapped whole as an ExprWrapper variable to the power 1.
     */
    public static PowerProduct toTerm(Node that) throws EvalException {
        PowerProduct powerProduct = null;
        if ( that instanceof PowerProduct) powerProduct = (PowerProduct) that;
        else if ( that instanceof calc.expr.Expr) powerProduct = new PowerProduct((calc.expr.Expr) that);
        else if ( that instanceof algebra2.Expr) powerProduct = new PowerProduct((algebra2.Expr) that);
        else if ( that instanceof NumberNode) powerProduct = new PowerProduct(toFactor(that));
        else if ( that instanceof NamedFunction) powerProduct = new PowerProduct().multiplyPower((NamedFunction)that, BigIntValue.ONE);
        else if ( that instanceof Power) {
            Power power = (Power) that;
            Expression left = (Expression)power.getLeft();
            Expression right = (Expression)power.getRight();
            // A constant base turns the whole power into a coefficient when the exponent is
            // numeric, a constant or algebra2.Expr. Any other exponent leaves powerProduct null
            // and reaches the wrapper fallback.
            if ( left instanceof NumberNode) {
                if ( right instanceof calc.expr.Expr || right instanceof NumberNode)
                    powerProduct = new PowerProduct(toFactor(power));
                else if ( right instanceof algebra2.Expr)
                    powerProduct = new PowerProduct(toFactor(power));
            }
            else if ( right instanceof RealValue ) {
                if ( left instanceof NamedFunction) {
                    powerProduct = new PowerProduct().multiplyPower((NamedFunction)left, (RealValue) right);
                } else {
                    // A base that is neither constant nor a named function is wrapped as one
                    // variable, so (a + b)^2 becomes that wrapped sum with exponent 2.
                    ExprWrapper wrapper = new ExprWrapper(MatrixUtils.toExpression(left));
                    powerProduct = new PowerProduct().multiplyPower(wrapper, (RealValue) right);
                }
            }
        }
        else if ( that instanceof Exponential) {
            // e^u becomes a coefficient only for a numeric, constant or algebra2.Expr operand; any
            // other operand reaches the wrapper fallback.
            Expression right = (Expression)((Exponential)that).getOperand();
            if ( right instanceof calc.expr.Expr || right instanceof NumberNode)
                powerProduct = new PowerProduct(toFactor(that));
            else if ( right instanceof algebra2.Expr)
                powerProduct = new PowerProduct(toFactor(that));
        }
        else if ( that instanceof Multiplication) {
            Multiplication multiplication = (Multiplication) that;
            powerProduct = toTerm(multiplication.getLeft()).divideTerm(toTerm(multiplication.getRight()));
        }
        else if ( that instanceof Multiplication2) {
            Multiplication2 multiplication2 = (Multiplication2) that;
            powerProduct = toTerm(multiplication2.getLeft()).multiplyTerm(toTerm(multiplication2.getRight()));
        }
        else if ( that instanceof Sum2) {
            Sum2 sum = (Sum2) that;
            // A Sum2 qualifies only with exactly one term; a Sum2 with several terms or none goes
            // to the wrapper fallback.
            if ( sum.termCount()==1 ) powerProduct = sum.getTerms().get(0);
        }

        // The fallback keeps every unmatched node usable in polynomial form as an opaque variable
        // with exponent 1.
        if ( powerProduct==null ) {
            ExprWrapper wrapper = new ExprWrapper(MatrixUtils.toExpression(that));
            powerProduct = new PowerProduct().multiplyPower(wrapper, BigIntValue.ONE);
        }

        return powerProduct.lock();
    }


}
