// Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMGraphicList (the real OpenMap library cannot be had here):
// a list of graphics generated and drawn together; the first one in the list is drawn on top.
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class OMGraphicList extends OMGraphic implements Iterable<OMGraphic> {

    private final List<OMGraphic> graphics = new ArrayList<OMGraphic>();

    public OMGraphicList() {
    }

    public OMGraphicList(Collection<? extends OMGraphic> graphics) {
        this.graphics.addAll(graphics);
    }

    public void add(OMGraphic graphic) {
        graphics.add(graphic);
    }

    public List<OMGraphic> getTargets() {
        return graphics;
    }

    @Override
    public boolean generate(Projection proj) {
        for (OMGraphic graphic : graphics) {
            graphic.generate(proj);
        }
        return true;
    }

    @Override
    public void render(Graphics g) {
        for (int i = graphics.size() - 1; i >= 0; i--) {
            graphics.get(i).render(g);
        }
    }

    @Override
    public Iterator<OMGraphic> iterator() {
        return graphics.iterator();
    }

    public boolean isEmpty() {
        return graphics.isEmpty();
    }

    public int size() {
        return graphics.size();
    }
}
