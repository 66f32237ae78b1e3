// Stand-in for OpenMap's com.bbn.openmap.dataAccess.shape.EsriPolygonList (the real OpenMap library cannot be
// had here): the rings of one shapefile polygon record with several parts.
package com.bbn.openmap.dataAccess.shape;

import com.bbn.openmap.omGraphics.OMGraphicList;

public class EsriPolygonList extends OMGraphicList {
}
