package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Represent a tile on map
 */
public final class MapTile implements TileSource, UiConstants
{
	/**
	 * Tiles default to the configured map type, but URLs below switch on mapType while the server
	 * choice inside each case reads Config.mapStyle.
	 */
	public int x = 0, y = 0, zoom = 0, mapType = Config.mapStyle;
	private String name;
	Image image;
	private static FixedDecimal EQUATOR_CIRCUMFERENCE = new FixedDecimal(40075016685578L, -6L);
	// load balanced map tile server
	private static int serverIndex = 1, trafficToggle = 0;

	/**
	 * Tile properties(x, y, zoom)
	 */
	public MapTile(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.zoom = z;
		image = null;
	}

	/**
	 * Tile properties and tile type
	 */
	private MapTile(String tileName, int x, int y, int z, int tileType)
	{
		new StringBuffer().append("init name: ").append(tileName).append(", x: ").append(x).append(", y: ").append(y).append(", z: ").append(z).append(", mapType: ").append(tileType).toString();
		Log.sync();
		this.x = x;
		this.y = y;
		this.zoom = z;
		image = null;
		this.name = tileName;
		this.mapType = tileType;
	}

	/**
	 * Tile properties equality
	 */
	public final boolean equals(Object o)
	{
		if(!(o instanceof MapTile))
			return false;
		MapTile tile = (MapTile) o;
		if(x == tile.x && y == tile.y && zoom == tile.zoom)
			return true;
		return false;
	}

	/**
	 * Map service urls for supported tile images.
	 */
	public final String getUrl()
	{
		StringBuffer sb = new StringBuffer();
		// choose map provider
		switch(mapType)
		{
			case 0: // Yahoo Maps
			case 1:// Yahoo Satellite
				sb.append(Config.mapStyle == 0 ? "http://png.maps.yimg.com/png?t=m&s=256&f=j&v=4.1" : "http://aerial.maps.yimg.com/ximg?t=a&s=256&v=1.8");
				sb.append("&x=").append(x);
				// This provider counts rows from the bottom, so y is flipped within the
				// 2^(16-zoom) rows at this zoom.
				sb.append("&y=").append((1<<16-zoom) - 1 - y);
				// Provider zoom numbering is one higher than the internal zoom.
				sb.append("&z=").append(zoom+1);
				break;
			 case 2: // Open Street Maps
			 case 3: // Open Street Satellite
				 sb.append(Config.mapStyle == 2 ? "http://tah.openstreetmap.org/Tiles/tile/" : "http://tile.openaerialmap.org/tiles/1.0.0/openaerialmap-900913/");
				 // The internal zoom counts down from 17, so the provider level is 17 - zoom.
				 sb.append(17 - zoom).append("/").append(x).append("/").append(y).append(Config.mapStyle == 2 ? ".png" : ".jpg");
				 break;
			case 4: // Virtual Earth Maps
			case 5: // Virtual Earth Satellite
			case 6: // Virtual Earth Hybrid
				sb.append("http://");
				String s = (Config.mapStyle == 4 ? "r" : Config.mapStyle == 5 ? "a" : "h");
				sb.append(s);
				// Cycles the server number through 1..4 across calls; the counter is shared by
				// every tile.
				sb.append(serverIndex);
				if(serverIndex++ > 3)
					serverIndex = 1;
				sb.append(".ortho.tiles.virtualearth.net/tiles/" + s);
				// Builds a quadkey: one base-4 digit per level from the most significant bit, x
				// bit plus twice the y bit, e.g. x=1,y=0 gives 1.
				for(int i=17-zoom-1; i>=0; i--)
				{
					int digit = ((x >> i) & 1) + (((y >> i) & 1) << 1);
					sb.append(digit);
				}
				sb.append(Config.mapStyle == 4 ? ".png" : ".jpeg");
				sb.append("?g=").append("234");
				break;
			case 7: // Virtual Earth Traffic
				sb.append("http://t");
				trafficToggle = trafficToggle == 1 ? 0: 1;
				sb.append(serverIndex);
				sb.append(".traffic.virtualearth.net/Flow/t");
				for(int i=17-zoom-1; i>=0; i--)
				{
					int digit = ((x >> i) & 1) + (((y >> i) & 1) << 1);
					sb.append(digit);
				}
				sb.append(".png");
				break;
		}
		new StringBuffer().append("toString - url:").append(sb.toString()).toString();
		Log.sync();
		return sb.toString();
	}

	/**
	 * Copy tile
	 */
	public final MapTile copy()
	{
		return new MapTile(name, x, y, zoom, mapType);
	}

	/**
	 * Set tile image to the placeholder image
	 */
	public final void resetImage()
	{
		image = AppModel.placeholderImage;
	}

	/**
	 * Set tile image
	 */
	public final void setImage(Image img)
	{
		image = img;
	}
}
