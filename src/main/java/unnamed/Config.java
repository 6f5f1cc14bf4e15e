/*
 * Keeps the map viewport and turns view changes into tile download requests and marker drawing.
 * currentX and currentY hold the screen's top-left corner in sixteenths of a tile: the value
 * shifted right by 4 is the tile index, and each unit is 16 pixels, so a tile is 256 pixels. The
 * pan methods enqueue only a newly exposed column or row that tileCache lacks. redraw empties the
 * queue and cache and requests the whole screen. paint draws traffic tiles, then the AppModel
 * marker lists chosen by searchMode. overlayAt hit-tests the same lists. Position, zoom and style
 * are static, so every instance shares them, and the constructor resets them from the model.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Config
        implements UiConstants
{

    /**
     * Copied from model.mapType by the constructor; styles 4, 5 and 6 let zoomIn go down to -2
     * instead of 0.
     */
    public static int mapStyle;
    public static int mapMode;
    private MapCanvas screen;
    /**
     * Set by the constructor and by setMapBounds only; panning and zooming leave it as it is, and
     * getCenterCoords gives the live centre instead.
     */
    public GeoPoint center;
    /**
     * Top-left of the screen in 16-pixel units at the current zoom; with currentY it is the base
     * of every tile index and pixel position in this class.
     */
    public static int currentX;
    public static int currentY;
    /**
     * A smaller value is closer in, because zoomIn decrements it and doubles the coordinates.
     * zoomIn and zoomOut keep it between 0 (or -2) and 16, and setMapBounds clamps it to 1..16.
     */
    public static int zoom;
    /**
     * Half the screen in 16-pixel units (width >> 5 is width / 2 / 16), e.g. 7 for a 240-pixel
     * width; updateStep recomputes it before each use, so a screen size change takes effect.
     */
    private static int stepX;
    private static int stepY;
    /**
     * The last marker made by displayMapCenter; it is painted and hit-tested only while searchMode
     * is not 0.
     */
    private Marker selectedOverlay;
    public boolean trafficVisible;
    /**
     * Set by AppModel.focusDevice: refreshes centre the map on the selected device.
     */
    public boolean followPosition;
    /**
     * Emptied by redraw; the pan methods look tiles up here before enqueuing them, and paint reads
     * traffic tiles from it.
     */
    public ObjectList tileCache;
    private AppModel mapData;

    public void toggleTraffic()
    {
        trafficVisible = !trafficVisible;
        redraw();
    }

    /**
     * Enqueues every tile that covers any part of the screen, without checking the cache. offsetX
     * is the screen x of the left edge of the tile column under the screen's left edge. Example:
     * currentX 37 gives (32 - 37) << 4 = -80, so column 2 starts 80 pixels off screen, column 3
     * starts at 176, and so on while x is below the width.
     */
    private void loadVisibleTiles()
    {
        int offsetX = ((currentX & 0xFFFFFFF0) - currentX << 4);
        int offsetY = ((currentY & 0xFFFFFFF0) - currentY << 4);

        if (offsetX > 0)
        {
            offsetX -= 256;
        }

        if (offsetY > 0)
        {
            offsetY -= 256;
        }

        for (int x = offsetX; x < screen.getWidth(); x += 256)
        {
            for (int y = offsetY; y < screen.getHeight(); y += 256)
            {
                screen.downloader.enqueue(new MapTile((currentX >> 4) + (x - offsetX >> 8), (currentY >> 4) + (y - offsetY >> 8), zoom));
            }

        }

    }

    /**
     * Full reload: the pending queue and the cache are emptied first so no tile from the old view
     * or zoom is kept, then every visible tile is requested and the canvas is repainted.
     */
    public final void redraw()
    {
        Log.sync();

        screen.downloader.clearQueue();
        tileCache.clear();
        loadVisibleTiles();
        if (mapData.scaleBar != null)
        {
            mapData.scaleBar.updateScale();
        }
        screen.repaint();
    }

    private void updateStep()
    {
        stepX = screen.getWidth() >> 5;
        stepY = screen.getHeight() >> 5;
    }

    public final void zoomIn(int step)
    {
        new StringBuffer("> zoomIn - currentZoom: ").append(zoom).toString();
        Log.sync();
        updateStep();
        // Lowest zoom is -2 for styles 4, 5 and 6 and 0 for all others; at the limit nothing
        // changes and no redraw happens.
        if (zoom == (mapStyle == 6 || mapStyle == 5 || mapStyle == 4 ? -2 : 0))
        {
            return;
        } else
        {
            zoom--;
            // Keeps the screen centre fixed across the doubling: centre currentX + stepX becomes 2
            // * (currentX + stepX), and the new top-left is that minus stepX. Example: currentX
            // 100, stepX 7 gives centre 107, then 214, so currentX becomes 207.
            currentX = (currentX << 1) + stepX;
            currentY = (currentY << 1) + stepY;
            redraw();
            return;
        }
    }

    public final void zoomOut(int step)
    {
        new StringBuffer("> zoomOut - currentZoom: ").append(zoom).toString();
        Log.sync();
        updateStep();
        if (zoom == 16)
        {
            return;
        } else
        {
            zoom++;
            // Inverse of zoomIn: the new top-left is (currentX - stepX) / 2, rounded down by the
            // arithmetic shift. Example: (100 - 7) >> 1 = 46, whose centre 53 is 107 halved and
            // rounded down.
            currentX = currentX - stepX >> 1;
            currentY = currentY - stepY >> 1;
            redraw();
            return;
        }
    }

    public final boolean isVisible(MapTile tile)
    {
        new StringBuffer("> isVisible - currentX:").append(currentX).append(", currentY:").append(currentY).toString();
        Log.sync();
        // Screen pixel position of the tile's top-left corner. The tile counts as visible when it
        // overlaps the screen, with x or y down to -256, and only once its image is loaded, so
        // paint never draws an empty tile.
        int x = (tile.x << 4) - currentX << 4;
        int y = (tile.y << 4) - currentY << 4;
        if (x >= -256 && y >= -256 && x < screen.getWidth() && y < screen.getHeight() && tile.image != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void moveLeft(int offset)
    {
        new StringBuffer("> moveLeft - currentX:").append(currentX).append(", currentY:").append(currentY).toString();
        Log.sync();
        currentX -= offset;
        // A new column is loaded only when the remainder lands exactly on 15, as when a step of 1
        // moves currentX from 32 to 31; the column is then tile 31 >> 4 = 1, with one request per
        // visible row not already in tileCache.
        if (currentX - (currentX & 0xFFFFFFF0) == 15)
        {
            int offsetY = ((currentY & 0xFFFFFFF0) - currentY << 4);
            if (offsetY > 0)
            {
                offsetY -= 256;
            }
            for (int y = offsetY; y < screen.getHeight(); y += 256)
            {
                MapTile tile = new MapTile(currentX >> 4, (currentY >> 4) + (y - offsetY >> 8), zoom);
                if (tileCache.find(tile) == null)
                {
                    screen.downloader.enqueue(tile);
                }
            }

        }
        // The scale bar is not null-checked here, unlike redraw and centerOn: startApp makes it
        // right after the canvas, before the map can be shown and moved.
        mapData.scaleBar.updateScale();
    }

    public final void moveRight(int offset)
    {
        new StringBuffer("> moveRight - currentX:").append(currentX).append(", currentY:").append(currentY).toString();
        Log.sync();
        currentX += offset;
        // Same left-edge offset as loadVisibleTiles, now taken after the move.
        int offsetX = ((currentX & 0xFFFFFFF0) - currentX << 4);
        if (offsetX > 0)
        {
            offsetX -= 256;
        }
        int lastOffset;
        // Ends at the screen x of the rightmost tile column on screen, so the width minus
        // lastOffset lies between 1 and 256. Example, width 240: currentX 33 to 34 gives offsetX
        // -32 and lastOffset 224, so 16 pixels of column (34 >> 4) + (256 >> 8) = 3 show and that
        // column is requested. A full 256 masks to 0 and loads nothing.
        for (lastOffset = offsetX; lastOffset < screen.getWidth() - 256; lastOffset += 256)
        {
            ;
        }
        // Load the next column only when the right edge is within 16 pixels of a new tile
        if (16 >= screen.getWidth() - lastOffset - (screen.getWidth() - lastOffset & 0xFFFFFF00) && screen.getWidth() - lastOffset - (screen.getWidth() - lastOffset & 0xFFFFFF00) != 0)
        {
            int offsetY = ((currentY & 0xFFFFFFF0) - currentY << 4);
            if (offsetY > 0)
            {
                offsetY -= 256;
            }
            for (int y = offsetY; y < screen.getHeight(); y += 256)
            {
                // Tile column index is the left column plus the number of 256-pixel steps from
                // offsetX to lastOffset.
                MapTile tile = new MapTile((currentX >> 4) + (lastOffset - offsetX >> 8), (currentY >> 4) + (y - offsetY >> 8), zoom);
                if (tileCache.find(tile) == null)
                {
                    screen.downloader.enqueue(tile);
                }
            }

        }
        mapData.scaleBar.updateScale();
    }

    public final void moveUp(int offset)
    {
        new StringBuffer("> moveUp - currentX:").append(currentX).append(", currentY:").append(currentY).toString();
        Log.sync();
        currentY -= offset;
        // Mirror of moveLeft for rows: only a remainder of exactly 15 loads the row currentY >> 4
        // across the visible columns.
        if (currentY - (currentY & 0xFFFFFFF0) == 15)
        {
            int offsetX = ((currentX & 0xFFFFFFF0) - currentX << 4);
            if (offsetX > 0)
            {
                offsetX -= 256;
            }
            for (int x = offsetX; x < screen.getWidth(); x += 256)
            {
                MapTile tile = new MapTile((currentX >> 4) + (x - offsetX >> 8), currentY >> 4, zoom);
                if (tileCache.find(tile) == null)
                {
                    screen.downloader.enqueue(tile);
                }
            }

        }
        mapData.scaleBar.updateScale();
    }

    public final void moveDown(int offset)
    {
        new StringBuffer("> moveDown - currentX:").append(currentX).append(", currentY:").append(currentY).toString();
        Log.sync();
        currentY += offset;
        int offsetY = ((currentY & 0xFFFFFFF0) - currentY << 4);
        if (offsetY > 0)
        {
            offsetY -= 256;
        }
        int lastOffset;
        // Mirror of moveRight: lastOffset ends at the screen y of the bottom tile row, and a new
        // row is requested once 1 to 16 pixels of it show.
        for (lastOffset = offsetY; lastOffset < screen.getHeight() - 256; lastOffset += 256)
        {
            ;
        }
        // Load the next row only when the bottom edge is within 16 pixels of a new tile
        if (16 >= screen.getHeight() - lastOffset - (screen.getHeight() - lastOffset & 0xFFFFFF00) && screen.getHeight() - lastOffset - (screen.getHeight() - lastOffset & 0xFFFFFF00) != 0)
        {
            int offsetX = ((currentX & 0xFFFFFFF0) - currentX << 4);
            if (offsetX > 0)
            {
                offsetX -= 256;
            }
            for (int x = offsetX; x < screen.getWidth(); x += 256)
            {
                MapTile tile = new MapTile((currentX >> 4) + (x - offsetX >> 8), (currentY >> 4) + (lastOffset - offsetY >> 8), zoom);
                if (tileCache.find(tile) == null)
                {
                    screen.downloader.enqueue(tile);
                }
            }

        }
        mapData.scaleBar.updateScale();
    }

    /**
     * Unlike redraw, it neither empties the queue and cache nor repaints; it only adds the visible
     * tiles for the new position.
     */
    public final void centerOn(GeoPoint point, int z)
    {
        new StringBuffer("> setCoords - x:").append(point.lon).append(", y:").append(point.lat).append(", dX:").append(stepX).append(", dY:").append(stepY).toString();
        Log.sync();
        updateStep();
        // Pixel-grid coordinates of the point at zoom z, in the same 16-pixel units as currentX.
        Point3D mC = GeoPoint.fromLonLat(point, z);
        // Top-left is the centre minus half a screen, the inverse of getPixelCenter.
        currentX = mC.posX - stepX;
        currentY = mC.posY - stepY;
        zoom = z;
        new StringBuffer("> setCoords - currentX:").append(currentX).append(", currentY:").append(currentY).append(", zoom:").append(Config.zoom).toString();
        Log.sync();
        loadVisibleTiles();
        if (mapData.scaleBar != null)
        {
            mapData.scaleBar.updateScale();
        }
    }

    public final void displayMapCenter(GeoPoint center, int zoom, String title)
    {
        new StringBuffer("displayMapCenter - x:").append(center.lon).append(", y:").append(center.lat).append(", zomm:").append(zoom).append(", name:").append(title).toString();
        Log.sync();
        centerOn(center, zoom);
        // A null or empty title only recentres and loads tiles; setMapBounds relies on this by
        // passing an empty string.
        if (title != null)
        {
            if (title.length() > 0)
            {
                new StringBuffer("> setCurrentMap - lat: ").append(center.lat).append(", lng: ").append(center.lon).toString();
                Log.sync();
                // Showing a named place clears the model's dirty flag.
                if (mapData.dirty)
                {
                    mapData.dirty = false;
                }
                if (mapData.businessResults == null)
                {
                    mapData.businessResults = new Vector();
                }
                // Replaces the selected marker but appends it to businessResults. Earlier markers
                // stay in the vector.
                selectedOverlay = new Marker(0, center, title, AppModel.icons[11], mapData.searchMode);
                mapData.businessResults.addElement(selectedOverlay);
                screen.repaint();
            }
        }
    }

    /**
     * Screen centre in 16-pixel units, with the zoom as the third value; paint calls it once per
     * marker.
     */
    public final Point3D getPixelCenter()
    {
        Log.sync();
        updateStep();
        return new Point3D(currentX + stepX, currentY + stepY, zoom);
    }

    public final GeoPoint getCenterCoords()
    {
        Log.sync();
        // Converts the pixel centre back to a GeoPoint, the inverse of the fromLonLat step in
        // centerOn.
        return GeoPoint.toLonLat(getPixelCenter());
    }

    /**
     * Draw order sets what is on top: traffic tiles, then the selected marker, devices,
     * favourites, and last the list of the current search mode.
     */
    public final void paint(Graphics g)
    {
        if (trafficVisible)
        {
            Log.sync();

            int size = tileCache.getSize();
            for (int i = 0; i < size; i++)
            {
                MapTile tile;
                // Only traffic tiles (mapType 7) that isVisible confirms are loaded and on screen
                // are drawn; a failed draw is logged and the loop goes on.
                if ((tile = (MapTile)tileCache.get(i)) != null && tile.mapType == 7 && isVisible(tile))
                {
                    // Same pixel formula as isVisible.
                    int x1 = (tile.x << 4) - currentX << 4;
                    int y1 = (tile.y << 4) - currentY << 4;
                    new StringBuffer("trafficOverlay - me (x:").append(tile.x).append(", y:").append(tile.y).append(", z:").append(tile.zoom).append(") cx:").append(currentX).append(", cy:").append(currentY).append(", DIV_LOG: ").append(4).append(", MAP_PIX_LOG: ").append(4).append(" =>  x:").append(x1).append(", y:").append(y1).toString();
                    Log.sync();
                    try
                    {
                        g.drawImage(tile.image, x1, y1, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e)
                    {
                        Log.error("MapManager", new StringBuffer("overlayTraffic - ").append(e).toString());
                    }
                }
            }

        }
        if (mapData.searchMode != 0 && selectedOverlay != null)
        {
            selectedOverlay.paint(screen, g, getPixelCenter());
        }
        // Shared by cases 2 and 5; it is null before the first element and is only read from the
        // second element on.
        Marker previousOverlay = null;
        if (mapData.devices != null)
        {
            for (int i = 0; i < mapData.devices.size(); i++)
            {
                // The size comes from mapData.devices, but the elements are read from
                // screen.midlet.appModel. Both must be the same list.
                Device device = (Device)screen.midlet.appModel.devices.elementAt(i);
                device.marker.paint(screen, g, getPixelCenter());
            }

        }
        for (int i = 0; i < mapData.favoriteMarkers.size(); i++)
        {
            ((Marker)mapData.favoriteMarkers.elementAt(i)).paint(screen, g, getPixelCenter());
        }
        switch (mapData.searchMode)
        {
            case 4:
                if (mapData.businessResults != null)
                {
                    for (int i = 0; i < mapData.businessResults.size(); i++)
                    {
                        Marker overlay = (Marker)mapData.businessResults.elementAt(i);
                        overlay.paint(screen, g, getPixelCenter());
                    }

                }
                break;

            case 2:
                if (mapData.historyEvents != null)
                {
                    // 255 as an RGB int is pure blue, set once for every pair drawn below.
                    g.setColor(255);
                    for (int i = 0; i < mapData.historyEvents.size(); i++)
                    {
                        Device event = (Device)screen.midlet.appModel.historyEvents.elementAt(i);
                        event.marker.paint(screen, g, getPixelCenter());
                        if (i > 0)
                        {
                            // From the second event on, the current marker is passed to the
                            // previous marker's four-argument paint, so events are taken in pairs
                            // in list order.
                            previousOverlay.paint(screen, g, event.marker, getPixelCenter());
                        }
                        previousOverlay = event.marker;
                    }

                }
                break;

            case 5:
                if (mapData.directionsResults != null && mapData.directionsResults.size() > 0)
                {
                    // Red as an RGB int, set for the directions pairs.
                    g.setColor(0xff0000);
                    int size = mapData.directionsResults.size();
                    // The first and last markers are drawn on their own; with one result they are
                    // the same marker, drawn twice, and no pair call is made.
                    Marker startMarker = (Marker)mapData.directionsResults.elementAt(0);
                    startMarker.paint(screen, g, getPixelCenter());
                    for (int i = 0; i < size; i++)
                    {
                        Marker marker = (Marker)mapData.directionsResults.elementAt(i);
                        if (i > 0)
                        {
                            previousOverlay.paint(screen, g, marker, getPixelCenter());
                        }
                        previousOverlay = marker;
                    }

                    Marker endMarker = (Marker)mapData.directionsResults.elementAt(size - 1);
                    endMarker.paint(screen, g, getPixelCenter());
                }
                break;

            // Modes 0, 1 and 3 draw no extra list.
            case 0:
            case 1:
            case 3:
            default:
                break;

            case 6:
                if (mapData.zoneResults != null)
                {
                    for (int i = 0; i < mapData.zoneResults.size(); i++)
                    {
                        Marker overlay = (Marker)mapData.zoneResults.elementAt(i);
                        overlay.paint(screen, g, getPixelCenter());
                    }

                }
                break;

            case 7:
                if (mapData.trafficResults != null)
                {
                    for (int i = 0; i < mapData.trafficResults.size(); i++)
                    {
                        Marker overlay = (Marker)mapData.trafficResults.elementAt(i);
                        overlay.paint(screen, g, getPixelCenter());
                    }

                }
                break;
        }
    }

    /**
     * Hit-test order is selected marker (where paint draws it, outside search mode 0), then devices,
     * then favourites, then the list of the search mode. The first match wins.
     */
    public final Marker overlayAt(int x, int y)
    {
        // Same condition as in paint, so the selected marker can be hit only while it is drawn.
        if (mapData.searchMode != 0 && selectedOverlay != null && selectedOverlay.contains(x, y))
        {
            return selectedOverlay;
        }
        if (mapData.devices != null)
        {
            for (int i = 0; i < mapData.devices.size(); i++)
            {
                Device device = (Device)screen.midlet.appModel.devices.elementAt(i);
                if (device.marker.contains(x, y))
                {
                    return device.marker;
                }
            }

        }
        Marker favorite = markerAt(mapData.favoriteMarkers, x, y);
        if (favorite != null)
        {
            return favorite;
        }
        // History events are tested only in mode 2 and before the switch, whose default then
        // returns null.
        if (mapData.searchMode == 2 && mapData.historyEvents != null)
        {
            for (int i = 0; i < mapData.historyEvents.size(); i++)
            {
                Device event = (Device)screen.midlet.appModel.historyEvents.elementAt(i);
                if (event.marker.contains(x, y))
                {
                    return event.marker;
                }
            }

        }
        switch (mapData.searchMode)
        {
            case 4:
                return markerAt(mapData.businessResults, x, y);
            case 5:
                return markerAt(mapData.directionsResults, x, y);
            case 6:
                return markerAt(mapData.zoneResults, x, y);
            case 7:
                return markerAt(mapData.trafficResults, x, y);
            default:
                return null;
        }
    }

    /**
     * The first of the markers that holds (x, y), or null.
     */
    private static Marker markerAt(Vector markers, int x, int y)
    {
        // A null vector ends the loop at once and gives null.
        for (int i = 0; markers != null && i < markers.size(); i++)
        {
            Marker overlay = (Marker)markers.elementAt(i);
            if (overlay.contains(x, y))
            {
                return overlay;
            }
        }
        return null;
    }

    public final void setMapBounds(Vector points)
    {
        // An empty list leaves the view as it is.
        if (points.size() == 0)
        {
            return;
        }
        // Values are integers in millionths of a degree; despite the names, topLat ends as the
        // smallest latitude and bottomLat as the largest.
        int topLat = 81000000;
        int bottomLat = -81000000;
        int leftLng = 181000000;
        int rightLng = -181000000;
        if (points.size() == 1)
        {
            // A single point gets a box 999 millionths each side so the span is not zero; the loop
            // then leaves the box unchanged because the point lies inside it.
            DateUtil point = (DateUtil)points.elementAt(0);
            topLat = point.lat - 999;
            leftLng = point.lng - 999;
            bottomLat = point.lat + 999;
            rightLng = point.lng + 999;
        }
        for (int i = 0; i < points.size(); i++)
        {
            DateUtil location = (DateUtil)points.elementAt(i);
            int lat = location.lat;
            int lng = location.lng;
            new StringBuffer(">> setMapBounds - (lat,lng): ").append(lat).append(", ").append(lng).append(")").toString();
            Log.sync();
            topLat = topLat >= lat ? lat : topLat;
            bottomLat = bottomLat <= lat ? lat : bottomLat;
            leftLng = leftLng >= lng ? lng : leftLng;
            rightLng = rightLng <= lng ? lng : rightLng;
        }

        // Pick the zoom level at which the longitude span fits on screen
        double ratio = 180 / Math.abs(rightLng / 1000000D - leftLng / 1000000D);
        // Number of 256-pixel tiles across twice the shorter screen side, e.g. min(480, 640) / 256
        // = 1 for 240 by 320.
        int screenTiles = Math.min(screen.getWidth() << 1, screen.getHeight() << 1) / 256;
        ratio *= screenTiles;
        ratio = MathUtil.log(ratio);
        double log2 = MathUtil.log(2.0);
        // zoom = 17 - floor(log2(180 / spanDegrees * screenTiles)). Example: a 1-degree span with
        // one screen tile gives log2(180) = 7.49, floored to 7, so zoom 10; each halving of the
        // span lowers zoom by 1.
        zoom = 17 - (int)Math.floor(ratio / log2);
        if (zoom <= 0)
        {
            zoom = 1;
        } else
        if (zoom > 16)
        {
            zoom = 16;
        }
        // Integer mean of the bounds, with longitude first as in the constructor's default.
        center = new GeoPoint((rightLng + leftLng) / 2, (bottomLat + topLat) / 2);
        new StringBuffer(">> setMapBounds - Center: ").append(center.lat).append(", ").append(center.lon).append("), zoom:").append(zoom).toString();
        Log.sync();

        // An empty title recentres and loads tiles without adding a marker.
        displayMapCenter(center, zoom, "");
    }

    /**
     * Overwrites the static position, style and zoom shared by every instance with the model's
     * values.
     */
    public Config(MapCanvas canvas, AppModel model)
    {
        trafficVisible = false;
        Bootstrap.init();
        screen = canvas;
        mapData = model;
        mapStyle = model.mapType;
        mapMode = model.mapModeSetting;
        zoom = model.zoomLevel;
        // Default centre, used until setMapBounds replaces it.
        center = new GeoPoint(-121480000, 38404000);
        tileCache = new ObjectList();
    }
}
