// Stand-in for OpenMap's com.bbn.openmap.dataAccess.mapTile.OSMMapTileCoordinateTransform (the real OpenMap
// library cannot be had here): the map scale of each 256-pixel web map tile zoom level, and back.
package com.bbn.openmap.dataAccess.mapTile;

import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;

public class OSMMapTileCoordinateTransform {

    private static final int MAX_ZOOM = 20;

    public float getScaleForZoom(int zoomLevel) {
        return (float) (2 * Math.PI * Mercator.PLANET_RADIUS_METERS * Mercator.PIXELS_PER_METER
                / (256 * Math.pow(2, zoomLevel)));
    }

    /** The zoom level whose scale is nearest (by ratio) to the projection's scale. */
    public int getZoomLevelForProj(Projection proj) {
        double zoom = Math.log(getScaleForZoom(0) / (double) proj.getScale()) / Math.log(2);
        return (int) Math.max(0, Math.min(MAX_ZOOM, Math.round(zoom)));
    }
}
