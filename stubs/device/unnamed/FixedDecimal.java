/*
 * Stand-in for the floating-point library named in the About text, which no registry serves.
 * It keeps the calls that GeoPoint, MapTile and ScaleBar make and does the arithmetic with CLDC 1.1
 * doubles. exp, log and atan, which CLDC's Math lacks, are computed by series here.
 */
package unnamed;

public final class FixedDecimal
{
	public static final FixedDecimal ONE = new FixedDecimal(1);
	public static final FixedDecimal PI = new FixedDecimal(Math.PI);
	public static final FixedDecimal TWO_PI = new FixedDecimal(2 * Math.PI);

	private final double value;

	private FixedDecimal(double value)
	{
		this.value = value;
	}

	public FixedDecimal(long value)
	{
		this((double) value);
	}

	/**
	 * The value mantissa * 10^exponent, e.g. (40075016685578, -6) is 40075016.685578.
	 */
	public FixedDecimal(long mantissa, long exponent)
	{
		this(mantissa * MathUtil.pow10((int) exponent));
	}

	public final FixedDecimal add(FixedDecimal f)
	{
		return new FixedDecimal(value + f.value);
	}

	public final FixedDecimal subtract(FixedDecimal f)
	{
		return new FixedDecimal(value - f.value);
	}

	public final FixedDecimal multiply(FixedDecimal f)
	{
		return new FixedDecimal(value * f.value);
	}

	public final FixedDecimal divide(FixedDecimal f)
	{
		return new FixedDecimal(value / f.value);
	}

	public final FixedDecimal times(long n)
	{
		return new FixedDecimal(value * n);
	}

	public final FixedDecimal dividedBy(long n)
	{
		return new FixedDecimal(value / n);
	}

	/**
	 * Truncated toward zero.
	 */
	public final long longValue()
	{
		return (long) value;
	}

	public static FixedDecimal toRadians(FixedDecimal f)
	{
		return new FixedDecimal(Math.toRadians(f.value));
	}

	public static FixedDecimal toDegrees(FixedDecimal f)
	{
		return new FixedDecimal(Math.toDegrees(f.value));
	}

	public static FixedDecimal sin(FixedDecimal f)
	{
		return new FixedDecimal(Math.sin(f.value));
	}

	public static FixedDecimal cos(FixedDecimal f)
	{
		return new FixedDecimal(Math.cos(f.value));
	}

	public static FixedDecimal exp(FixedDecimal f)
	{
		return new FixedDecimal(MathUtil.exp(f.value));
	}

	public static FixedDecimal log(FixedDecimal f)
	{
		return new FixedDecimal(MathUtil.log(f.value));
	}

	public static FixedDecimal atan(FixedDecimal f)
	{
		return new FixedDecimal(MathUtil.atan(f.value));
	}
}
