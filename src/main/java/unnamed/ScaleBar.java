/*
 * Draws the map overlay: a help hint and provider attribution at the right edge, a crosshair at
 * the canvas centre and a scale bar at the bottom left. updateScale derives the bar length and
 * label from the ground resolution at the map centre and keeps them in fields that paint reads, so
 * it must run again when zoom or units change; the constructor runs it once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scale bar, map attribution and crosshair overlay
 */
public final class ScaleBar implements UiConstants
{
	private int height;
	private String label;
	private MapCanvas map;
	private int pixelLength;

	/**
	 * Scale bar and map attribution
	 */
	public ScaleBar(MapCanvas mapCanvas)
	{
		map = mapCanvas;
		height = smallFont.getHeight();
		updateScale();
	}

	public final void paint(Graphics g, int y)
	{
		int dy = y - height - 4;
		g.setFont(smallFont);
		drawShadowedText(g, "Help: 5", 0);
		drawShadowedText(g, "Powered by", dy - 6);
		drawShadowedText(g, attributions[Config.mapStyle], dy + height - 6);
		drawCrossTarget(g);
		drawBarMarker(g, 0xffffff, 3, dy);
		drawBarMarker(g, 0, 2, dy - 1);
		if(AppModel.overlayImage != null)
			g.drawImage(AppModel.overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 *  Draw shadowed text 
	 */
	private void drawShadowedText(Graphics g, String text, int y)
	{
		int x = map.getWidth() - smallFont.stringWidth(text);
		g.setColor(0xffffff);
		g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(0);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 *  Draw crosshair target
	 */
	private void drawCrossTarget(Graphics g)
	{
		g.setColor(0xff4040);
		int halfWidth = map.getWidth() / 2;
		int halfHeight = map.getHeight() / 2;
		g.drawLine(halfWidth - 5, halfHeight, halfWidth + 5, halfHeight);
		g.drawLine(halfWidth, halfHeight - 5, halfWidth, halfHeight + 5);
	}

	/**
	 * Draw scale bar with its label
	 */
	private void drawBarMarker(Graphics g, int colour, int x, int y)
	{
		g.setColor(colour);
		g.drawLine(x, y, x + pixelLength, y);
		g.drawLine(x, y - 4, x, y);
		g.drawLine(x + pixelLength, y - 4, x + pixelLength, y);
		g.drawLine(x + (pixelLength >> 1), y - 2, x + (pixelLength >> 1), y);
		g.drawString(label, x, y + 2, Graphics.LEFT | Graphics.TOP);
	}

	public final void updateScale()
	{
		String suffix = null;
		Point3D startBar = map.mapController.getPixelCenter();
		long groundRes = GeoPoint.groundResolution(GeoPoint.toLonLat(startBar).lat, startBar.posZ);
		if(Config.mapMode != 0)
		{
			// Micrometres per pixel divided by 304800 micrometres per foot, kept scaled by a
			// million; from 82.5 feet per pixel it switches to miles.
			groundRes = (new FixedDecimal(groundRes)).dividedBy(304800L).times(1000000L).longValue();
			suffix = " ft";
			if(groundRes >= 82500000)
			{
				groundRes /= 5280;
				suffix = " mi";
			}
		}
		// Resolution over 32 pixels, rounded up to the next 1, 2 or 5 step, so the bar stays
		// roughly 32 to 80 pixels long. For example, 4777314 gives "152874048", leading '1', bar
		// 200000000, pixelLength 41 and label "200 m".
		String s = Long.toString(groundRes << 5);
		int sLen = s.length();
		char c = s.charAt(0);
		int digit;
		if(c >= '5')
			digit = 49;
		else if(c >= '2')
			digit = 53;
		else if(c == '1')
			digit = 50;
		else
		{
			pixelLength = 0;
			label = "";
			return;
		}
		long barScale = digit - 48;
		int i;
		for(i = 0; i < sLen - 1; i++)
			barScale *= 10L;

		if(digit == 49)
		{
			barScale *= 10L;
			sLen++;
		}
		pixelLength = (int)(barScale / groundRes);
		StringBuffer barBuf = new StringBuffer();
		barBuf.append((char)digit);
		if(Config.mapMode == 0)
		{
			i = sLen;
			// Appends zeros until the digit count left is 10, 7 or 4, the places of km, m and mm
			// in micrometres.
			while(i > 10 || i % 3 != 1)
			{
				barBuf.append('0');
				i--;
			}
			if(i == 10)
				barBuf.append(" km");
			else if(i == 7)
				barBuf.append(" m");
			else if(i == 4)
				barBuf.append(" mm");
		} else
		{
			i = sLen;
			while(i > 7)
			{
				barBuf.append('0');
				i--;
			}
			barBuf.append(suffix);
		}
		label = barBuf.toString();
	}
}
