// Stand-in for OpenMap's com.bbn.openmap.omGraphics.DrawingAttributes (the real OpenMap library cannot be had
// here): the default look handed to a shape reader; this stand-in carries no settings.
package com.bbn.openmap.omGraphics;

public class DrawingAttributes {

    public static DrawingAttributes getDefaultClone() {
        return new DrawingAttributes();
    }
}
