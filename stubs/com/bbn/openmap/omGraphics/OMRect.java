// Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMRect (the real OpenMap library cannot be had here):
// a screen rectangle between two corner pixels.
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Rectangle;

public class OMRect extends OMGraphic {

    private final Rectangle rect;

    public OMRect(int x1, int y1, int x2, int y2) {
        rect = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    @Override
    public boolean generate(Projection proj) {
        shape = rect;
        return true;
    }
}
