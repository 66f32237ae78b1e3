/*
 * Holds one labelled position: an OpenMap text label anchored at a fixed point, plus flags that
 * mark it as taken or as a bad location. The label starts empty and left-justified, with matting
 * set from shadow. setVesselName changes only its text, and setOMText replaces the label without
 * moving the stored point.
 */
package com.belvera.traffic.notificationclient;

import com.bbn.openmap.omGraphics.OMText;

import java.awt.Font;
import java.awt.Point;

public class MatrixEntity {

    public OMText text;
    private Point point;
    public boolean is_taken;
    private boolean isBad;

    public MatrixEntity(Point point, boolean shadow, Font font) {
        this.point = point;
        this.isBad = false;
        this.text = new OMText((int) point.getLocation().getX(), (int) point.getLocation().getY(), "", font, OMText.JUSTIFY_LEFT);
        this.text.setMatted(shadow);
        this.is_taken = false;
    }

    public void setOMText(OMText omt) {
        this.text = omt;
    }

    public void setVesselName(String name) {
        text.setData(name);
    }

    public void setIsTaken(boolean taken) {
        this.is_taken = taken;
    }

    public boolean isTaken() {
        return this.is_taken;
    }

    public Point getPoint() {
        return point;
    }

    public void setIsBadLocation(boolean set) {
        this.isBad = set;
    }

    public boolean isBadLocation() {
        return this.isBad;
    }
}
