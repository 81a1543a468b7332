/*
 * Represents one monomial: a coefficient expression times factors, each raised to its own real
 * exponent, with the factors held in a sorted map. Arithmetic uses copy-on-write. Each operation
 * first calls writable(), which returns this object or, once lockCount is positive, a fresh copy.
 * It changes that object and then calls lock() on it, so anything a method returns is locked and
 * the next change to it works on a copy. Mixed arithmetic with Sum, Sum2 and Fraction wraps this
 * term in one of those types and hands the work to it. Numeric values come from evaluateNumeric,
 * and limits come from evaluateWith, which merges each factor's limit through combineIntervals.
 */
package algebra2;

import eval.EvalContext;
import eval.EvalException;
import eval.Node;
import eval.Variable;
import limits.Growth;
import limits.LimitPoint;
import limits.LimitValue;
import app.expr2.ListUtil;
import algebra.MatrixUtils;
import expr.Multiplication2;
import expr.NamedFunction;
import expr.NumberNode;
import expr.Power;
import calc.expr.BigIntValue;
import calc.expr.DoubleValue;
import calc.expr.NumberUtils;
import calc.expr.RealValue;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A monomial (term in polynomial) of the form 
 * C(a, b, c, ...) * a^2 * b^3 * c^4
 * C is a coefficient expression (possibly a number)
 * a, b, c, ... are factors and are named functions
 * (variables, log(...), ...)
 */
public class PowerProduct implements expr.Expression, Expression {
	

    /**
     * Orders Variables by the text of their toString. Both arguments are cast to Variable, so any
     * other type fails with a ClassCastException.
     */
    static protected final Comparator stringOrder = new Comparator() {

        public int compareByString(Variable v1, Variable v2)
        {
            return v1.toString().compareTo(v2.toString());
        }

        public int compare(Object arg0, Object arg1)
        {
            return compareByString((Variable)arg0, (Variable)arg1);
        }
    };
	

    /**
     * Holds the part of the product that has no exponent entry; a new term starts with ONE.
     */
    protected Expr coefficient;
    /**
     * Maps each factor to its exponent. The TreeMap is built without a comparator, so keys are
     * ordered naturally, and that order fixes the factor order in formatting and in keyString.
     */
    protected SortedMap powers;

    /**
     * Only simplify sets this, and only on the term it returns; simplify returns a term marked
     * this way unchanged.
     */
    protected boolean normalized;

    /**
     * Once this is above zero, writable() copies instead of editing in place. Nothing in this
     * class decrements it.
     */
    protected int lockCount;
	
	
	/**
	 * An empty product: coefficient one with no factors.
	 */
	public PowerProduct()
	{
		powers = new TreeMap();
        coefficient = Expr.ONE;
	}

	/**
	 * Starts from the coefficient's limit and multiplies in the limit of each factor raised to its
	 * exponent, using combineIntervals.
	 */
	public LimitValue evaluateWith(LimitPoint lp) throws EvalException {
		LimitValue value = coefficient.evaluateWith(lp);
		Iterator iter = powers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			NamedFunction function = (NamedFunction) entry.getKey();
			RealValue power = (RealValue) entry.getValue();
			LimitValue item = function.evaluateWith(lp);
			LimitValue subst = Power.evaluatePower(item, new LimitValue(power),
					lp, function, power);
			value = combineIntervals(value, subst, lp);
			// Once the product is NaN, further factors cannot recover it, so the loop stops.
			if (value.isNaN()) break;
		}
		// Fallback: rebuild the term as a plain Multiplication2 tree and evaluate that as a whole,
		// which can resolve forms that failed factor by factor.
		if (value.isNaN()) {
			expr.Expression expr = coefficient;
			iter = powers.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				NamedFunction function = (NamedFunction) entry.getKey();
				expr.Expression f = (expr.Expression) function;
				RealValue power = (RealValue) entry.getValue();
				// A wrapper factor is unwrapped, and a Power node is added only when the exponent
				// is not one.
				if (f instanceof ExprWrapper) {
					expr.Expression p;
					if (power.isSameValue(BigIntValue.ONE)) p = ((ExprWrapper) f).getWrapped();
					else p = new Power(((ExprWrapper) f).getWrapped(), power);
					expr = new Multiplication2(expr, p);
					continue;
				}
				// Any other factor must be exactly the limit variable. If one is not, the fallback
				// is abandoned and the NaN is kept.
				if (!function.equalsExactly(lp.getVariable())) {
					expr = null;
					break;
				}
				if (!power.isSameValue(BigIntValue.ONE)) f = new Power(f, power);
				expr = new Multiplication2(expr, f);
			}
			if (expr != null) value = expr.evaluateWith(lp);
		}
		// Guards against a null result from the fallback evaluation.
		if (value == null) value = LimitValue.NAN;
		return value;
	}

    /**
     * The factors do not affect this sign; only the coefficient's signum is used.
     */
    public int sign() {
        return coefficient.signum();
    }

    /**
     * With no factors the coefficient's precedence is used. A single factor with unit coefficient
     * keeps its own precedence at exponent one and reports 180 otherwise. Any other product
     * reports 140, so 3*x gives 140 and 1*x^2 gives 180.
     */
    public int precedence() {
        if ( powers.size() == 0 ) {
            return coefficient.precedence();
        } else if ( powers.size() == 1 && NumberUtils.isOne(coefficient) ) {
            // Casts the key to Variable, so a single factor must be a Variable here.
            Variable var = (Variable)powers.firstKey();            
            return NumberUtils.isOne((RealValue)powers.get(var)) ? var.precedence() : 180;
        } else
            return 140;
    }
    
    public boolean equalsShallow(Node other) 
    {
    	// Equal when the coefficients are equivalent and the factor-to-exponent maps match by
    	// ListUtil.equalMaps.
    	if ( other instanceof PowerProduct ) {
    		PowerProduct o = (PowerProduct)other;
    		return coefficient.isEquivalent(o.coefficient) && ListUtil.equalMaps(powers, o.powers);
    	} else 
    		return false;
    }	

	public Expression subtract(Expression e) throws EvalException
	{
        // The left operand is wrapped to match the right one. Sum and Fraction go through Sum,
        // Sum2 and PowerProduct through Sum2, and any other class raises EvalException.
        if ( e instanceof Sum )            
            return (Expression)new Sum(this).subtract(e).lock();
        
        if ( e instanceof Fraction )
            return (Expression)new Sum(this).subtract(e).lock();
        
        if ( e instanceof Sum2 )
            return (Expression)new Sum2(this).subtract(e).lock();
        
        if ( e instanceof PowerProduct )
            return (Expression)new Sum2(this).subtract(e).lock();
        
        throw new EvalException("Incompatible class: " + e.getClass()); 
	}
	
	
    public Expression reciprocal()
    {
        // Builds the fraction 1/this, with both numerator and denominator as one-term Sum2 values.
        return new Fraction(new Sum2(new PowerProduct(BigIntValue.ONE)), new Sum2(this)).lock();
    }	

    /**
     * Applies the product rule, treating the coefficient as constant in v.
     */
    public expr.Expression derivative(Variable v) throws EvalException 
    {
    	// A term with no factors is constant, so its derivative is zero.
    	if ( powers.size() == 0 )
    		return BigIntValue.ZERO;
    	
    	// Several factors: for each factor f^k with a nonzero derivative, add (rest of term) times
    	// k*f^(k-1) times f'. For 3*x^2*y in x, the x term gives 6*x*y and the y term is skipped,
    	// since dy/dx is zero.
    	if ( powers.size() > 1 ) {
    		Expression d = new Sum2();
    		Iterator iter = powers.entrySet().iterator();
    		while ( iter.hasNext() ) {
    			Map.Entry entry = (Map.Entry) iter.next();
    			NamedFunction f = (NamedFunction)entry.getKey();
    			RealValue df = (RealValue)entry.getValue(); 
    			// A zero exponent means the factor is effectively absent and adds nothing.
    			if ( NumberUtils.isZero(df) ) continue;
    			
    			PowerProduct prod;
    			if ( NumberUtils.isOne(df) ) {
     				expr.Expression dchild = f.derivative(v);
    				if ( NumberUtils.isZero(dchild) ) continue;
    				// copy() gives a fresh, unlocked term, so removing f straight from its map
    				// leaves this term untouched.
    				prod = copy();
    				prod.powers.remove(f);
    				if ( !NumberUtils.isOne(dchild) ) {
    					d = d.add2(prod.multiply(PolyUtils.toGeneric(dchild.simplify())));
    				} else {
    					d = d.add2(prod);
     				}
    			} else {
    				expr.Expression dchild = f.derivative(v);
    				if ( NumberUtils.isZero(dchild) ) continue;
    				// Lowers the exponent of f by one on the copy. The coefficient is then scaled
    				// by the old exponent k.
    				prod = copy().dividePower(f, BigIntValue.ONE);
    				prod.coefficient = prod.coefficient.copy().scale(df).normalize();
    				if ( !NumberUtils.isOne(dchild)) {
   						d = d.add2(prod.multiply(PolyUtils.toGeneric(dchild.simplify())));
    				} else {
    					d = d.add2(prod);
     				}
    			}
    		}    	
    		return d.simplify();
    	} else {
    		// Single factor: c*f^k gives c*k*f^(k-1)*f'.
    		Map.Entry entry = (Map.Entry) powers.entrySet().iterator().next();
    		NamedFunction f = (NamedFunction)entry.getKey();
    		RealValue df = (RealValue)entry.getValue(); 
     		expr.Expression dexpr = f.derivative(v);
    		if ( NumberUtils.isZero(dexpr) )
    			return BigIntValue.ZERO;
    		else if ( NumberUtils.isZero(df) )
    			return BigIntValue.ZERO;
    		else if ( NumberUtils.isOne(df) ) {
   				// With exponent one the result is the coefficient times f', and just the
   				// coefficient when f' is one.
   				if ( NumberUtils.isOne(dexpr) )
    				return coefficient;
   				else {
   					return (new Multiplication2(coefficient, dexpr)).simplify();
   				}
    		} else {
				// General exponent, for example 5*x^3 in x: the coefficient becomes 15, the
				// exponent becomes 2, and f' equals one, so 15*x^2 is returned.
				PowerProduct prod = new PowerProduct();
				prod.coefficient = coefficient.copy().scale(df).normalize();
				prod.powers.put(f, df.subtract(BigIntValue.ONE));
				if ( NumberUtils.isOne(dexpr) )
					return prod;
				else {
					return prod.multiply(PolyUtils.toGeneric(dexpr.simplify())).simplify();
				}
    		}
    	}
    }
	
    public RealValue degreeIn(Variable var) 
    {
        // The exponent of var, or zero when var is not a factor.
        return powerOf(var);
    }   
	
/* ------- internal methods ---------------------------------------------------------- */
	
	
	public boolean sameTerms(PowerProduct term)
	{
     	// Stricter than equalsShallow: the coefficients must be equal, not just equivalent, and
     	// the maps must be equal by Map.equals.
     	return coefficient.isEqualTo(term.coefficient) 
		    && powers.equals(term.powers);
	}

    public Expression divide(Expression e) throws EvalException
    {
        // Dividing by a Sum multiplies by its reciprocal.
        if ( e instanceof Sum ) {
            return multiply(e.reciprocal());
        } else if ( e instanceof Fraction ) {
        	Fraction f = (Fraction)e;
        	// Dividing by n/d is multiplying by d/n, so the result is (d*this)/n.
        	Sum2 num = f.denominator.multiplyTerm(this);
        	return (new Fraction(num, f.numerator)).lock();
        } else if ( e instanceof Sum2 ) {
        	// For a Sum2 or a single term, the quotient is left as a fraction this/e.
        	return (new Fraction(new Sum2(this), (Sum2)e)).lock();
        } else if ( e instanceof PowerProduct ) {
        	return (new Fraction(new Sum2(this), new Sum2((PowerProduct)e))).lock();
        }
        
        throw new EvalException("Incompatible class: " + e.getClass()); 
    }
    
    
    public Expr getCoefficient() 
    {
        // Returns the field itself, not a copy.
        return coefficient;
    }
    

    public SortedMap<NamedFunction, RealValue> getPowers() 
    {
        // Returns the live map, so edits through it bypass the lock and change this term directly.
        return powers;
    }
    
    /**
     * Combines the limit values of two factors into the limit value of their product.
     */
    protected LimitValue combineIntervals(LimitValue value1, LimitValue value2, LimitPoint lp) throws EvalException
    {
    	// If this stays true to the end, the result is a signed zero taken from sign1*sign2.
    	// Branches that reach no conclusion clear it, which yields NaN.
    	boolean ret = true;
    	calc.expr.Expr upper1 = value1.getValue();
    	calc.expr.Expr upper2 = value2.getValue();
    	int sign1 = value1.getSignum();
    	int sign2 = value2.getSignum();

    	// Both finite: when both growth descriptors exist and their difference exists, the result
    	// is built from that difference. The sign is negated when the difference's order differs
    	// from g1's.
    	if ( value1.isFinite() ) {
    		if ( value2.isFinite() ) {
    			Growth g1 = value1.getGrowth();
    			Growth g2 = value2.getGrowth();
    			if ( g1 != null && g2 != null ) {
    				Growth gr = g1.subtract(g2);
    				if ( gr != null ) {
    					if ( gr.order() != g1.order() )	
    						return LimitValue.fromSignAndGrowth(-g1.order(), gr);
    					else
    						return LimitValue.fromSignAndGrowth(g1.order(), gr);						
    				}
    			}
    			// Without usable growth data, the two values are just multiplied.
    			return value1.multiply(value2);
    		} else if ( value2.isInfinite() ) {
    			// A nonzero finite factor scales the growth of the infinite one. The result stays
    			// infinite, with its sign flipped when scaling changes the order.
    			if ( !value1.isZero() ) {
        			Growth g = value2.getGrowth();
        			if ( g != null ) {
        				Growth g1 = g.scale(upper1);
        				if ( g1 != null ) {
        					if ( g1.order() != g.order() )	
        						return LimitValue.infiniteWithGrowth(-g.order(), g1);
        					else
        						return LimitValue.infiniteWithGrowth(g.order(), g1);						
        				}
        			}
    			} else {
        			// Zero times infinity: g1's inverse is compared with g2. If the inverse is
        			// larger the zero wins and the result is finite, if smaller the infinity wins,
        			// and if equal toLimit gives a concrete value.
        			Growth g1 = value1.getGrowth();
        			Growth g2 = value2.getGrowth();
        			if ( g1 != null && g2 != null ) {
        				Growth gr = g1.inverse();
        				int c = gr.compare(g2);
        				if ( c > 0 ) {
        					Growth gr0 = g1.subtract(g2); 
            				if ( gr0 != null ) {
            					if ( gr0.order() != g1.order() )	
            						return LimitValue.fromSignAndGrowth(-value1.getSignum(), gr0);
            					else
            						return LimitValue.fromSignAndGrowth(value1.getSignum(), gr0);					
            				}
        				} else if ( c < 0 ) {
        					Growth gr0 = g1.subtract(g2); 
            				if ( gr0 != null ) {
            					if ( gr0.order() != g2.order() )	
            						return LimitValue.infiniteWithGrowth(-g2.order(), gr0);
            					else
            						return LimitValue.infiniteWithGrowth(g2.order(), gr0);					
            				}       					
        				} else {
            				Expr gr0 = gr.toLimit(g2);
            				if ( gr0 != null ) {
            					return new LimitValue(gr0);
            				} 
        				}
        			}
        			// No growth information settled zero times infinity, so the result is NaN.
        			ret = false;
    			}
    		} else 
    			ret = false;

   			// Reached only when the branches above returned nothing. A bounded second value is
   			// then scaled by upper1, or gives a signed zero when upper1 is zero.
   			if ( value2.isLimited() ) {
   				if ( NumberUtils.isZero(upper1) )
   					return LimitValue.fromSign(sign1*sign2);
   				else
   					return new LimitValue(upper1.multiply(value2.getLowerLimit()), 
   							upper1.multiply(value2.getUpperLimit()));
   			}
    	} else if ( value1.isInfinite() ) {
    		// Mirror of the finite-times-infinite case with the operands swapped. Here g2's
    		// inverse is compared against g1.
    		if ( value2.isFinite() ) {
    			if ( !value2.isZero() ) {
        			Growth g = value1.getGrowth();
        			if ( g != null ) {
        				Growth g1 = g.scale(upper2);
        				if ( g1 != null ) {
        					if ( g1.order() != g.order() )	
        						return LimitValue.infiniteWithGrowth(-g.order(), g1);
        					else
        						return LimitValue.infiniteWithGrowth(g.order(), g1);						
        				}
        			}
    			} else {
        			Growth g1 = value1.getGrowth();
        			Growth g2 = value2.getGrowth();
        			if ( g1 != null && g2 != null ) {
        				Growth gr = g2.inverse();
        				int c = g1.compare(gr);
        				if ( c > 0 ) {
        					Growth gr0 = g1.subtract(g2); 
            				if ( gr0 != null ) {
            					if ( gr0.order() != g1.order() )	
            						return LimitValue.infiniteWithGrowth(-g1.order(), gr0);
            					else
            						return LimitValue.infiniteWithGrowth(g1.order(), gr0);					
            				}
        				} else if ( c < 0 ) {
        					Growth gr0 = g1.subtract(g2); 
            				if ( gr0 != null ) {
            					if ( gr0.order() != g2.order() )	
            						return LimitValue.fromSignAndGrowth(-g2.order(), gr0);
            					else
            						return LimitValue.fromSignAndGrowth(g2.order(), gr0);					
            				}       					
        				} else {
            				Expr gr0 = g1.toLimit(gr);
            				if ( gr0 != null ) {
            					return new LimitValue(gr0);
            				} 
        				}
        			}
        			ret = false;
    			}
    			
    		} else if ( value2.isInfinite() ) {
    			// Both infinite: when the growth difference exists, the result is infinite with
    			// g1's order, negated when the difference's order changes.
    			Growth g1 = value1.getGrowth();
    			Growth g2 = value2.getGrowth();
    			if ( g1 != null && g2 != null ) {
    				Growth gr = g1.subtract(g2);
    				if ( gr != null ) {
    					if ( gr.order() != g1.order() )	
    						return LimitValue.infiniteWithGrowth(-g1.order(), gr);
    					else
    						return LimitValue.infiniteWithGrowth(g1.order(), gr);					
    				}
    			}
    		} else if ( !value2.isLimited() || sign2 == 0 )
    			ret = false;
    	} else if ( value1.isLimited() ) {
    		if ( value2.isFinite() ) {
    			if ( value2.isZero() )
    				return LimitValue.fromSign(sign1*sign2);
    			else
    	   			return new LimitValue(value1.getLowerLimit().multiply(upper2), 
        							value1.getUpperLimit().multiply(upper2));
    		} else if ( value2.isInfinite() ) {
    			// A bounded value of unknown sign times an infinity cannot be decided.
    			if ( sign1 == 0 ) ret = false;
    		} else if ( value2.isLimited() ) {
    			// Interval product: the endpoint products are chosen by the signs of the two
    			// intervals.
    			calc.expr.RealValue lower = null;
    			calc.expr.RealValue upper = null;
    	   		if ( sign2 == 0 ) {
    	    		// Second interval of sign zero, first positive: [hi1*lo2, hi1*hi2]. For
    	    		// example [1,2]*[-3,4] gives [-6,8].
    	    		if ( sign1 > 0 ) {
        	   			lower = value1.getUpperLimit().multiply(value2.getLowerLimit());
        	   			upper = value1.getUpperLimit().multiply(value2.getUpperLimit());
    	    		} else if ( sign1 < 0 ) {
        	   			lower = value1.getLowerLimit().multiply(value2.getUpperLimit());
        	   			upper = value1.getLowerLimit().multiply(value2.getLowerLimit());
    	    		} else {
   	     	   			// Both of sign zero: the upper end is the larger of lo1*lo2 and hi1*hi2,
   	     	   			// and the lower end is the smaller of hi1*lo2 and lo1*hi2. For example
   	     	   			// [-1,2]*[-3,4]: the upper end is max(3,8)=8 and the lower is
   	     	   			// min(-6,-4)=-6.
   	     	   			upper = value1.getLowerLimit().multiply(value2.getLowerLimit());
   	    	   			calc.expr.RealValue upperAlt = value1.getUpperLimit().multiply(value2.getUpperLimit());
   	    	   			if ( upper.compareTo3(upperAlt) < 0 )
   	    	   				upper = upperAlt;
   	    	   			lower = value1.getUpperLimit().multiply(value2.getLowerLimit());
   	    	   			calc.expr.RealValue lowerAlt = value1.getLowerLimit().multiply(value2.getUpperLimit());
   	    	   			if ( lower.compareTo3(lowerAlt) > 0 )
   	    	   				lower = lowerAlt;
    	    		}
    	    	} else {
    	    		// Same nonzero sign, for example [1,2]*[3,4], gives [3,8].
    	    		if ( sign1 == sign2 ) {
        	   			lower = value1.getLowerLimit().multiply(value2.getLowerLimit());
        	   			upper = value1.getUpperLimit().multiply(value2.getUpperLimit());
    	    		} else if ( sign1 == -sign2 ) {
        	   			// Opposite signs, for example [-2,-1]*[3,4], gives [-2*4, -1*3] = [-8,-3].
        	   			lower = value1.getLowerLimit().multiply(value2.getUpperLimit());
        	   			upper = value1.getUpperLimit().multiply(value2.getLowerLimit());
       	    		} else if ( sign2 > 0 ) {
        	   			// First of sign zero, second positive: for example [-1,2]*[3,4] gives
        	   			// [-4,8].
        	   			lower = value1.getLowerLimit().multiply(value2.getUpperLimit());
        	   			upper = value1.getUpperLimit().multiply(value2.getUpperLimit());
    	    		} else {
        	   			lower = value1.getLowerLimit().multiply(value2.getLowerLimit());
        	   			upper = value1.getUpperLimit().multiply(value2.getLowerLimit());
    	    		}
    	    	}
				return new LimitValue(lower, upper);				
    		} else
    			ret = false;
    		
    	} else
    		ret = false;
    	// A zero sign product falls through to NaN.
    	if ( ret ) {
    		int sign = sign1 * sign2;
    		if ( sign > 0 ) return LimitValue.POSITIVE_ZERO;
    		if ( sign < 0 ) return LimitValue.NEGATIVE_ZERO;
    	}
    	return LimitValue.NAN; 
    }    

    public PowerProduct lock()
    {
        // Marks the term as shared; from now on writable() hands out copies.
        lockCount++;
        return this;
    }
	
	/**
	 * Adds power to the factor's exponent and drops the entry when the sum is zero. For example,
	 * x^2 times x^-2 removes x entirely.
	 */
	public PowerProduct multiplyPower(NamedFunction function, RealValue power)
	{
		PowerProduct term = writable();
		
		RealValue p = (RealValue)term.powers.get(function);
		if ( p == null )
			term.powers.put(function, power);
		else {
			p = p.add(power);
			if ( NumberUtils.isZero(p) )
				term.powers.remove(function);
			else
				term.powers.put(function, p);
		}
		
		return term.lock();
	}

	/**
	 * Multiplies this term with a constant expression (without factors)
	 */
	public PowerProduct multiplyCoefficient(Expr constant)
	{
		PowerProduct term = writable();
        // Works on the result of writable(), so a locked term is left unchanged.
        term.coefficient = term.coefficient.multiply(constant).normalize();
		return term.lock();
	}

	public PowerProduct multiplyTerm(PowerProduct addend)
	{
		// Multiplying a term by itself copies first. Otherwise an unlocked term would be both the
		// map being iterated and the map being changed, which would fail.
		PowerProduct term = addend == this ? copy() : writable();

        // This returns a locked term, so each multiplyPower below makes its own copy before
        // changing exponents. For example x^2*y times 2*x gives 2*x^3*y.
        term = term.multiplyCoefficient(addend.coefficient);
		
		Iterator iter = addend.powers.entrySet().iterator();
		while ( iter.hasNext() ) {
			Map.Entry entry = (Map.Entry)iter.next();
			term = term.multiplyPower((NamedFunction)entry.getKey(), (RealValue)entry.getValue());
		}
		
		return term.lock();
	}
	/**
	 * Multiply this term with a constant
	 */
	public PowerProduct multiplyByConstant(calc.expr.Expr constant)
	{
       // Scales by a plain numeric constant. multiplyCoefficient instead takes a coefficient
       // expression.
       PowerProduct prod = writable();
        prod.coefficient = prod.coefficient.scale(constant).normalize();
		return prod.lock();
	}

    public PowerProduct writable()
    {
        // Copy-on-write: a locked term is never changed in place.
        if ( lockCount > 0 )
            return copy();

        return this;
    }

    public PowerProduct negate()
    {
        PowerProduct term = writable();

        // Only the coefficient changes sign; the factors stay the same.
        term.coefficient = term.coefficient.negate().normalize();

        return term.lock();
    }

    /**
     * Builds a key from the factors alone, in map order, as name^exponent* for each factor; the
     * coefficient is left out. Terms that differ only in coefficient therefore share a key.
     */
    public String keyString()
    {
    	StringBuilder key = new StringBuilder();
    	Iterator iter = powers.entrySet().iterator();
    	while ( iter.hasNext() ) {
    		Map.Entry entry = (Map.Entry)iter.next();
    		// Keys are cast to Variable here.
    		Variable variable = (Variable)entry.getKey();
    		calc.expr.Expr power = (calc.expr.Expr)entry.getValue();
    		key.append(variable.toString());
    		key.append("^");
    		key.append(power.toString());
    		key.append("*");
    	}
    	return key.toString();
    }

    public PowerProduct copy()
    {
    	// A copy starts with lockCount zero and normalized false, so it can be edited at once.
    	PowerProduct copy = new PowerProduct();
    	copy.coefficient = coefficient.duplicate().normalize();
   	
   		// The new TreeMap is separate, so changing its entries does not affect this term's map.
   		copy.powers = new TreeMap(powers);

   		return copy;
    }

	public boolean equals(Object obj)
	{
		// Equality follows sameTerms, so both the coefficient and every exponent must match.
		if ( obj instanceof PowerProduct )
			return sameTerms((PowerProduct)obj);
		else
			return false;
	}
	
    /**
     * Total degree as the sum of all exponents; for x^2*y^3 it is 5.
     */
    public RealValue sumOfPowers()
    {
        RealValue deg = BigIntValue.ZERO;
        Iterator iter = powers.values().iterator();
        while ( iter.hasNext() ) {
            RealValue pwr = (RealValue)iter.next();
            deg = deg.add(pwr);
        }
        return deg;
    }

	public int hashCode()
	{
		return coefficient.hashCode() ^ powers.hashCode();
	}

	public RealValue powerOf(Variable variable)
	{
		// An absent factor has exponent zero.
		BigIntValue ZERO = BigIntValue.ZERO;
		RealValue p = (RealValue)powers.get(variable);
		if ( p != null )
			return p;
		else
			return ZERO;
	}

	/**
	 * Combines the coefficient of this power product with the given coefficient;
	 * the factors are retained.
	 * 
	 * @param coeff - the factor
	 */
	public PowerProduct divideCoefficient(Expr coeff)
	{
        PowerProduct prod = writable();

        // When both coefficients are Sum4, the division is done by divideBySum on a copy of this
        // coefficient. Otherwise the coefficient is multiplied by coeff.conjugate().
        if ( prod.coefficient instanceof Sum4 && coeff instanceof Sum4 ) {
        	Sum4 sum = (Sum4)prod.coefficient.copy();
        	sum.divideBySum((Sum4)coeff);
            prod.coefficient = sum.normalize();
        } else 
           prod.coefficient = prod.coefficient.multiply(coeff.conjugate()).normalize();
	
		return prod.lock();
	}

	/**
	 * Subtracts power from the factor's exponent. An absent factor gets the negated power, and a
	 * zero result removes the entry: x divided by x^3 leaves x^-2, while x^3 divided by x^3 drops
	 * x.
	 */
	public PowerProduct dividePower(NamedFunction variable, RealValue power)
	{
		PowerProduct prod = writable();
		
		RealValue p = (RealValue)prod.powers.get(variable);
		if ( p == null )
			prod.powers.put(variable, power.negate2());
		else {
			p = p.subtract(power);
			if ( NumberUtils.isZero(p) )
				prod.powers.remove(variable);
			else
				prod.powers.put(variable, p);
		}
		
		return prod.lock();
	}

	/**
	 * Combines this term with another one; a term combined with itself gives 1.
	 */
	public PowerProduct divideTerm(PowerProduct term)
	{
		// Handling self-division first avoids iterating term's map while changing the same map.
		if ( this == term )
			return new PowerProduct(BigIntValue.ONE);
			
		PowerProduct prod = writable();

		// Coefficient first, then each factor's exponent is subtracted; each call returns a locked
		// term, so later calls work on copies.
		prod = prod.divideCoefficient(term.coefficient);
		
		Iterator iter = term.powers.entrySet().iterator();
		while ( iter.hasNext() ) {
			Map.Entry entry = (Map.Entry)iter.next();
			prod = prod.dividePower((NamedFunction)entry.getKey(), (RealValue)entry.getValue());
		}
		
		return prod.lock();
	}


	public PowerProduct divideByConstant(calc.expr.Expr constant)
	{
		PowerProduct term = writable();
        // Uses divideBy on the coefficient with a plain constant, unlike divideCoefficient, which
        // takes an expression.
        term.coefficient = term.coefficient.divideBy(constant).normalize();
		return term.lock();
	}


	public Expression add2(Expression list) throws EvalException
	{
        // A Sum or Sum2 absorbs this term itself. A Fraction is added through a Sum built from
        // this term, and two single terms form a two-term Sum2.
        if ( list instanceof Sum )
            return ((Sum)list).addFactor(this);
        
		if ( list instanceof Fraction )
			return (Expression)new Sum(this).add2(list).lock();

		if ( list instanceof Sum2 ) 
            return ((Sum2)list).addTerm(this);
        
        if ( list instanceof PowerProduct )
            return (new Sum2(this)).addTerm((PowerProduct)list).lock();

        throw new EvalException("Incompatible class: " + list.getClass()); 
    }

	public Expression multiply(Expression list) throws EvalException
	{
        // A Sum or Fraction does the multiplication itself; a Sum2 multiplies each of its terms by
        // this one.
        if ( list instanceof Sum )
            return list.multiply(this);
        
        if ( list instanceof Fraction )
            return list.multiply(this);

        if ( list instanceof Sum2 )
            return ((Sum2)list).multiplyTerm(this);
        
        if ( list instanceof PowerProduct )
            return multiplyTerm((PowerProduct)list);
        
        throw new EvalException("Incompatible class: " + list.getClass());
	}

    public String toString()
    {
       	// Plain text form; format(true) is the HTML variant.
       	return format(false);
    }
	
    public Node.ArgumentType type() 
    {
        // A product of factors always counts as a number argument.
        return Node.ArgumentType.Number;
    }

    public Set variables() 
    {
        // Returns the live key set of the map. Removing keys from it removes those factors, and
        // substitute relies on this.
        return powers.keySet();
    }  
	
    /**
     * The coefficient is checked through its text. "-1" prints only a minus sign and "1" prints
     * nothing, so -1*x prints as -x. Any other coefficient with precedence below 130 is put in
     * parentheses.
     */
    public void appendTo(StringBuilder buf, int precedence) 
    {
        String coeff = coefficient.toString();
        boolean prepend = false; 
    	if ( powers.size() == 0 ) {
            coefficient.appendTo(buf, precedence);
        } else if ( "-1".equals(coeff) ) {
    		buf.append("-");
    		prepend = true;
    	} else if ( !"1".equals(coeff) ) {
            if ( coefficient.precedence() < 130 ) {
    			buf.append('(');
                coefficient.appendTo(buf, 0);
    			buf.append(')');
            } else 
                coefficient.appendTo(buf, 130);
    	} else
    		prepend = true;
        Iterator iter = powers.entrySet().iterator();
        while ( iter.hasNext() ) {
        	Map.Entry entry = (Map.Entry) iter.next();
            Variable function = (Variable) entry.getKey();
            // prepend is true right after an empty or sign-only prefix, so the first factor gets
            // no leading "*".
            if ( !prepend ) buf.append("*");
            else prepend = false;
            RealValue power = (RealValue) entry.getValue();
            boolean isOne = NumberUtils.isOne(power);
            // A factor is parenthesized when it binds weaker than 140, or weaker than a power
            // (180) while carrying an exponent other than one.
            if ( function.precedence() <= 180 && !isOne || function.precedence() < 140 ) {
            	buf.append("(");
            	function.appendTo(buf, 0);
            	buf.append(")");
            } else 
            	function.appendTo(buf, 130);
            if ( !isOne ) {
            	buf.append("^");
            	// An exponent binding weaker than 180 is parenthesized after "^".
            	if ( power.precedence() < 180 ) {
            		buf.append("(");
            		power.appendTo(buf, 0);
            		buf.append(")");
            	} else 
                	power.appendTo(buf, 180);
            }
        }
    }

    public boolean equalsExactly(Node other) 
    {
        // Same strict test as equals.
        if ( other instanceof PowerProduct ) {
            return sameTerms((PowerProduct)other);
        } else
            return false;
    }
    
    /**
     * Works like appendTo but builds each part with format(htmlDisplay). A factor of Kind.Normal
     * after a printed coefficient is joined by juxtaposition, so 3 and x print as 3x, while other
     * kinds get "*".
     */
    public String format(boolean htmlDisplay)
    {
    	StringBuilder buf = new StringBuilder();
        String coeff = coefficient.format(htmlDisplay);
        int precedence = coefficient.precedence();
        boolean prepend = true; 
       	if ( powers.size() == 0 ) {
            buf.append(coeff);
        } else if ( "-1".equals(coeff) ) {
    		buf.append("-");
    		prepend = true;
    	} else if ( !"1".equals(coeff) ) {
            if ( precedence < 130 ) 
    			buf.append('(');
            buf.append(coeff);
            if ( precedence < 130 ) 
    			buf.append(')');
 	        // Only a printed coefficient needs a separator before the first factor.
 	        prepend = false;
    	}
        Iterator iter = powers.entrySet().iterator();
        while ( iter.hasNext() ) {
        	Map.Entry entry = (Map.Entry) iter.next();
            Variable function = (Variable) entry.getKey();
            if ( !prepend) {
            	if ( function.getKind() == Variable.Kind.Normal ) {
            		buf.append("");
            	} else
            		buf.append("*");
            } else if (prepend)
            	prepend = false;
            RealValue power = (RealValue) entry.getValue();
            boolean isOne = NumberUtils.isOne(power);
            if ( function.precedence() <= 180 && !isOne || function.precedence() < 140 ) {
            	buf.append("(");
            	buf.append(function.format(htmlDisplay));
            	buf.append(")");
            } else 
            	buf.append(function.format(htmlDisplay));
            if ( !isOne ) {
            	buf.append("^");
            	if ( power.precedence() < 180 ) {
            		buf.append("(");
                	buf.append(power.format(htmlDisplay));
            		buf.append(")");
            	} else 
                	buf.append(power.format(htmlDisplay));
            }
        }

    	return buf.toString();
    }

    public expr.Expression simplify() throws EvalException
    {
        // An already normalized term is returned as is, so simplify does nothing the second time.
        if ( normalized ) return this;
        
    	PowerProduct ret = new PowerProduct();
    	
        expr.Expression npar = coefficient.simplify();
        if ( npar instanceof calc.expr.Expr ) {
            // A zero coefficient cancels the whole product. A NaN double coefficient raises
            // EvalException instead of making a NaN term.
            if ( NumberUtils.isZero(npar) ) {
                return BigIntValue.ZERO;
            } else if ( npar instanceof DoubleValue && Double.isNaN(((DoubleValue)npar).getValue()) ) {
                throw new EvalException("NaN factor");
            } else
                ret.coefficient = Expr.FACTORY.fromValue((calc.expr.Expr)npar);
        } else if ( npar instanceof Expr ) {
            ret.coefficient = ((Expr)npar).normalize();
        } else if ( npar instanceof NumberNode )        
            ret.coefficient = Expr.FACTORY.fromConstant((NumberNode)npar);
 		
        ret.powers = new TreeMap();
    	Iterator iter = powers.entrySet().iterator();
     	while ( iter.hasNext() ) {
    		Map.Entry entry = (Map.Entry)iter.next();
            NamedFunction function = (NamedFunction)entry.getKey();
            RealValue power = (RealValue)entry.getValue();      
            // Zero exponents are dropped, since f^0 contributes only one.
            if ( NumberUtils.isZero(power) )
                continue;
            ret.powers.put(function, power);
    	}

    	// With no factors left, the term reduces to its simplified coefficient.
    	if ( ret.powers.size() == 0 )
    		return ret.coefficient.simplify();        	
    		
        // The result is marked normalized and locked, so later edits copy it and later simplify
        // calls return it directly.
        ret.normalized = true;
    	return ret.lock();
    }


    public calc.expr.Expr evaluateNumeric(EvalContext pc) throws EvalException
    {
    	calc.expr.Expr ret = coefficient.evaluateNumeric(pc);
        Iterator iter = powers.entrySet().iterator();
     	while ( iter.hasNext() ) {
    		Map.Entry entry = (Map.Entry) iter.next();
            NamedFunction function = (NamedFunction)entry.getKey();
            RealValue power = (RealValue)entry.getValue();            
            if ( NumberUtils.isZero(power) )
                continue;
            // This is an identity test against the shared ONE instance; any other exponent value
            // is applied through pow.
            if ( power == BigIntValue.ONE )
                ret = ret.multiply(function.evaluateNumeric(pc));
            else
                ret = ret.multiply(function.evaluateNumeric(pc).pow(power));
     	}        
        return ret;
    }

    /**
     * A factor whose substitute returns a different object is handled by kind. A numeric value
     * folds value^exponent into the coefficient, and a named function replaces the factor with the
     * same exponent. Anything else is set aside and multiplied in after the loop as a generic
     * expression.
     */
    public Expression substitute(Variable var, Node n) throws EvalException 
    {
        Map factors = new HashMap();
        Expression sum = null;
        PowerProduct tmp = null;
        Iterator iter = powers.entrySet().iterator();
        while ( iter.hasNext() ) {
        	Map.Entry entry = (Map.Entry) iter.next();
        	NamedFunction factor = (NamedFunction)entry.getKey();
            expr.Expression fac = factor.substitute(var, n);
            if ( factor != fac ) {
                if ( fac instanceof calc.expr.Expr ) {
                	if ( sum == null ) {
                		// The first change works on a copy, so this term is never edited. Later
                		// changes keep building on the same running result.
                		sum = tmp = copy();
                	} else 
                		tmp = (PowerProduct)sum;
                	tmp.powers.remove(factor);
                	// The exponent is applied numerically with pow before scaling. For example,
                	// substituting 2 into x^3 multiplies the coefficient by 8.
                	tmp = tmp.multiplyByConstant(((calc.expr.Expr)fac).pow((calc.expr.Expr)entry.getValue()));
                	sum = tmp;
                } else if ( fac instanceof NamedFunction ) {
                	if ( sum == null ) {
                		sum = tmp = copy();
                	} else 
                		tmp = (PowerProduct)sum;
                	tmp.powers.remove(factor);
                	// multiplyPower merges the new factor with any existing one of the same name
                	// by adding exponents.
                	tmp = tmp.multiplyPower((NamedFunction)fac, (RealValue)entry.getValue());
                	sum = tmp;
                } else 
                    factors.put(factor, fac);
          	}
        }
        if ( !factors.isEmpty() ) {
        	if ( sum == null ) sum = tmp = copy();
        	// Removing through the live key set drops the set-aside factors before their values
        	// are multiplied back in.
        	tmp.variables().removeAll(factors.keySet());
            Iterator it = factors.entrySet().iterator();
            while ( it.hasNext() ) {
            	Map.Entry f = (Map.Entry) it.next();
            	// The exponent is read from this term, because its entry was already removed from
            	// tmp.
            	RealValue power = powerOf((NamedFunction)f.getKey());
            	// Non-integer exponents keep p at -1, so they and negative integers use the
            	// Power-node path below.
            	int p = -1;
            	if ( power instanceof BigIntValue )
            		p = ((BigIntValue)power).getValue().intValue();
            	expr.Expression value = (expr.Expression) f.getValue();
            	
            	// A positive integer exponent multiplies by the generic value, or by its p-th
            	// power via powerOfGeneric; zero adds nothing.
            	if ( p > 0 ) {
            		Expression generic = PolyUtils.toGeneric(value);
            		sum = p == 1 ? sum.multiply(generic) : sum.multiply(PolyUtils.powerOfGeneric(generic, p));
            		continue;
            	} else if ( p == 0 )
            		continue;

            	sum = sum.multiply(PolyUtils.toGeneric(new Power(MatrixUtils.toExpression(value), power)));
         	}
            sum = (Expression)sum.lock();
        } else if ( tmp == null )
    		return this; 
        else
            sum = tmp.lock();
    	return sum;

    }

    /**
     * Constructor for a product with a constant coefficient.
     */
    public PowerProduct(calc.expr.Expr coeff) 
    {
    	this();
        // The numeric coefficient is converted to a coefficient expression through
        // FACTORY.fromValue.
        coefficient = Expr.FACTORY.fromValue(coeff); 
    }

    /**
     * Constructor for a product with a coefficient expression (or constant)
     */
    public PowerProduct(Expr coeff) 
    {
    	this();
    	// The given coefficient is stored in normalized form.
    	if ( coeff instanceof algebra2.Expr || coeff instanceof Sum4 )
           coefficient = (coeff).normalize();
        else
        	coefficient = coeff.normalize(); 
    }

}
