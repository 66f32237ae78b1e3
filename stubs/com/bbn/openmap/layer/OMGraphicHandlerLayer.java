// Stand-in for OpenMap's com.bbn.openmap.layer.OMGraphicHandlerLayer (the real OpenMap library cannot be had
// here): a map layer that keeps the map's projection, builds its graphics in prepare() off the event thread
// and paints them.
package com.bbn.openmap.layer;

import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.Projection;

import java.awt.Graphics;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

public class OMGraphicHandlerLayer extends JComponent {

    /** Coordinate transformation handed to data readers; none is used here. */
    protected Object coordTransform;

    private volatile Projection projection;
    private volatile OMGraphicList graphics = new OMGraphicList();
    private final AtomicBoolean queued = new AtomicBoolean();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "layer-prepare");
        t.setDaemon(true);
        return t;
    });

    /** @return the map's projection, null before the first one */
    public Projection getProjection() {
        return projection;
    }

    public void projectionChanged(ProjectionEvent pe) {
        projection = pe.getProjection();
        doPrepare();
    }

    /** Builds the graphics to show for the current projection. */
    public OMGraphicList prepare() {
        return graphics;
    }

    /** Runs prepare() off the event thread (once for any number of requests meanwhile), then repaints. */
    public void doPrepare() {
        if (projection == null || !queued.compareAndSet(false, true)) {
            return;
        }
        worker.execute(() -> {
            queued.set(false);
            try {
                OMGraphicList list = prepare();
                graphics = list != null ? list : new OMGraphicList();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            repaint();
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics copy = g.create();
        graphics.render(copy);
        copy.dispose();
    }
}
