// Stand-in for OpenMap's com.bbn.openmap.event.OMMouseMode (the real OpenMap library cannot be had here):
// the map's mouse handling; dragging the map moves its center. Subclasses may handle the wheel.
package com.bbn.openmap.event;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.proj.Projection;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class OMMouseMode extends MouseAdapter {

    private Point pressed;

    @Override
    public void mousePressed(MouseEvent e) {
        pressed = e.getPoint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (pressed != null && !pressed.equals(e.getPoint()) && e.getSource() instanceof MapBean) {
            MapBean mapBean = (MapBean) e.getSource();
            Projection proj = mapBean.getProjection();
            if (proj != null) {
                mapBean.setCenter(proj.inverse(proj.getWidth() / 2.0 - (e.getX() - pressed.x),
                        proj.getHeight() / 2.0 - (e.getY() - pressed.y)));
            }
        }
        pressed = null;
    }
}
