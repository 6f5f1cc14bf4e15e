package unnamed;

/**
 * Street address, city, state and country; toString joins them with ", ".
 */
public final class PostalAddress
{
	public String address, city, state, country;

	public PostalAddress(String address, String city, String state, String country)
	{
		this.address = address;
		this.city = city;
		this.state = state;
		this.country = country;
	}

	/**
	 * Reads back the form toString writes; missing parts are empty.
	 */
	public PostalAddress(String text)
	{
		String parts[] = DateUtil.split(text, ", ");
		String p[] = new String[] { "", "", "", "" };
		// Extra parts are dropped. "1 Main St, Elk Grove, CA, USA" fills all four fields; "1 Main
		// St" leaves city, state and country empty.
		for (int i = 0; parts != null && i < parts.length && i < 4; i++)
			p[i] = parts[i];
		address = p[0];
		city = p[1];
		state = p[2];
		country = p[3];
	}

	public final String toString()
	{
		// A null part prints as "null".
		return address + ", " + city + ", " + state + ", " + country;
	}
}
