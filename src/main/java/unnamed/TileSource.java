package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Interface defines tile image and tile url.
 */
public interface TileSource
{
	/**
	 * Tile URL to fetch from and where the loaded image is stored.
	 */
	String getUrl();
	void setImage(Image img);
	void resetImage();
}
