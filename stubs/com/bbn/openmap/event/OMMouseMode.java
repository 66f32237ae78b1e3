// Stand-in for OpenMap's com.bbn.openmap.event.OMMouseMode (the real OpenMap library cannot be had here):
// the map's mouse handling. Subclasses handle the wheel.
package com.bbn.openmap.event;

import java.awt.event.MouseAdapter;

public class OMMouseMode extends MouseAdapter {
}
