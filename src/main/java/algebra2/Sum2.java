/*
 * Represents a sum of PowerProduct terms kept in a list, and supports arithmetic, differentiation,
 * substitution, limit evaluation, formatting and simplification on it. Changes follow a
 * copy-on-write scheme: lock() raises lockCount, and writable() hands back this while unlocked or
 * a fresh copy once locked. Most transforming methods call writable() and then replace each term
 * with a locked result. simplify() merges like terms by key string, drops cancelled ones and sorts
 * by descending total degree. Operations whose other operand is a Sum or Fraction are handed to
 * those classes.
 */
package algebra2;

import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;

import app.expr2.ListUtil;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;

import limits.Growth;
import limits.LimitPoint;
import limits.LimitValue;

import expr.Expression;
import expr.NamedFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Sum2 implements Expression, algebra2.Expression {

    /**
     * Locked at creation, so any writable()-based method called on ZERO works on a copy and leaves
     * the shared instance unchanged.
     */
    public static final Sum2 ZERO = new Sum2( ).lock ( );

    /**
     * Set only on the result built by simplify(), which then returns it at once; copies start with
     * this flag false.
     */
    protected boolean simplified;
    /**
     * Raised by lock() and never lowered in this class; any value above zero makes writable()
     * copy.
     */
    protected int lockCount;
    /**
     * Raw list whose elements are PowerProduct instances; every method casts them on access.
     */
    protected List terms;

    public Sum2 ( ) {
        this.terms = new ArrayList ( );
    }


    @Override
    public LimitValue evaluateWith ( LimitPoint limit ) throws EvalException {
        // Folds each term's limit value into a running total through combine(), starting from
        // zero, and stops early once the total becomes NaN.
        LimitValue sum = LimitValue.ZERO;
        for ( int i=0; i < terms.size ( ); i++ ) {
            PowerProduct term = ( PowerProduct ) terms.get ( i );
            sum = combine ( sum, term.evaluateWith ( limit ), limit );
            if ( sum.isNaN ( ) ) break;
        }
        // See if we can find a limit...
        if ( sum.isNaN ( ) ) {
            // With a single variable, the degree in the limit variable picks a signed zero. At
            // +infinity, degree 2 gives POSITIVE_ZERO, degree -1 gives NEGATIVE_ZERO, and degree 0
            // falls through. At -infinity only positive integer degrees are handled: testBit(0) is
            // set for odd values, so degree 3 gives NEGATIVE_ZERO and degree 4 gives
            // POSITIVE_ZERO.
            if ( variables ( ).size ( ) == 1 ) {
                // There's only one variable.
                double d = NumberUtils.toDouble ( limit.getValue ( ) );
                Expr degree = degreeIn ( limit.getVariable ( )  );
                if ( d == Double.POSITIVE_INFINITY ) {
                    // The sign of the degree decides the result
                    int signum = degree.signum ( );
                    if ( signum > 0 ) {
                        return LimitValue.POSITIVE_ZERO;
                    } else if ( signum < 0 ) {
                        return LimitValue.NEGATIVE_ZERO;
                    }
                } else if ( d == Double.NEGATIVE_INFINITY ) {
                    if ( NumberUtils.isInteger ( degree ) && degree.signum ( ) > 0 ) {
                        if ( NumberUtils.toInteger ( degree ).getValue ( ).testBit ( 0 ) ) {
                            return LimitValue.NEGATIVE_ZERO;
                        } else {
                            return LimitValue.POSITIVE_ZERO;
                        }
                    }
                }
            }
            termCount ( );
        }
        // Still NaN here when none of the degree rules applied.
        return sum;
    }


    @Override
    public int sign ( ) {
        // An empty sum has sign 0; otherwise the first term decides, which after sortTerms() is a
        // term of highest total degree.
        if ( terms.size ( ) == 0 ) return 0;
        return ( ( PowerProduct ) terms.get ( 0 ) ).sign ( );
    }


    @Override
    public int precedence ( ) {
        // Empty sums get 200 and multi-term sums 120; a single term passes its own precedence
        // through.
        if ( terms.size ( ) == 0 ) {
            return 200;
        }
        if ( terms.size ( ) > 1 ) {
            return 120;
        }
        return ( ( PowerProduct ) terms.get ( 0 )  ).precedence ( );
    }


    @Override
    public boolean equalsShallow ( Node expr ) {
        if ( expr instanceof Sum2 ) {
            Sum2 right = ( Sum2 ) expr;
            // Compares through ListUtil.sameElements, whereas equalsExactly() and equals() use
            // List.equals, which depends on order.
            return ListUtil.sameElements ( this.terms, right.terms );
        } else {
            return false;
        }
    }


    @Override
    public algebra2.Expression subtract ( algebra2.Expression right ) throws EvalException {
        // A Sum or Fraction operand is handled by wrapping this in a Sum. Sum2 and PowerProduct
        // operands stay in this class, and any other class raises EvalException.
        if ( right instanceof Sum ) {
            return new Sum ( this ).subtract ( right );
        } else if ( right instanceof Fraction ) {
            return new Sum ( this ).subtract ( right );
        } else if ( right instanceof algebra2.Sum2 ) {
            return subtractSum ( ( Sum2 ) right );
        } else if ( right instanceof PowerProduct ) {
            return subtractTerm ( ( PowerProduct ) right );
        } else {
            throw new EvalException ( "Incompatible class: " + right.getClass ( ) );
        }
    }


    @Override
    public algebra2.Expression reciprocal ( ) {
        // Builds 1/this: the numerator is a one-term sum whose term is built from BigIntValue.ONE.
        return new Fraction ( new Sum2( new PowerProduct ( BigIntValue.ONE ) ), this );
    }

    @Override
    public expr.Expression derivative ( Variable v ) throws EvalException {
        // An empty sum yields the numeric zero. Otherwise each term is differentiated, zero
        // derivatives are skipped, and the rest are accumulated by add2. If every derivative is
        // zero, the result is an empty Sum2 rather than BigIntValue.ZERO.
        if ( termCount ( ) == 0 ) {
            return BigIntValue.ZERO;
        }
        algebra2.Expression result = new Sum2 ( );
        for ( Iterator iter = terms.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            expr.Expression deriv = term.derivative ( v );
            if ( NumberUtils.isZero ( deriv ) ) continue;
            result = ( result.add2  (PolyUtils.toGeneric ( deriv ) ) );
        }
        return result;
    }


    @Override
    public RealValue degreeIn ( Variable v ) {
        // Takes the largest power of v over all terms, passing the kept value through coerce with
        // the other. For example, terms x^2*y and x^5 give 5. No terms give zero.
        RealValue result = null;
        for ( Iterator iter = terms.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            RealValue term_degree = term.powerOf ( v );
            if ( result == null ) {
                result = term_degree;
            } else if ( term_degree.compareTo3 ( result ) > 0 ) {
                result = result.coerce ( term_degree );
            } else {
                result = term_degree.coerce ( result );
            }
        }
        if ( result == null ) return BigIntValue.ZERO;
        return result;
    }


    /**
     * Order-sensitive: the same terms in a different order compare unequal.
     */
    public boolean sameTerms ( Sum2 right ) {
        return this.terms.equals ( right.terms );
    }


    @Override
    public algebra2.Expression divide ( algebra2.Expression right ) throws EvalException {
        // Dividing by a/b is done as this*b/a: the Fraction's denominator is multiplied by this
        // and becomes the new numerator. Sum2 and PowerProduct divisors form a plain Fraction,
        // with a lone term wrapped in a one-term sum.
        if ( right instanceof Sum ) {
            return multiply ( right.reciprocal ( ) );
        } else if ( right instanceof Fraction ) {
            Fraction frac = ( Fraction ) right;
            Sum2 num = frac.denominator.multiplySum ( this );
            return new Fraction ( num, frac.numerator );
        }  else if ( right instanceof algebra2.Sum2 ) {
            return new Fraction ( this, ( Sum2 ) right );
        } else if ( right instanceof PowerProduct ) {
            return new Fraction ( this, new Sum2( ( ( PowerProduct ) right ) ) );
        } else {
            throw new EvalException ( "Incompatible class: " + right.getClass ( ) );
        }
    }


    /**
     * Returns the internal list itself, so changes made through it alter this sum even while it is
     * locked.
     */
    public List<PowerProduct> getTerms ( ) {
        return terms;
    }


    /**
     * Adds two limit values case by case. Finite plus finite adds; infinite plus a finite or
     * bounded value stays infinite; a bounded range plus a finite value shifts both bounds, so
     * [1,2] plus 3 gives [4,5]. Two infinities are settled by growth: the faster one wins. Equal
     * growth adds the growths, and negates the value when the order changes. Otherwise, equal
     * values keep arg1. Any unhandled mix returns NAN.
     */
    protected LimitValue combine ( LimitValue arg1, LimitValue arg2, LimitPoint limit ) throws EvalException {
        Expr value1 = arg1.getValue ( );
        Expr value2 = arg2.getValue ( );
        if ( arg1.isFinite ( ) ) {
            if ( arg2.isFinite ( ) ) {
                return arg1.add ( arg2 );
            } else if ( arg2.isInfinite ( ) ) {
                return arg2;
            } else if ( arg2.isLimited ( ) ) {
                return new LimitValue (
                        value1.add ( arg2.getLowerLimit ( ) ),
                        value1.add ( arg2.getUpperLimit ( ) ) );
            }
        } else if ( arg1.isInfinite ( ) ) {
            if ( arg2.isFinite ( ) || arg2.isLimited ( ) ) {
                return arg1;
            } else if ( arg2.isInfinite ( ) ) {
                Growth growth1 = arg1.getGrowth ( );
                Growth growth2 = arg2.getGrowth ( );
                if ( growth1 != null && growth2 != null ) {
                    int result = growth1.compare ( growth2 );
                    if ( result > 0 ) {
                        return arg1;
                    } else if ( result < 0 ) {
                        return arg2;
                    } else {
                        Growth growth = growth1.add ( growth2 );
                        if ( growth != null ) {
                            if ( growth.order ( ) != growth1.order ( ) ) {
                                return new LimitValue ( value1.negate ( ), growth );
                            } else {
                                return new LimitValue ( value1, growth );
                            }
                        }
                    }
                }
                if ( value1.isSameValue ( value2 ) ) {
                    return arg1;
                }
            }
        } else if ( arg1.isLimited ( ) ) {
            if ( arg2.isFinite ( ) ) {
                return new LimitValue (
                        arg1.getLowerLimit ( ).add ( value2 ),
                        arg1.getUpperLimit ( ).add ( value2 ) );
            } else if ( arg2.isInfinite ( ) ) {
                return arg2;
            } else if ( arg2.isLimited ( ) ) {
                return new LimitValue (
                        arg1.getLowerLimit ( ).add ( arg2.getLowerLimit ( ) ),
                        arg1.getUpperLimit ( ).add ( arg2.getUpperLimit ( ) ) );
            }
        }
        return LimitValue.NAN;
    }



    @Override
    public Sum2 lock ( ) {
        // Returns this so it can be chained; each call adds one to the count, so several holders
        // can lock the same sum.
        lockCount++;
        return this;
    }


    /**
     * Smallest power of g over all terms, the mirror of degreeIn(). Unlike degreeIn(), it returns
     * null for an empty sum.
     */
    public RealValue lowerBound ( NamedFunction g ) {
        RealValue result = null;
        for ( Iterator iter = terms.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            RealValue term_degree = term.powerOf ( g );
            if ( result == null ) {
                result = term_degree;
            } else if ( term_degree.compareTo3 ( result ) < 0 ) {
                result = result.coerce ( term_degree );
            } else {
                result = term_degree.coerce ( result );
            }
        }
        return result;
    }


    /**
     * Works in place when this is unlocked and on a copy otherwise, storing each rewritten term
     * locked. multiplyCoefficients, multiplyTerm, multiplyByConstant, negate, dividePower and
     * divideCoefficients follow the same pattern.
     */
    public Sum2 multiplyPower ( NamedFunction v, RealValue n ) {
        Sum2 result = writable ( );
        for ( int i=0; i < result.terms.size ( ); i++ ) {
            PowerProduct term = ( PowerProduct ) result.terms.get ( i );
            PowerProduct term2 = term.multiplyPower ( v, n );
            result.terms.set ( i, term2.lock ( ) );
        }
        return result;
    }


    public Sum2 multiplyCoefficients ( algebra2.Expr expr ) {
        Sum2 result = writable ( );
        for ( int i=0; i < result.terms.size ( ); i++ ) {
            PowerProduct term = ( PowerProduct ) result.terms.get ( i );
            term = term.multiplyCoefficient ( expr );
            result.terms.set ( i, term.lock ( ) );
        }
        return result;
    }


    public Sum2 multiplyTerm ( PowerProduct term ) {
        Sum2 result = writable ( );
        for ( int i=0; i < result.terms.size ( ); i++ ) {
            PowerProduct term0 = ( PowerProduct ) result.terms.get ( i );
            term0 = term0.multiplyTerm ( term );
            result.terms.set ( i, term0.lock ( ) );
        }
        return result;
    }


    public Sum2 multiplySum ( Sum2 sum ) throws EvalException {
        // Refuses products with more than 10000 term pairs; for example, 200 terms times 60 terms
        // is 12000 and throws. Like terms are not merged here, so the result has n*m members until
        // simplify() runs. Each left term is copied before multiplyTerm is applied to it.
        if ( termCount ( ) * sum.termCount ( ) > 10000 ) {
            throw new EvalException ( "Too many members" );
        }
        List members = new ArrayList ( );
        for ( Iterator iter = terms.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term1 = ( PowerProduct ) iter.next ( );
            for ( Iterator iter2 = sum.terms.iterator ( ); iter2.hasNext ( ); ) {
                PowerProduct term2 = ( PowerProduct ) iter2.next ( );
                members.add ( term1.copy ( ).multiplyTerm ( term2 ) );
            }
        }
        // The collection constructor locks every product as it stores it.
        return new Sum2 ( members );
    }


    public Sum2 multiplyByConstant ( Expr constant ) {
        Sum2 result = writable ( );
        for ( int i=0; i < result.terms.size ( ); i++ ) {
            PowerProduct term0 = ( PowerProduct ) result.terms.get ( i );
            term0 = term0.multiplyByConstant ( constant );
            result.terms.set ( i, term0.lock ( ) );
        }
        return result;
    }


    /**
     * Core of the copy-on-write rule: a locked sum is never changed through this path, only a copy
     * of it.
     */
    public Sum2 writable ( ) {
        if ( lockCount > 0 ) {
            return this.copy ( );
        } else {
            return this;
        }
    }


    @Override
    public Sum2 negate ( ) {
        Sum2 result = writable ( );
        for ( int i=0; i < result.terms.size ( ); i++ ) {
            PowerProduct term0 = ( PowerProduct ) result.terms.get ( i );
            term0 = term0.negate ( );
            result.terms.set ( i, term0.lock ( ) );
        }
        return result;
    }


    /**
     * Merges one term into a map keyed by keyString(), so terms with the same variable part share
     * an entry. A zero input is ignored. A matching key gets the two coefficients added and
     * simplified; a zero total removes the entry, so 3xy and -3xy cancel completely. Otherwise the
     * stored term is updated through term1.writable() before its coefficient is set.
     */
    protected void collectTerm ( Map m, Expression right ) throws EvalException {
        if ( NumberUtils.isZero ( right ) ) return;
        PowerProduct term = PolyUtils.toTerm ( right );
        String str = term.keyString ( );
        if ( m.containsKey ( str ) ) {
            PowerProduct term1 = ( PowerProduct ) m.get ( str );
            Expression newC = term1.coefficient.add ( term.coefficient ).simplify ( );
            if ( NumberUtils.isZero ( newC ) ) {
                m.remove ( str );
            } else {
                term1 = term1.writable ( );
                term1.coefficient = PolyUtils.toFactor ( newC );
                m.put ( str, term1 );
            }
        } else {
            m.put ( str, term );
        }
    }


    public int termCount ( ) {
        return terms.size ( );
    }


    /**
     * Appends without merging like terms; duplicates are combined only by simplify().
     */
    public Sum2 addTerm ( PowerProduct term ) {
        Sum2 result = writable ( );
        result.terms.add ( term.lock ( ) );
        return result;
    }


    /**
     * Orders terms by descending total degree, because compareTo3 is negated, so degrees 1, 3, 2
     * sort as 3, 2, 1. Ties, and comparisons that throw a RuntimeException, return 0. Because
     * Collections.sort is stable, those terms keep their relative order.
     */
    protected static final Comparator TERM_ORDER = new Comparator ( ) {
        public int compareTerms ( PowerProduct p1, PowerProduct p2 ) {
            try {
                RealValue deg1 = p1.sumOfPowers ( );
                RealValue deg2 = p2.sumOfPowers ( );
                int c = deg1.compareTo3 ( deg2 );
                if ( c != 0 ) return -c;
            } catch ( RuntimeException e ) {
                // leave incomparable terms in place
            }
            return 0;
        }
        @Override
        public int compare ( Object o1, Object o2 ) {
            return compareTerms ( ( PowerProduct ) o1, ( PowerProduct ) o2 );
        }
    };

    
    /**
     * Sorts the list in place without checking the lock, so callers use it only on sums they own,
     * as simplify() does before locking.
     */
    protected Sum2 sortTerms ( ) {
        Collections.sort ( terms, TERM_ORDER );
        return this;
    }


    @Override
    public boolean equals ( Object arg ) {
        // Delegates to equalsExactly(), which agrees with hashCode() since both rely on the term
        // list.
        if ( arg instanceof Sum2 ) {
            return equalsExactly ( ( Node ) arg );
        } else {
            return false;
        }
    }


    /**
     * Appends the negated term, leaving cancellation to simplify().
     */
    public Sum2 subtractTerm ( PowerProduct term ) {
        Sum2 result = this.writable ( );
        result.terms.add ( term.negate ( ).lock ( ) );
        return result;
    }


    public Sum2 addSum ( Sum2 sum ) {
        Sum2 result = this.writable ( );
        // When this is unlocked and the argument is this same sum, appending to the list while
        // iterating it would make the ArrayList iterator fail. Copying first gives a separate list
        // to append to.
        if ( result == sum ) {
            result = result.copy ( );
        }
        for ( Iterator iter = sum.getTerms ( ).iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            result.terms.add ( term.lock ( ) );
        }
        return result;
    }


    public Sum2 subtractSum ( Sum2 sum ) {
        Sum2 result = this.writable ( );
        // Same self-argument guard as addSum(), so x minus x produces the terms of x followed by
        // their negations.
        if ( result == sum ) {
            result = result.copy ( );
        }
        for ( Iterator iter = sum.getTerms ( ).iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            result.terms.add ( term.negate( ).lock ( ) );
        }
        return result;
    }


    /**
     * Copies the elements into a new list and locks each one; an element that is not a
     * PowerProduct causes a ClassCastException.
     */
    public Sum2 ( Collection arg ) {
        this.terms = new ArrayList ( );
        for ( Iterator iter = arg.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct )iter.next ( );
            this.terms.add ( term.lock ( ) );
        }
    }


    @Override
    public int hashCode ( ) {
        return terms.hashCode ( );
    }


    /**
     * Largest total degree over all terms, starting from zero. An empty sum, or one whose terms
     * all have negative total degree, therefore reports 0.
     */
    public RealValue maxDegree ( ) {
        RealValue result = BigIntValue.ZERO;
        for ( Iterator iter = terms.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            RealValue result1 = term.sumOfPowers ( );
            if ( result1.compareTo3 ( result ) > 0 ) {
                result = result.coerce ( result1 );
            } else {
                result = result1.coerce ( result );
            }
        }
        return result;
    }


    public Sum2 dividePower ( NamedFunction v, RealValue n ) {
        Sum2 result = writable ( );
        for ( int i=0; i < result.terms.size ( ); i++ ) {
            PowerProduct term = ( PowerProduct ) result.terms.get ( i );
            term = term.dividePower ( v, n );
            result.terms.set ( i, term.lock ( ) );
        }
        return result;
    }


    @Override
    public Sum2 copy ( ) {
        return new Sum2 ( this.terms );
    }


    public Sum2 divideCoefficients ( algebra2.Expr g ) {
        Sum2 result = writable ( );
        for ( int i=0; i < result.terms.size ( ); i++ ) {
            PowerProduct term = ( PowerProduct ) result.terms.get ( i );
            term = term.divideCoefficient ( g );
            result.terms.set ( i, term.lock ( ) );
        }
        return result;
    }


    /**
     * Always builds a new sum, whatever the lock state, and lets the constructor lock the divided
     * terms.
     */
    public Sum2 divideByConstant ( Expr g ) {
        List result = new ArrayList ( );
        for ( Iterator iter = terms.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            result.add ( term.divideByConstant ( g ) );
        }
        return new Sum2 ( result );
    }


    @Override
    public algebra2.Expression add2 ( algebra2.Expression right ) throws EvalException {
        if ( right instanceof Sum ) {
            return ( ( Sum ) right ).addConstant ( this );
        } else if ( right instanceof Fraction ) {
            return new Sum ( this ).addTerm ( ( Fraction ) right );
        }  else if ( right instanceof algebra2.Sum2 ) {
            return this.addSum ( ( Sum2 ) right );
        } else if ( right instanceof PowerProduct ) {
            return this.addTerm ( ( PowerProduct ) right );
        } else {
            throw new EvalException ( "Incompatible class: " + right.getClass ( ) );
        }
    }

    @Override
    public algebra2.Expression multiply ( algebra2.Expression right ) throws EvalException {
        // Sum and Fraction operands are multiplied from their side, with this as the argument.
        if ( right instanceof Sum ) {
            return right.multiply ( this );
        } else if ( right instanceof Fraction ) {
            return right.multiply ( this );
        } else if ( right instanceof Sum2 ) {
            return this.multiplySum ( ( Sum2 ) right );
        } else if ( right instanceof PowerProduct ) {
            return this.multiplyTerm ( ( PowerProduct ) right );
        } else {
            throw new EvalException ( "Incompatible class: " + right.getClass ( ) );
        }
    }


    @Override
    public String toString ( ) {
        return format ( false );
    }


    @Override
    public Node.ArgumentType type ( ) {
        return Node.ArgumentType.Number;
    }


    @Override
    public Set<NamedFunction> variables ( ) {
        // Union of the variables of all terms; an empty sum gives an empty set.
        Set result = new HashSet ( );
        for ( Iterator iterator = terms.iterator ( ); iterator.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iterator.next ( );
            result.addAll ( term.variables ( ) );
        }
        return result;
    }


    @Override
    public void appendTo ( StringBuilder buf, int f ) {
        boolean first = true;
        for ( Iterator iter = terms.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            if ( ! first && term.sign ( ) >= 0 ) {
                buf.append ( "+" );
            }
            term.appendTo ( buf, f );
            first = false;  
        }
        if ( first ) {
            buf.append ( "0" );
        }
    }


    @Override
    public boolean equalsExactly ( Node arg ) {
        if ( arg instanceof Sum2 ) {
            return terms.equals ( ( ( Sum2 ) arg ).terms );
        }
        return false;
    }


    @Override
    public String format ( boolean logical ) {
        StringBuilder buf = new StringBuilder ( );
        for ( Iterator iter = terms.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            String arg = term.format ( logical );
            if ( buf.length ( ) > 0 && ! arg.startsWith ( "-" ) ) {
                buf.append ( "+" );
            }
            buf.append ( arg );
        }
        if ( buf.length ( ) == 0 ) {
            buf.append ( "0" );
        }
        return buf.toString ( );
    }


    @Override
    public expr.Expression simplify ( ) throws EvalException {
        // Simplifies each term and collects like terms in an insertion-ordered map. Sums of zero
        // or one term, before or after collecting, reduce to zero or to that term's simplified
        // form. For example, 2x + 3y - 2x collapses to the simplified 3y. Larger results are
        // sorted, flagged as simplified and locked.
        if ( simplified ) return this;
        int termCount = termCount ( );
        if ( termCount == 0 ) return BigIntValue.ZERO;
        if ( termCount == 1 ) return ( ( PowerProduct ) terms.get ( 0 ) ).simplify ( );
        Map m = new LinkedHashMap ( );
        for ( Iterator iter = terms.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            collectTerm ( m, term.simplify ( ) );
        }
        if ( m.size ( ) == 0 ) return BigIntValue.ZERO;
        if ( m.size ( ) == 1 ) return ( ( PowerProduct ) m.values ( ).iterator ( ).next ( ) ).simplify ( );
        Sum2 result = new Sum2 ( m.values ( ) );
        result.sortTerms ( );
        result.simplified = true;
        result.lock ( );
        return result;
    }


    @Override
    public Expr evaluateNumeric ( EvalContext context ) throws EvalException {
        // Adds the terms' numeric values starting from an integer zero, so an empty sum evaluates
        // to 0.
        Expr result = BigIntValue.ZERO;
        for ( Iterator i = terms.iterator ( ); i.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) i.next ( );
            result =result.add ( term.evaluateNumeric ( context ) );
        }
        return result;
    }


    /**
     * The single term is locked as it is stored.
     */
    public Sum2 ( PowerProduct term ) {
        this.terms = new ArrayList ( );
        terms.add ( term.lock ( ) );
    }


    @Override
    public algebra2.Expression substitute ( Variable v, Node by ) throws EvalException {
        // A replacement that is not polynomial-like leaves this sum unchanged. Otherwise it is
        // converted to generic form and locked, then substituted into each term, with the results
        // combined by add2 starting from an empty sum.
        if ( ! PolyUtils.isPolynomialLike ( by ) ) return this;
        by = ( Node ) PolyUtils.toGeneric ( by ).lock ( );
        algebra2.Expression result = new Sum2 ( );
        for ( Iterator iter = terms.iterator ( ); iter.hasNext ( ); ) {
            PowerProduct term = ( PowerProduct ) iter.next ( );
            algebra2.Expression result1 = term.substitute ( v, by );
            result = result.add2 ( result1 );
        }
        return result;
    }    
}
