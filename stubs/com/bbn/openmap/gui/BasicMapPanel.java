// Stand-in for OpenMap's com.bbn.openmap.gui.BasicMapPanel (the real OpenMap library cannot be had here):
// a panel showing a MapBean, with a tool row above it for the zoom panel given to its MapHandler.
package com.bbn.openmap.gui;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.MapHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class BasicMapPanel extends JPanel {

    private final MapBean mapBean = new MapBean();
    private final JPanel toolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    private final MapHandler mapHandler = new MapHandler(mapBean, toolPanel);

    public BasicMapPanel() {
        super(new BorderLayout());
        add(toolPanel, BorderLayout.NORTH);
        add(mapBean, BorderLayout.CENTER);
    }

    public MapBean getMapBean() {
        return mapBean;
    }

    public MapHandler getMapHandler() {
        return mapHandler;
    }
}
