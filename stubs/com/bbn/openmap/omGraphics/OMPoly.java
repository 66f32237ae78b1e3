// Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMPoly (the real OpenMap library cannot be had here):
// a polygon or polyline through screen x/y pairs or through lat/lon pairs joined by straight screen lines.
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class OMPoly extends OMGraphic {

    private int[] xy;
    /** lat/lon pairs in radians */
    protected double[] latLons;
    private boolean isPolygon = true;

    public OMPoly(int[] xy) {
        this.xy = xy;
    }

    /** @param units DECIMAL_DEGREES or RADIANS; lines are drawn straight on the screen */
    public OMPoly(double[] latLons, int units, int lineType) {
        this.latLons = latLons.clone();
        if (units == DECIMAL_DEGREES) {
            for (int i = 0; i < this.latLons.length; i++) {
                this.latLons[i] = Math.toRadians(this.latLons[i]);
            }
        }
    }

    public void setIsPolygon(boolean isPolygon) {
        this.isPolygon = isPolygon;
    }

    @Override
    public boolean generate(Projection proj) {
        Path2D.Double path = new Path2D.Double();
        int n = (xy != null ? xy.length : latLons.length) / 2;
        for (int i = 0; i < n; i++) {
            Point2D p = xy != null ? new Point2D.Double(xy[2 * i], xy[2 * i + 1])
                    : proj.forward(Math.toDegrees(latLons[2 * i]), Math.toDegrees(latLons[2 * i + 1]));
            if (i == 0) {
                path.moveTo(p.getX(), p.getY());
            } else {
                path.lineTo(p.getX(), p.getY());
            }
        }
        if (isPolygon && n > 0) {
            path.closePath();
        }
        shape = path;
        return true;
    }
}
