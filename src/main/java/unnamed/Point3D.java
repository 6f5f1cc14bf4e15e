/*
 * Holds a mutable integer 3D position, projects another point onto the canvas relative to this one
 * (ignoring z), and tests whether a rectangle at a pixel position overlaps the canvas.
 */
package unnamed;

public final class Point3D {

    public int posX;
    public int posY;

    public int posZ;

    public Point3D(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    protected final GeoPoint toScreen(MapCanvas mc, Point3D point) {
        // debug message is built but never printed
        new StringBuffer().append("toScreen - this (x:").append(posX).append(", y:").append(posY).append(", z:").append(posZ).append("), geo (x:")
                .append(point.posX).append(", y:").append(point.posY).append(", z:").append(point.posZ).append(")").toString();
                        Log.sync();
        // Each unit of offset becomes 16 pixels, centred on the canvas; e.g. point x three greater
        // on width 240 gives 48 + 120 = 168.
        return new GeoPoint(((point.posX - posX) << 4) + mc.getWidth() / 2, ((point.posY - posY) << 4) + mc.getHeight() / 2);
    }

    public static boolean isOnScreen(MapCanvas mc, int x, int y, int w, int h) {
        // Visible unless wholly left of or above zero, or starting at or past the width or height;
        // x = -w counts as off.
        boolean rc = (x < -w || y < -h || x >= mc.getWidth() || y >= mc.getHeight()) == false;
        // debug message is built but never printed
        new StringBuffer().append("checkBounds - rc:").append(rc).toString();
                        Log.sync();
        return rc;
    }

}
