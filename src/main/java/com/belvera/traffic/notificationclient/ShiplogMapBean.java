/*
 * Swing panel that shows an OpenMap map with a web tile background and two application layers,
 * built only when Context.SHOW_MAP is set. The constructor lays out the map panel at once, then
 * queues run on the event thread, which calls createMapBean to register handlers, a wheel-driven
 * mouse mode, zoom and mode panels, the tile layer, the resource and vessel layers and a starting
 * Mercator projection. The shared OSM coordinate transform snaps the scale to a tile zoom level in
 * the wheel handler, in centerAndScaleProjection and in the initial setup. The layer, zoom-button
 * and mapBean references stay null until the queued setup has run.
 */
package com.belvera.traffic.notificationclient;

import com.bbn.openmap.LayerHandler;
import com.bbn.openmap.MapBean;
import com.bbn.openmap.MapHandler;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.dataAccess.mapTile.OSMMapTileCoordinateTransform;
import com.bbn.openmap.event.OMMouseMode;
import com.bbn.openmap.gui.BasicMapPanel;
import com.bbn.openmap.gui.MouseModeButtonPanel;
import com.bbn.openmap.gui.ZoomPanel;
import com.bbn.openmap.layer.imageTile.MapTileLayer;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ShiplogMapBean extends JPanel implements Runnable {

    private javax.swing.JButton zoomInButton;
    private javax.swing.JButton zoomOutButton;
    private VesselLayer vesselLayer;

    private ResourceLayer resLayer;

    /**
     * Shared by the wheel handler, centerAndScaleProjection and createMapBean to convert between a
     * projection's scale and a tile zoom level.
     */
    private final OSMMapTileCoordinateTransform trans = new OSMMapTileCoordinateTransform();

    /**
     * Null until createMapBean runs, which is why setCenterAndScale checks it before use.
     */
    private com.bbn.openmap.MapBean mapBean;
    private com.bbn.openmap.gui.BasicMapPanel basicMapPanel1;

    /**
     * Creates new form ShiplogMapBean
     */
    public ShiplogMapBean() {
        if (Context.SHOW_MAP) {
            initComponents();
            // Deferred so that createMapBean runs on the event thread after initComponents has
            // created basicMapPanel1.
            SwingUtilities.invokeLater(this);
        }
    }

    @Override
    public void run() {
        createMapBean();
    }

    /**
     * Needs basicMapPanel1, which exists only if Context.SHOW_MAP was true when the panel was
     * built.
     */
    public MapBean getMapBean() {
        return basicMapPanel1.getMapBean();
    }

    public void centerAndScaleProjection(LatLonPoint newCenter, float scale) {
        basicMapPanel1.getMapBean().setCenter(newCenter);
        basicMapPanel1.getMapBean().setScale(scale);

        // Snaps the requested scale to the scale of the zoom level it falls in, so tiles are drawn
        // at one of their native scales.
        int zoomLevel = trans.getZoomLevelForProj(basicMapPanel1.getMapBean().getProjection());
        basicMapPanel1.getMapBean().setScale(trans.getScaleForZoom(zoomLevel));
    }

    /**
     * Call this method ONLY to open to a position.
     *
     * @param latitude latitude of the position
     * @param longitude longitude of the position
     * @param scale map scale to use
     */
    public void setCenterAndScale(float latitude, float longitude, float scale) {
        if (mapBean != null) {
            // A scale change always recentres; with an unchanged scale the view moves only if the
            // position has drifted out of the middle of the screen.
            if (mapBean.getScale() != scale) {
                mapBean.setScale(scale);
                mapBean.setCenter(latitude, longitude);
            } else {

                float percentage = 0.3f;
                int indent_w = (int) (mapBean.getProjection().getWidth() * percentage);
                int indent_h = (int) (mapBean.getProjection().getHeight() * percentage);
                // Inner box with 30% margins: a 1000x600 view gives indents of 300 and 180 and a
                // box of 400x240 starting at (300,180).
                Rectangle bounds = new Rectangle(indent_w, indent_h, mapBean.getProjection().getWidth() - (2 * indent_w), mapBean.getProjection().getHeight() - (2 * indent_h));
                // The position is projected to screen pixels; if it lies outside the inner box,
                // the map recentres on it.
                if (!bounds.contains(mapBean.getProjection().forward(latitude, longitude))) {
                    mapBean.setCenter(latitude, longitude);
                }
            }
        }

    }

    private void createMapBean() {
        try {

            vesselLayer = new VesselLayer();
            resLayer = new ResourceLayer();

            MapHandler mapHandler = basicMapPanel1.getMapHandler();
            mapBean = basicMapPanel1.getMapBean();
            mapBean.setBorder(new EmptyBorder(0, 0, 0, 0));

            MouseDelegator mouseDelegator = new MouseDelegator();
            LayerHandler layerHandler = new LayerHandler();

            mapHandler.add(layerHandler);
            mapHandler.add(mouseDelegator);

            ZoomPanel zp = new ZoomPanel();

            // Relies on ZoomPanel keeping its zoom-in and zoom-out buttons as the first two
            // children of its first child panel, so the getters can expose them.
            JPanel zpan = (JPanel) zp.getComponent(0);
            zoomInButton = (JButton) zpan.getComponent(0);
            zoomOutButton = (JButton) zpan.getComponent(1);

            zp.setOpaque(true);
            mapHandler.add(zp);

            OMMouseMode mouse = new OMMouseMode() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    int rot = e.getWheelRotation();

                    if (e.getSource() instanceof MapBean) {
                        MapBean mb = (MapBean) e.getSource();
                        // Negative rotation zooms in by one tile level, positive zooms out by one;
                        // levels 19 and 0 are the limits, and zero rotation does nothing.
                        if (rot < 0) {

                            int zoomLevel = trans.getZoomLevelForProj(mb.getProjection());
                            if (zoomLevel != 19) {
                                zoomLevel = zoomLevel + 1;
                                mb.setScale(trans.getScaleForZoom(zoomLevel));
                            }

                        } else if (rot > 0) {

                            int zoomLevel = trans.getZoomLevelForProj(mb.getProjection());
                            if (zoomLevel != 0) {
                                zoomLevel = zoomLevel - 1;
                                mb.setScale(trans.getScaleForZoom(zoomLevel));
                            }
                        }
                    }
                }
            };
            mapHandler.add(mouse);
            mouseDelegator.setActive(mouse);

            MouseModeButtonPanel mmbp = new MouseModeButtonPanel();
            mmbp.setOpaque(true);

            mapHandler.add(mmbp);

            Properties properties = new Properties();

            String localCacheRootDir = System.getProperty("user.home") + "/shiplog/cache/WMTS Shiplog C-Map";

            properties.setProperty("localCacheRootDir", localCacheRootDir);
            properties.setProperty("rootDir", "https://maps.chartservice.example/MapService/wmts.axd/Day/tile/default/CMap/Default.256.3857/{z}/{y}/{x}.png");

            // The tile layer keeps its downloaded tiles under the user's home directory and
            // fetches missing ones from the configured tile server.
            MapTileLayer pl = new MapTileLayer();
            pl.setProperties(properties);
            pl.setName("WMTS Shiplog C-Map");
            mapHandler.add(pl);

            mapHandler.add(resLayer);

            mapHandler.add(vesselLayer);

            // The starting view is centred on 63N 7E at scale 1e8 and uses the map's current pixel
            // size.
            Projection mapProjection = new Mercator(new LatLonPoint.Double(63.0, 7.0), 100000000, mapBean.getWidth(), mapBean.getHeight());
            mapBean.setProjection(mapProjection);

            int zoomLevel = trans.getZoomLevelForProj(mapBean.getProjection());
            mapBean.setScale(trans.getScaleForZoom(zoomLevel));

            resLayer.updateScreen();

        } catch (Exception e) {
            // Any failure here is only printed, so layers after the failing step are not added and
            // the getters may still return null.
            e.printStackTrace();
        }
    }

    public VesselLayer getVesselLayer() {
        return vesselLayer;
    }

    public ResourceLayer getResourceLayer() {
        return resLayer;
    }

    public JButton getZoomInButton() {
        return zoomInButton;
    }

    public JButton getZoomOutButton() {
        return zoomOutButton;
    }

    private void initComponents() {

        basicMapPanel1 = new com.bbn.openmap.gui.BasicMapPanel();

        basicMapPanel1.setBorder(BorderFactory.createLineBorder(new java.awt.Color(102, 102, 102)));

        // The map panel fills the whole component, with a preferred size of 640x480 and no upper
        // limit on growth.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(basicMapPanel1, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(basicMapPanel1, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
        );
    }

}
