package unnamed;

/**
 * A saved place; tileX, tileY are its map position at zoom 4 (GeoPoint.fromLonLat).
 */
public final class FavoritePlace
{
	/**
	 * id is the record ID returned by FavoriteStore.add; 0 there means the write failed.
	 */
	public int id, tileX, tileY;
	public String name, phone;
	public PostalAddress address;

	public FavoritePlace(int id, int tileX, int tileY, String name, String phone, PostalAddress address)
	{
		this.id = id;
		this.tileX = tileX;
		this.tileY = tileY;
		this.name = name;
		this.phone = phone;
		this.address = address;
	}
}
