package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads the suite's images into AppModel once.
 */
public final class Bootstrap
{
	private static boolean loaded;

	public static synchronized void init()
	{
		// synchronized with the flag, so concurrent or repeated calls load the images only once.
		// The flag is set first, so a failed load is not retried.
		if (loaded)
			return;
		loaded = true;
		// /images/icon<i>.png: 1..7 the marker styles, 11 a found place, 21 settings, 23 search, 25
		// favorites, 27 help
		for (int i = 0; i < AppModel.icons.length; i++)
			AppModel.icons[i] = load("/images/icon" + i + ".png");
		AppModel.placeholderImage = load("/images/placeholder.png");
		AppModel.overlayImage = load("/images/overlay.png");
		AppModel.weatherIcon = load("/images/weather.png");
	}

	private static Image load(String name)
	{
		try
		{
			return Image.createImage(name);
		}
		catch (Exception e)
		{
			// A missing image leaves null in its slot, as do the icon slots with no file.
			return null;
		}
	}
}
