// Stand-in for OpenMap's com.bbn.openmap.dataAccess.shape.EsriPolygon (the real OpenMap library cannot be had
// here): one ring of a shapefile polygon.
package com.bbn.openmap.dataAccess.shape;

import com.bbn.openmap.omGraphics.OMPoly;

public class EsriPolygon extends OMPoly {

    /** @param latLons closed ring of lat/lon pairs in radians */
    public EsriPolygon(double[] latLons) {
        super(latLons, RADIANS, 1);
    }

    /** @return the closed ring as lat/lon pairs in radians */
    public double[] getLatLonArray() {
        return latLons;
    }
}
