/*
 * Stateless helpers for navigation geometry and process control: dead-reckoning a vessel's next
 * position on a spherical Earth, flattening a quadratic Bézier into points, polygon containment
 * tests with JTS, and restarting the application through a batch file. The only shared state is
 * the flag that stops a second restart within the same JVM. A main method prints a random UUID.
 */
package com.belvera.traffic.notificationclient;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.geom.PathIterator;
import java.awt.geom.QuadCurve2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class StaticFunctions {

    public static void main(String[] args) {
        System.out.println(UUID.randomUUID().toString());
    }

    private static boolean restartInProgress = false;

    /**
     * Marks a restart as in progress, launches run.bat in a new console through cmd.exe, then
     * exits the JVM with status 0 even if the launch threw; later calls in the same JVM only print
     * a message.
     */
    public static void restartApplication(Runnable runBeforeRestart) throws IOException {

        try {
            if (restartInProgress) {
                System.out.println("Restart already in progress");
                return;
            }
            restartInProgress = true;
            try {

                String command = "cmd.exe /c start run.bat";

                System.out.println("Running command: " + command);

                Runtime.getRuntime().exec(command);

                System.out.println("Done running command");

            } catch (Exception e) {
                e.printStackTrace();
            }
            System.exit(0);
        } catch (Exception e) {
            System.out.println("Error while trying to restart the application");
            e.printStackTrace();
        }
    }
    /**
     * Mean Earth radius in kilometres, matching the kilometre distances below.
     */
    private static final double RADIUS_OF_EARTH = 6371.01;
    private static final double MINUTES_PER_HOUR = 60.0;

    /**
     * Uses one fixed heading: the rate of turn is applied once for the whole interval, then the
     * vessel travels straight along that great circle. Example: 12 knots north for 30 minutes
     * gives 22.224 km/h, 0.3704 km/min and 11.112 km, an angular distance of about 0.001744 rad,
     * so latitude rises by about 0.1 degree. Results are in degrees, and longitude is not wrapped
     * back into -180..180.
     */
    public static double[] calculateNextPosition(double currentLat, double currentLon,
            double currentKnots, double currentHeading,
            double currentRateOfTurnPerMin, double timeInMinutes) {
        // Convert knots to kilometers per hour
        double currentSpeedKmh = currentKnots * 1.852;
        double currentSpeedKmMin = currentSpeedKmh / MINUTES_PER_HOUR;
        // Update heading by adding rate of turn times elapsed time
        double newHeading = currentHeading + currentRateOfTurnPerMin * timeInMinutes;

        // Convert current latitude, longitude, and heading from degrees to radians
        double currentLatRad = Math.toRadians(currentLat);
        double currentLonRad = Math.toRadians(currentLon);
        double newHeadingRad = Math.toRadians(newHeading);

        // Calculate distance traveled in kilometers
        double distanceTraveledKm = currentSpeedKmMin * timeInMinutes;

        // Calculate new latitude using the great-circle destination formula
        double newLatRad = Math.asin(Math.sin(currentLatRad) * Math.cos(distanceTraveledKm / RADIUS_OF_EARTH) +
                                  Math.cos(currentLatRad) * Math.sin(distanceTraveledKm / RADIUS_OF_EARTH) * Math.cos(newHeadingRad));

        // Calculate new longitude using the great-circle destination formula
        double newLonRad = currentLonRad + Math.atan2(Math.sin(newHeadingRad) * Math.sin(distanceTraveledKm / RADIUS_OF_EARTH) * Math.cos(currentLatRad),
                                                      Math.cos(distanceTraveledKm / RADIUS_OF_EARTH) - Math.sin(currentLatRad) * Math.sin(newLatRad));

        // Convert new latitude and longitude from radians to degrees
        double newLat = Math.toDegrees(newLatRad);
        double newLon = Math.toDegrees(newLonRad);

        return new double[]{newLat, newLon};
    }

    /**
     * The flattening iterator with flatness 1 replaces the curve with straight segments that stay
     * within 1 unit of it, so the point count depends on the coordinate scale; the first point is
     * the start and the last is the end.
     */
    public static double[][] createBezier(double startX, double startY, double endX, double endY, double controlX, double controlY) {
        QuadCurve2D.Double curve = new QuadCurve2D.Double(startX, startY, controlX,
                controlY, endX, endY);

        // This is used to get the points
        PathIterator geoPointIterator = curve.getPathIterator(null, 1);

        ArrayList<Coordinate> coords = new ArrayList<>();

        // Iterate over all points
        while (!geoPointIterator.isDone()) {
            // The array used to store point
            // [0] -> x
            // [1] -> y
            double[] temp = new double[2];

            // Get points and store to temp variable
            geoPointIterator.currentSegment(temp);
            // A flattening iterator yields only move-to and line-to segments, so two slots per
            // point are enough.
            coords.add(new Coordinate(temp[0], temp[1]));
            geoPointIterator.next();
        }

        double[][] bezier = new double[coords.size()][2];
        for (int i = 0; i < coords.size(); i++) {
            Coordinate c = coords.get(i);
            bezier[i][0] = c.x;
            bezier[i][1] = c.y;
        }

        return bezier;
    }

    /**
     * latLon holds interleaved latitude and longitude pairs in radians, while lat and lon are in
     * degrees; the array must have even length, and JTS needs a closed ring (first pair equal to
     * last) of at least four points. A point exactly on the edge counts as outside.
     */
    public static boolean contains(double[] latLon, double lat, double lon) {

        GeometryFactory factory = new GeometryFactory();

        Coordinate[] poly = new Coordinate[latLon.length / 2];
        int index = 0;
        for (int i = 0; i < latLon.length; i++) {
            double lat_ = Math.toDegrees(latLon[i]);
            double lon_ = Math.toDegrees(latLon[++i]);
            // JTS uses x for longitude and y for latitude, so each pair is swapped here.
            Coordinate c = new Coordinate(lon_, lat_);
            poly[index] = c;
            index++;
        }

        Coordinate c = new Coordinate(lon, lat);

        Polygon p = factory.createPolygon(poly);

        return p.contains(factory.createPoint(c));
    }

    /**
     * Returns true on the first polygon that contains p; an empty list gives false.
     */
    public static boolean contain(ArrayList<Polygon> listOfPolygons, Point p) {
        for (Polygon pol : listOfPolygons) {
            if (pol.contains(p)) {
                return true;
            }
        }
        return false;
    }
}
