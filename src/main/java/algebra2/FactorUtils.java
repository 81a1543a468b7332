package algebra2;

import calc.expr.BigIntValue;
import calc.expr.Expr;
import calc.expr.NumberUtils;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Prime factorisation of small integers, as pairs {prime, exponent, prime, exponent, ...}.
 */
public final class FactorUtils {
	private FactorUtils() {
	}

	/**
	 * The prime factors of |value| in ascending order, or null when value is not a non-zero
	 * integer below 2^31. 1 gives no pairs.
	 */
	public static int[] factorize(Expr value) {
		if (!NumberUtils.isInteger(value))
			return null;
		BigInteger v = NumberUtils.toInteger(value).getValue().abs();
		if (v.signum() == 0 || v.bitLength() > 31)
			return null;
		long n = v.longValue();
		List<Integer> pairs = new ArrayList<Integer>();
		for (long p = 2; p * p <= n; p++) {
			int e = 0;
			while (n % p == 0) {
				n /= p;
				e++;
			}
			if (e > 0) {
				pairs.add((int) p);
				pairs.add(e);
			}
		}
		if (n > 1) {
			pairs.add((int) n);
			pairs.add(1);
		}
		int[] result = new int[pairs.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = pairs.get(i);
		return result;
	}

	/**
	 * The product of the factor pairs, with the sign of signum.
	 */
	public static BigIntValue fromFactors(int[] factors, int signum) {
		BigInteger product = BigInteger.ONE;
		for (int i = 0; i < factors.length; i += 2)
			product = product.multiply(BigInteger.valueOf(factors[i]).pow(factors[i + 1]));
		return new BigIntValue(signum < 0 ? product.negate() : product);
	}

	/**
	 * The factor pairs written as a product of prime powers (12 as 2^2*3), with the sign of
	 * signum; a single prime to the first power stays a number.
	 */
	public static expr.Expression factorsToExpression(int[] factors, int signum) {
		expr.Expression result = null;
		for (int i = 0; i < factors.length; i += 2) {
			expr.Expression f = new BigIntValue(factors[i]);
			if (factors[i + 1] != 1)
				f = new expr.Power(f, new BigIntValue(factors[i + 1]));
			result = result == null ? f : new expr.Multiplication2(result, f);
		}
		if (result == null)
			result = BigIntValue.ONE;
		return signum < 0 ? new expr.Negation(result) : result;
	}

	public static int gcd(int a, int b) {
		return BigInteger.valueOf(a).gcd(BigInteger.valueOf(b)).intValue();
	}

	/**
	 * The largest d whose degree-th power divides the number of these factors (8, 2 gives 2):
	 * the part that leaves the root.
	 */
	public static int commonIndex(int[] factors, int degree) {
		int d = 1;
		for (int i = 0; i < factors.length; i += 2)
			d *= BigInteger.valueOf(factors[i]).pow(factors[i + 1] / degree).intValue();
		return d;
	}

	/**
	 * The prime factors of degree as {prime, count, ...}, ended by a 0 entry.
	 */
	public static int[] factorExponents(int degree) {
		int[] pairs = factorize(new BigIntValue(degree));
		if (pairs == null)
			pairs = new int[0];
		int[] result = new int[pairs.length + 1];
		System.arraycopy(pairs, 0, result, 0, pairs.length);
		return result;
	}

	/**
	 * Whether p divides every exponent in factors.
	 */
	public static boolean divides(int[] factors, int p) {
		for (int i = 1; i < factors.length; i += 2)
			if (factors[i] % p != 0)
				return false;
		return true;
	}
}
