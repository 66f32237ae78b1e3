// Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMText (the real OpenMap library cannot be had here):
// a text at a screen x/y (baseline), optionally matted with a dark outline.
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public class OMText extends OMGraphic {

    public static final int JUSTIFY_LEFT = 0;
    public static final int JUSTIFY_CENTER = 1;
    public static final int JUSTIFY_RIGHT = 2;

    private final int x;
    private final int y;
    private final Font font;
    private final int justify;
    private String text;

    public OMText(int x, int y, String text, Font font, int justify) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.font = font;
        this.justify = justify;
    }

    /** Sets the text shown. */
    public void setData(String text) {
        this.text = text;
    }

    @Override
    public boolean generate(Projection proj) {
        return true;
    }

    @Override
    public void render(Graphics g) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g.setFont(font);
        int left = x - g.getFontMetrics().stringWidth(text) * justify / 2;
        if (matted) {
            g.setColor(Color.BLACK);
            for (int d = 0; d < 4; d++) {
                g.drawString(text, left + (d == 0 ? -1 : d == 1 ? 1 : 0), y + (d == 2 ? -1 : d == 3 ? 1 : 0));
            }
        }
        g.setColor(linePaint instanceof Color ? (Color) linePaint : Color.BLACK);
        g.drawString(text, left, y);
    }
}
