/*
 * Stand-in for the math part of the floating-point library named in the About text: the
 * functions that CLDC 1.1's Math lacks, computed with doubles.
 */
package unnamed;

public final class MathUtil
{
	private static final double LN2 = 0.6931471805599453;

	/**
	 * Natural logarithm: x = m * 2^k with m in [1, 2), then ln(m) = 2 atanh((m - 1) / (m + 1)).
	 */
	public static double log(double x)
	{
		if (x <= 0 || x != x)
			return Double.NaN;
		if (x == Double.POSITIVE_INFINITY)
			return x;
		int k = 0;
		while (x >= 2)
		{
			x /= 2;
			k++;
		}
		while (x < 1)
		{
			x *= 2;
			k--;
		}
		double t = (x - 1) / (x + 1), t2 = t * t, term = t, sum = 0;
		for (int n = 1; n < 60; n += 2)
		{
			sum += term / n;
			term *= t2;
		}
		return 2 * sum + k * LN2;
	}

	/**
	 * e^x = 2^k * e^r with |r| <= ln2 / 2, e^r by its series.
	 */
	static double exp(double x)
	{
		int k = (int) Math.floor(x / LN2 + 0.5);
		double r = x - k * LN2, term = 1, sum = 1;
		for (int n = 1; n < 30; n++)
		{
			term *= r / n;
			sum += term;
		}
		for (; k > 0; k--)
			sum *= 2;
		for (; k < 0; k++)
			sum /= 2;
		return sum;
	}

	/**
	 * atan(x) for |x| > 1 is pi/2 - atan(1/x); the argument is halved twice by
	 * atan(x) = 2 atan(x / (1 + sqrt(1 + x^2))) before the series.
	 */
	static double atan(double x)
	{
		if (x < 0)
			return -atan(-x);
		if (x > 1)
			return Math.PI / 2 - atan(1 / x);
		x = x / (1 + Math.sqrt(1 + x * x));
		x = x / (1 + Math.sqrt(1 + x * x));
		double x2 = x * x, term = x, sum = 0;
		for (int n = 1; n < 40; n += 2)
		{
			sum += term / n;
			term *= -x2;
		}
		return 4 * sum;
	}

	static double pow10(int e)
	{
		double p = 1;
		for (; e > 0; e--)
			p *= 10;
		for (; e < 0; e++)
			p /= 10;
		return p;
	}
}
