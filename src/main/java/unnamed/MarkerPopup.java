package unnamed;

import javax.microedition.lcdui.Graphics;

import com.soltavex.j2me.TrackerMidlet;

/**
 * Menu of a tapped marker: the rows of its style's menu, drawn below the tap and kept on screen.
 */
public final class MarkerPopup implements UiConstants
{
	/**
	 * Indexed by marker style; style 0 has no menu.
	 */
	private static final String menus[][] = { null, deviceMenu, eventMenu, favoriteMenu, businessMenu,
			directionsMenu, zoneMenu, incidentMenu };
	private TrackerMidlet midlet;
	private int style, category, left, top, width, rowHeight, row = -1;
	private String rows[];

	/**
	 * @param style marker style: 1 device, 2 history event, 3 favorite, 4 search result, 5 directions
	 *            step, 6 zone, 7 traffic incident
	 * @param category index of the marker's item in its list
	 */
	public MarkerPopup(TrackerMidlet midlet, int style, int category, int x, int y)
	{
		this.midlet = midlet;
		this.style = style;
		this.category = category;
		// An unknown style gets no rows, so contains is always false and select does nothing.
		rows = style > 0 && style < menus.length ? menus[style] : new String[0];
		rowHeight = smallFont.getHeight() + 2;
		for (int i = 0; i < rows.length; i++)
			width = Math.max(width, smallFont.stringWidth(rows[i]) + 8);
		// below the tapped marker, and above the menu bar, whose taps come first
		left = Math.max(0, Math.min(x, midlet.mapCanvas.getWidth() - width));
		// 20 pixels stay free at the bottom. On a 320-pixel canvas with 3 rows of 14, top is at
		// most 258.
		top = Math.max(0, Math.min(y + 16, midlet.mapCanvas.getHeight() - 20 - rows.length * rowHeight));
	}

	public final void paint(Graphics g)
	{
		g.setFont(smallFont);
		g.setColor(0xffffff);
		g.fillRect(left, top, width, rows.length * rowHeight);
		g.setColor(0);
		g.drawRect(left, top, width, rows.length * rowHeight);
		for (int i = 0; i < rows.length; i++)
			g.drawString(rows[i], left + 4, top + i * rowHeight + 1, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * True if (x, y) is on a row, which select then runs.
	 */
	public final boolean contains(int x, int y)
	{
		// Above, left or right of the popup gives -1. So does a y below the last row, through the
		// check that follows. select uses the row set by the latest call.
		row = x >= left && x < left + width && y >= top ? (y - top) / rowHeight : -1;
		if (row >= rows.length)
			row = -1;
		return row >= 0;
	}

	public final void select()
	{
		switch (style)
		{
			case 1:
				midlet.onDeviceAction(row, category);
				break;
			case 2:
				midlet.onDeviceEventAction(row, category);
				break;
			case 3:
				midlet.onFavoriteAction(row, category);
				break;
			case 4:
				midlet.onSearchResultAction(row, category);
				break;
			case 5:
				midlet.onDirectionsAction(row, category);
				break;
			case 6:
				midlet.onZoneAction(row, category);
				break;
			case 7:
				midlet.onTrafficAction(row, category);
				break;
		}
	}
}
