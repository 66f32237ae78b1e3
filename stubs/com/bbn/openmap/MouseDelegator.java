// Stand-in for OpenMap's com.bbn.openmap.MouseDelegator (the real OpenMap library cannot be had here):
// hands the map's mouse, motion and wheel events to the active mouse mode.
package com.bbn.openmap;

import com.bbn.openmap.event.OMMouseMode;

public class MouseDelegator {

    private MapBean mapBean;
    private OMMouseMode active;

    public void setMapBean(MapBean mapBean) {
        listen(false);
        this.mapBean = mapBean;
        listen(true);
    }

    public void setActive(OMMouseMode mode) {
        listen(false);
        active = mode;
        listen(true);
    }

    private void listen(boolean on) {
        if (mapBean == null || active == null) {
            return;
        }
        if (on) {
            mapBean.addMouseListener(active);
            mapBean.addMouseMotionListener(active);
            mapBean.addMouseWheelListener(active);
        } else {
            mapBean.removeMouseListener(active);
            mapBean.removeMouseMotionListener(active);
            mapBean.removeMouseWheelListener(active);
        }
    }
}
