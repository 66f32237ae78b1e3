// Stand-in for OpenMap's com.bbn.openmap.MapBean (the real OpenMap library cannot be had here):
// the map component; it holds the projection (fitted to its size), tells its layers when it changes
// and paints them, the last added on top.
package com.bbn.openmap;

import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.layer.OMGraphicHandlerLayer;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

public class MapBean extends JComponent {

    /**
     * Null until setProjection is first called, so getScale, setScale and setCenter throw
     * NullPointerException before then in this stub, unlike OpenMap's MapBean, which starts with a
     * default projection.
     */
    private volatile Projection projection;

    public MapBean() {
        setLayout(null);
        setOpaque(true);
        setBackground(new Color(191, 217, 235));
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                for (Component layer : getComponents()) {
                    layer.setBounds(0, 0, getWidth(), getHeight());
                }
                Projection p = projection;
                if (p != null) {
                    setProjection(new Mercator(p.getCenter(), p.getScale(), getWidth(), getHeight()));
                }
            }
        });
    }

    void addLayer(OMGraphicHandlerLayer layer) {
        add(layer, 0);
        layer.setBounds(0, 0, getWidth(), getHeight());
        if (projection != null) {
            layer.projectionChanged(new ProjectionEvent(this, projection));
        }
    }

    public Projection getProjection() {
        return projection;
    }

    public void setProjection(Projection projection) {
        this.projection = projection;
        ProjectionEvent event = new ProjectionEvent(this, projection);
        for (Component layer : getComponents()) {
            ((OMGraphicHandlerLayer) layer).projectionChanged(event);
        }
        repaint();
    }

    public float getScale() {
        return projection.getScale();
    }

    public void setScale(float scale) {
        setProjection(new Mercator(projection.getCenter(), scale, getWidth(), getHeight()));
    }

    public void setCenter(float lat, float lon) {
        setCenter(new LatLonPoint.Double(lat, lon));
    }

    /** @param center a point whose x is the longitude and y the latitude */
    public void setCenter(Point2D center) {
        setProjection(new Mercator(new LatLonPoint.Double(center.getY(), center.getX()), projection.getScale(),
                getWidth(), getHeight()));
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
