// Stand-in for OpenMap's com.bbn.openmap.omGraphics.labeled.LabeledOMPoly (the real OpenMap library cannot be
// had here): a polygon with a text label drawn at the middle of its bounds.
package com.bbn.openmap.omGraphics.labeled;

import com.bbn.openmap.omGraphics.OMPoly;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

public class LabeledOMPoly extends OMPoly {

    private String text;
    private Font font = new Font("SansSerif", Font.PLAIN, 12);

    public LabeledOMPoly(int[] xy) {
        super(xy);
    }

    public LabeledOMPoly(double[] latLons, int units, int lineType) {
        super(latLons, units, lineType);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    @Override
    public void render(Graphics g) {
        super.render(g);
        Shape s = shape;
        if (s == null || text == null) {
            return;
        }
        Rectangle b = s.getBounds();
        g.setFont(font);
        g.setColor(Color.BLACK);
        g.drawString(text, b.x + (b.width - g.getFontMetrics().stringWidth(text)) / 2, b.y + b.height / 2);
    }
}
