// Stand-in for OpenMap's com.bbn.openmap.gui.MouseModeButtonPanel (the real OpenMap library cannot be had here):
// the real one offers buttons to choose among mouse modes; the map here has one mode, so it is empty.
package com.bbn.openmap.gui;

import javax.swing.JPanel;

public class MouseModeButtonPanel extends JPanel {
}
