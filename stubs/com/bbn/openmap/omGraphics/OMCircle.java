// Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMCircle (the real OpenMap library cannot be had here):
// a circle of a great-circle radius around a latitude/longitude, drawn as the ring of its edge points.
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class OMCircle extends OMGraphic {

    private static final int STEPS = 72;

    private final LatLonPoint center;
    private final double radiusRadians;

    public OMCircle(double lat, double lon, double radius, Length units) {
        this.center = new LatLonPoint.Double(lat, lon);
        this.radiusRadians = units.toRadians(radius);
    }

    @Override
    public boolean generate(Projection proj) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < STEPS; i++) {
            Point2D p = proj.forward(center.getPoint(radiusRadians, 2 * Math.PI * i / STEPS));
            if (i == 0) {
                path.moveTo(p.getX(), p.getY());
            } else {
                path.lineTo(p.getX(), p.getY());
            }
        }
        path.closePath();
        shape = path;
        return true;
    }
}
