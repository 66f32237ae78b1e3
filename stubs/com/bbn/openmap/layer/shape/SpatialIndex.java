// Stand-in for OpenMap's com.bbn.openmap.layer.shape.SpatialIndex (the real OpenMap library cannot be had here):
// reads the polygon records of an ESRI shapefile (.shp, lon/lat degrees) and hands out those within a box.
package com.bbn.openmap.layer.shape;

import com.bbn.openmap.dataAccess.shape.EsriPolygon;
import com.bbn.openmap.dataAccess.shape.EsriPolygonList;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.Projection;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SpatialIndex {

    private final ByteBuffer data;
    /** offsets of the polygon records' contents */
    private final List<Integer> records = new ArrayList<Integer>();

    private SpatialIndex(String shpPath) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(shpPath, "r")) {
            data = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length()).order(ByteOrder.LITTLE_ENDIAN);
        }
        int pos = 100;
        while (pos + 12 <= data.limit()) {
            int contentBytes = Integer.reverseBytes(data.getInt(pos + 4)) * 2;
            int type = data.getInt(pos + 8);
            // Only polygon records (types 5, 15 and 25) are read in this stub; OpenMap's
            // SpatialIndex also serves points and lines.
            if (type == 5 || type == 15 || type == 25) {
                records.add(pos + 8);
            }
            pos += 8 + contentBytes;
        }
    }

    /** @return the index of the shapefile, or null if it cannot be read */
    public static SpatialIndex locateAndSetShapeData(String shpPath) {
        try {
            return new SpatialIndex(shpPath);
        } catch (IOException e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Cannot read " + shpPath + ": " + e);
            return null;
        }
    }

    /**
     * Adds to list the polygons whose bounds meet the box (degrees): an EsriPolygon for a one-ring record,
     * an EsriPolygonList for a record of several rings.
     */
    public OMGraphicList getOMGraphics(double xmin, double ymin, double xmax, double ymax, OMGraphicList list,
            DrawingAttributes attributes, Projection proj, Object coordTransform) {
        // attributes go unused in this stub, unlike OpenMap, which applies them to each graphic.
        for (int c : records) {
            if (data.getDouble(c + 4) > xmax || data.getDouble(c + 12) > ymax
                    || data.getDouble(c + 20) < xmin || data.getDouble(c + 28) < ymin) {
                continue;
            }
            int numParts = data.getInt(c + 36);
            int numPoints = data.getInt(c + 40);
            int points = c + 44 + 4 * numParts;
            EsriPolygonList rings = new EsriPolygonList();
            for (int part = 0; part < numParts; part++) {
                int start = data.getInt(c + 44 + 4 * part);
                int end = part + 1 < numParts ? data.getInt(c + 48 + 4 * part) : numPoints;
                int n = end - start;
                if (n == 0) {
                    continue;
                }
                boolean closed = data.getDouble(points + 16 * start) == data.getDouble(points + 16 * (end - 1))
                        && data.getDouble(points + 16 * start + 8) == data.getDouble(points + 16 * (end - 1) + 8);
                double[] latLons = new double[2 * (closed ? n : n + 1)];
                for (int i = 0; i < latLons.length / 2; i++) {
                    int p = points + 16 * (start + i % n);
                    latLons[2 * i] = Math.toRadians(data.getDouble(p + 8));
                    latLons[2 * i + 1] = Math.toRadians(data.getDouble(p));
                }
                rings.add(new EsriPolygon(latLons));
            }
            if (rings.size() == 1) {
                list.add(rings.getTargets().get(0));
            } else if (!rings.isEmpty()) {
                list.add(rings);
            }
        }
        return list;
    }
}
