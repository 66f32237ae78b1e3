// Stand-in for OpenMap's com.bbn.openmap.proj.coords.LatLonPoint (the real OpenMap library cannot be had here):
// a latitude/longitude in degrees (x = longitude, y = latitude) with great-circle distance and destination.
package com.bbn.openmap.proj.coords;

import java.awt.geom.Point2D;

public abstract class LatLonPoint extends Point2D {

    public float getLatitude() {
        return (float) getY();
    }

    public float getLongitude() {
        return (float) getX();
    }

    /** Great-circle distance to the other point, in radians of arc. */
    public double distance(LatLonPoint other) {
        double lat1 = Math.toRadians(getY());
        double lat2 = Math.toRadians(other.getY());
        double dLon = Math.toRadians(other.getX() - getX());
        double a = Math.cos(lat2) * Math.sin(dLon);
        double b = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double c = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return Math.atan2(Math.sqrt(a * a + b * b), c);
    }

    /** The point reached along a great circle after distance (radians of arc) at azimuth (radians, clockwise from north). */
    public LatLonPoint getPoint(double distance, double azimuth) {
        double lat1 = Math.toRadians(getY());
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance)
                + Math.cos(lat1) * Math.sin(distance) * Math.cos(azimuth));
        double dLon = Math.atan2(Math.sin(azimuth) * Math.sin(distance) * Math.cos(lat1),
                Math.cos(distance) - Math.sin(lat1) * Math.sin(lat2));
        double lon = getX() + Math.toDegrees(dLon);
        return new LatLonPoint.Double(Math.toDegrees(lat2), ((lon + 540.0) % 360.0) - 180.0);
    }

    @Override
    public String toString() {
        return "LatLonPoint[lat=" + getY() + ",lon=" + getX() + "]";
    }

    public static class Double extends LatLonPoint {

        private double lat;
        private double lon;

        public Double(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public double getX() {
            return lon;
        }

        @Override
        public double getY() {
            return lat;
        }

        @Override
        public void setLocation(double x, double y) {
            this.lon = x;
            this.lat = y;
        }
    }
}
