// Stand-in for OpenMap's com.bbn.openmap.proj.Mercator (the real OpenMap library cannot be had here):
// spherical Mercator (radius 6378137 m) at scale 1:scale for a screen of 3272 pixels per metre;
// forward and inverse are exact inverses of each other.
package com.bbn.openmap.proj;

import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.geom.Point2D;

public class Mercator implements Projection {

    public static final double PLANET_RADIUS_METERS = 6378137.0;
    public static final double PIXELS_PER_METER = 3272.0;
    private static final double MAX_LAT = 85.0511287798;

    private final float scale;
    private final int width;
    private final int height;
    private final double pixelRadius;
    private double ctrLat;
    private double ctrLon;
    private double ctrY;

    public Mercator(LatLonPoint center, float scale, int width, int height) {
        this.scale = scale;
        this.width = width;
        this.height = height;
        this.pixelRadius = PLANET_RADIUS_METERS * PIXELS_PER_METER / scale;
        setCenter(center.getY(), center.getX());
    }

    public void setCenter(double lat, double lon) {
        ctrLat = lat;
        ctrLon = lon;
        ctrY = mercatorY(lat);
    }

    private static double mercatorY(double latDeg) {
        double lat = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latDeg)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double wrap(double lonDeg) {
        return ((lonDeg + 540.0) % 360.0) - 180.0;
    }

    @Override
    public Point2D forward(double lat, double lon) {
        double x = width / 2.0 + pixelRadius * Math.toRadians(wrap(lon - ctrLon));
        double y = height / 2.0 - pixelRadius * (mercatorY(lat) - ctrY);
        return new Point2D.Double(x, y);
    }

    @Override
    public Point2D forward(Point2D llp) {
        return forward(llp.getY(), llp.getX());
    }

    @Override
    public LatLonPoint inverse(double x, double y) {
        double lon = wrap(ctrLon + Math.toDegrees((x - width / 2.0) / pixelRadius));
        double lat = Math.toDegrees(Math.atan(Math.sinh(ctrY + (height / 2.0 - y) / pixelRadius)));
        return new LatLonPoint.Double(lat, lon);
    }

    @Override
    public LatLonPoint inverse(Point2D pixel) {
        return inverse(pixel.getX(), pixel.getY());
    }

    @Override
    public LatLonPoint getCenter() {
        return new LatLonPoint.Double(ctrLat, ctrLon);
    }

    @Override
    public LatLonPoint getUpperLeft() {
        return inverse(0, 0);
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
