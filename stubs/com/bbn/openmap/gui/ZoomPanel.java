// Stand-in for OpenMap's com.bbn.openmap.gui.ZoomPanel (the real OpenMap library cannot be had here):
// a zoom-in and a zoom-out button (in an inner panel, component 0) that halve or double the map's scale.
package com.bbn.openmap.gui;

import com.bbn.openmap.MapBean;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ZoomPanel extends JPanel {

    private MapBean mapBean;

    public ZoomPanel() {
        JPanel buttons = new JPanel();
        JButton zoomIn = new JButton("+");
        zoomIn.setToolTipText("Zoom in");
        zoomIn.addActionListener(e -> zoom(0.5f));
        JButton zoomOut = new JButton("-");
        zoomOut.setToolTipText("Zoom out");
        zoomOut.addActionListener(e -> zoom(2f));
        buttons.add(zoomIn);
        buttons.add(zoomOut);
        add(buttons);
    }

    public void setMapBean(MapBean mapBean) {
        this.mapBean = mapBean;
    }

    private void zoom(float factor) {
        if (mapBean != null && mapBean.getProjection() != null) {
            mapBean.setScale(mapBean.getScale() * factor);
        }
    }
}
