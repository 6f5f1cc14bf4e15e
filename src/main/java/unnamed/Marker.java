package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * POI icon and text on map
 */
public final class Marker extends DateUtil implements UiConstants
{
	// marker properties
	public int style;
	private int left, top, width, height, radius, halfWidth;
	// marker default not show on screen
	private boolean visible = false;
	private Point3D cachedTile;
	public GeoPoint location;
	private Image icon;
	public int category;
	public String label, text;
	private String colorCode;

	/**
	 * Init Marker object with location, image and other properties
	 */
	public Marker(int category, GeoPoint loc, String label, Image icon, int style)
	{
		super(loc.lon, loc.lat);
		location = loc;
		cachedTile = null;
		this.icon = icon;
		this.style = style;
		this.category = category;
		text = label;
		width = this.icon.getWidth();
		height = this.icon.getHeight();
		halfWidth = width/2;
	}

	public Marker(int category, GeoPoint location, String label, Image icon, int style, int radius, String colorCode)
	{
		// Style is forced to 6.
		this(category, location, label, icon, 6);
		this.radius = radius;
		this.colorCode = colorCode;
	}

	private void updateCachedTile(Point3D center)
	{
		// tile updated when zoom level changed
		if(cachedTile == null || cachedTile.posZ != center.posZ)
			cachedTile = GeoPoint.fromLonLat(location, center.posZ);
	}

	public final void paint(MapCanvas map, Graphics g, Point3D center) {

		updateCachedTile(center);
		GeoPoint screen = center.toScreen(map, cachedTile); 
		left = screen.lon;
		top = screen.lat;
		new StringBuffer().append("paint - marker (x:").append(location.lon).append(", y:").append(location.lat).append("), center (x:").
		append(center.posX).append(", y:").append(center.posY).append("), z:").append(center.posZ).append(", left:").append(left).
		append(", top:").append(top).toString();
		Log.sync();
		// marker is only place on on-screen tiles
		if(!Point3D.isOnScreen(map, left, top, width, height))
		{
			visible = false;
			return;
		}
		visible = true;
		if(radius > 0)
		{
			// place circle on screen, centred on the point; the ground resolution, in micrometres
			// per pixel as the scale bar takes it, turns the radius in metres into pixels, and a
			// positive radius draws a filled circle instead of the icon.
			int pixels = (int)(radius * 1000000L / GeoPoint.groundResolution(location.lat, Config.zoom));
			int w = smallFont.stringWidth(text) + 4;
			// Colour codes G and R select green and red; anything else is yellow.
			int fillColor = (colorCode.equals("G") ? 0x6400ff00 : (colorCode.equals("R") ? 0xffff0000 : 0xffffff00));
			int drawColor = (colorCode.equals("G") ?  0x64dfff00 : (colorCode.equals("R") ? 0x64f08080 : 0x64ffffce));
			g.setColor(fillColor);
			g.fillArc(left - pixels, top - pixels, pixels * 2, pixels * 2, 0, 360);
			g.setColor(drawColor);
			g.drawArc(left - pixels, top - pixels, pixels * 2, pixels * 2, 0, 360);
			g.setColor(0x000000);
			g.drawString(text, (left - w / 2), (top - 4), Graphics.LEFT|Graphics.TOP);
			return;
		}
		// if marker has label above
		if(text != null && text.length() > 0)
		{
			int length = smallFont.stringWidth(text) + 6;
			// Long labels are split at the first comma, else at the first space after the middle;
			// with neither, the label stays on one line.
			int loc = text.indexOf(',', 0);
			if(loc == -1)
				loc = text.indexOf(' ', text.length()/2);
			// marker label needs split
			if(length >= map.getWidth() && loc != -1)
			{
				String text1 =text.substring(0, loc);
				int dy = AppModel.screenMode == 1 ? 12 : 16;
				drawLabel(g, top - dy, text1);
				String text2 = text.substring(loc + 1);
				drawLabel(g, top, text2);
			}
			else
			{
				//draw label
				drawLabel(g, top, text);
			}
		}
		// draw marker icon
		g.drawImage(icon, left - halfWidth, top - height, Graphics.LEFT | Graphics.TOP);
	}


	/**
	 * Round rectangle label size adjusts automatically
	 */
	private void drawLabel(Graphics g, int y, String l)
	{
		int labelWidth = smallFont.stringWidth(l) + 6;
		int labelX = left - labelWidth / 2;
		int labelY = y - height;
		g.setFont(smallFont);
		g.setColor(style == 1 ? 0x648cbaef : (style == 2 ? 0x64ffffce : (style == 7 ? 0x64f08080 : (style == 4 ? 0xffffffff : 0x64ceccf7))));
		g.fillRoundRect(labelX, labelY - 15, labelWidth, 12, 8, 8);
		g.setColor(0xffffffff);
		g.drawRoundRect(labelX, labelY - 15, labelWidth, 12, 8, 8);  
		g.setColor(0x000000);
		g.drawString(l, labelX + 2, labelY - 15, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xffffff);
	}

	/**
	 * Line Between Markers
	 */
	public final void paint(MapCanvas canvas, Graphics g, Marker prev, Point3D center)  {

		if(prev == null)
			return;
		// Uses the current marker's cached tile, so paint(map, g, center) must have run first at
		// this zoom.
		prev.updateCachedTile(center);
		GeoPoint screenPrev = center.toScreen(canvas, prev.cachedTile);
		int previousX = screenPrev.lon;
		int previousY = screenPrev.lat;
		GeoPoint screen = center.toScreen(canvas, cachedTile); 
		left = screen.lon;
		top = screen.lat;
		// If both markers are not in the current view, no need to draw the path between them 
		if (!Point3D.isOnScreen(canvas, left, top, width, height) && !Point3D.isOnScreen(canvas, previousX, previousY, width, height)) {
			return ;
		}
		//draw line between previous and current marker
		g.drawLine(left, top, previousX, previousY);
	}


	/**
	 * If Touched on icon
	 */
	public final boolean contains(int x, int y)
	{
		// Hit box is one marker size around the top-left point, and only markers painted visible
		// are hit.
		if(visible && ((x + width) > left) && ((x) < left + width) && ((y + height) > top) && ((y) < top + height))
		{
			return true;
		}
		return false;
	}
}
