// Stand-in for OpenMap's com.bbn.openmap.layer.imageTile.MapTileLayer (the real OpenMap library cannot be had
// here): the real one fetches chart tiles from a map server that cannot be reached here, so this layer is blank.
package com.bbn.openmap.layer.imageTile;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;

import java.util.Properties;

public class MapTileLayer extends OMGraphicHandlerLayer {

    /**
     * Ignores all properties, unlike OpenMap's MapTileLayer, which configures its tiles from them.
     */
    public void setProperties(Properties properties) {
    }
}
