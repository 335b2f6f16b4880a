// 16.16 fixed-point arithmetic with a 512-unit circle, for the cards' flight paths.
public final class FixedMath
{
	/** sin of 0..128 units (a quarter turn) in 16.16. */
	private static final int[] QUARTER = new int[129];
	
	static
	{
		for (int i = 0; i <= 128; i++)
		{
			QUARTER[i] = (int) (Math.sin(i * Math.PI / 256) * 65536);
		}
	}
	
	public static int toFixed(int value)
	{
		return value << 16;
	}
	
	public static int toInt(int value)
	{
		return value >> 16;
	}
	
	public static int mul(int a, int b)
	{
		return (int) ((long) a * b >> 16);
	}
	
	public static int sin(int angle)
	{
		angle &= 511;
		if (angle > 256)
		{
			return -sin(angle - 256);
		}
		return QUARTER[angle > 128 ? 256 - angle : angle];
	}
	
	public static int cos(int angle)
	{
		return sin(angle + 128);
	}
}
