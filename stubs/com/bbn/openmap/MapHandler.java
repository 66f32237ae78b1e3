// Stand-in for OpenMap's com.bbn.openmap.MapHandler (the real OpenMap library cannot be had here):
// wires what is added to it: layers go onto the map (the last added on top), the mouse delegator and the
// zoom panel get the map, and the zoom panel is shown in the map panel's tool row.
package com.bbn.openmap;

import com.bbn.openmap.gui.ZoomPanel;
import com.bbn.openmap.layer.OMGraphicHandlerLayer;

import javax.swing.JPanel;

public class MapHandler {

    private final MapBean mapBean;
    private final JPanel toolPanel;

    public MapHandler(MapBean mapBean, JPanel toolPanel) {
        this.mapBean = mapBean;
        this.toolPanel = toolPanel;
    }

    /**
     * Other objects are dropped here; OpenMap's MapHandler keeps everything added.
     */
    public void add(Object obj) {
        if (obj instanceof OMGraphicHandlerLayer) {
            mapBean.addLayer((OMGraphicHandlerLayer) obj);
        } else if (obj instanceof MouseDelegator) {
            ((MouseDelegator) obj).setMapBean(mapBean);
        } else if (obj instanceof ZoomPanel) {
            ((ZoomPanel) obj).setMapBean(mapBean);
            toolPanel.add((ZoomPanel) obj);
            toolPanel.revalidate();
        }
    }
}
