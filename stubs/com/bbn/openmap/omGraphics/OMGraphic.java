// Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMGraphic (the real OpenMap library cannot be had here):
// a map graphic that generate() turns into a screen shape for a projection and render() draws.
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

public abstract class OMGraphic {

    public static final int DECIMAL_DEGREES = 0;
    public static final int RADIANS = 1;

    protected Paint linePaint = Color.BLACK;
    protected Paint fillPaint;
    protected Stroke stroke = new BasicStroke(1);
    protected boolean matted;
    protected volatile Shape shape;

    public void setLinePaint(Paint paint) {
        linePaint = paint;
    }

    public void setFillPaint(Paint paint) {
        fillPaint = paint;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public void setMatted(boolean matted) {
        this.matted = matted;
    }

    /** Computes the screen shape for the projection. */
    public abstract boolean generate(Projection proj);

    public void render(Graphics g) {
        Shape s = shape;
        if (s == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        if (fillPaint != null) {
            g2.setPaint(fillPaint);
            g2.fill(s);
        }
        if (matted) {
            g2.setPaint(Color.BLACK);
            g2.setStroke(new BasicStroke(3));
            g2.draw(s);
        }
        g2.setPaint(linePaint);
        g2.setStroke(stroke);
        g2.draw(s);
    }
}
