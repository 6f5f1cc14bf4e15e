package unnamed;

/**
 * Percent-encoding of query values.
 */
public final class UrlEncoder
{
	/**
	 * Letters, digits and "-_.*,+" stay (the category queries are written with '+' for a space,
	 * and "near" is "lat,lon"), a space becomes '+', every other UTF-8 byte becomes %XX.
	 */
	public static String encode(String s)
	{
		StringBuffer sb = new StringBuffer();
		byte bytes[];
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			// Falls back to the platform's default encoding.
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xff;
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*,+".indexOf(b) >= 0)
				sb.append((char) b);
			else if (b == ' ')
				sb.append('+');
			else
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
		}
		return sb.toString();
	}
}
