// Stand-in for OpenMap's com.bbn.openmap.proj.Projection (the real OpenMap library cannot be had here):
// turns latitude/longitude (degrees) into screen pixels of a map view and back.
package com.bbn.openmap.proj;

import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.geom.Point2D;

public interface Projection {

    Point2D forward(double lat, double lon);

    /** @param llp a point whose x is the longitude and y the latitude */
    Point2D forward(Point2D llp);

    LatLonPoint inverse(double x, double y);

    LatLonPoint inverse(Point2D pixel);

    LatLonPoint getCenter();

    LatLonPoint getUpperLeft();

    float getScale();

    int getWidth();

    int getHeight();
}
