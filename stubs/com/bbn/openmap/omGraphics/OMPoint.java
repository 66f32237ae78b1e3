// Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMPoint (the real OpenMap library cannot be had here):
// a dot of a pixel radius, square or round, at a latitude/longitude or at a screen x/y.
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class OMPoint extends OMGraphic {

    private final boolean latLon;
    private final double lat;
    private final double lon;
    private final int x;
    private final int y;
    private int radius = 2;
    private boolean oval;

    public OMPoint(double lat, double lon) {
        this(lat, lon, 2);
    }

    public OMPoint(double lat, double lon, int radius) {
        this.latLon = true;
        this.lat = lat;
        this.lon = lon;
        this.x = 0;
        this.y = 0;
        this.radius = radius;
    }

    public OMPoint(int x, int y) {
        this(x, y, 2);
    }

    public OMPoint(int x, int y, int radius) {
        this.latLon = false;
        this.lat = 0;
        this.lon = 0;
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public void setOval(boolean oval) {
        this.oval = oval;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public boolean generate(Projection proj) {
        Point2D p = latLon ? proj.forward(lat, lon) : new Point2D.Double(x, y);
        double px = p.getX() - radius;
        double py = p.getY() - radius;
        shape = oval ? new Ellipse2D.Double(px, py, 2 * radius, 2 * radius)
                : new Rectangle2D.Double(px, py, 2 * radius, 2 * radius);
        return true;
    }
}
