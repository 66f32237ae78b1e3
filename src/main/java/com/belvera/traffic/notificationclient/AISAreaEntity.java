package com.belvera.traffic.notificationclient;

import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.coords.LatLonPoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the information of an area <br>
 * Keeps information of name, latlon-points, color, polygon of area, bay point
 * and if it a singular area or a multiple bay area
 *
 * Multiple bays means: A big area with several bay-points where ships can stay.
 */
public class AISAreaEntity {

    /** name of person/company who created this area, used for distinguishing */
    private String nameOfOwner;
    
    /** name of location */
    private String name;  
    
    /** A vessel waiting for a bay here, will be displayed at this point. */
    private LatLonPoint bayCenterPoint;
    
    /**
     * This is false by default, and multipleBayList stays null until setMultipleBayList is called.
     */
    private boolean isMultipleBay;
    
    /** By putting all the bay-points in this array-list, we can easily track where a vessel is waiting inside a bay */
    private ArrayList<LatLonPoint> multipleBayList;
    
    /** Polygon of the area */
    private Polygon polygonOfArea;
    
    /** holds the points important for polygon-creation */
    private double[] latLons;
    
    /** This is the color area must be displayed at. */
    private Color color;
    
    private HashMap<String, String> properties;

    /**
     * Constructor of the class.
     *
     * @param user_name name of the owner of the area
     * @param  name 	name of area
     * @param latLonValues 	array of latlon coordinates
     * @param color 	color of area / polygon
     */
    public AISAreaEntity(String user_name, String name, double[] latLonValues, Color color) {
        // The array is kept, not copied, so later changes by the caller alter latLons but not the
        // polygon already built.
        this.latLons = latLonValues;
        this.nameOfOwner = user_name;
        this.name = name;
        isMultipleBay = false;
        this.color = color;
        properties = new HashMap<String, String>();
        // This must run last, because it reads latLons and uses the owner and name in its error
        // message.
        generatePolygon();
    }

    public String getName() {
        return this.name;
    }

    /**
     * A multiple bay list is a list of LatLonPoints which are separated from
     * each other by some degrees. Instead of displaying vessels on the center
     * of the big area, the vessel can be displayed at the bay-point it is
     * nearest to, if the vessel is inside the area
     *
     * @param mList bay-points of the area. Used when displaying a vessel inside an area.
     */
    public void setMultipleBayList(ArrayList<LatLonPoint> mList) {
        this.multipleBayList = mList;
    }

    /**
     * Very simple distance checker. Compares to all points of the multiple
     * bay area and finds the one that is nearest to the vessel.
     *
     * @param currentPosition current position of a vessel inside  the area
     * @return the nearest bay-point to the vessel
     */
    public LatLonPoint getNearestBayPoint(LatLonPoint currentPosition) {
        // This throws NullPointerException if no bay list was set, and it returns null for an
        // empty list. Distances are whole metres, and on a tie the earlier point in the list is
        // kept.
        Length meterLength = Length.METER;
        int currentDistance = -1;
        LatLonPoint currentLatLon = null;
        for (int i = 0; i < multipleBayList.size(); i++) {
            LatLonPoint current = multipleBayList.get(i);
            // distance() gives the great-circle angle in radians, and fromRadians turns it into
            // metres; for example, 0.0001 rad is roughly 640 m.
            int distance = (int) meterLength.fromRadians(currentPosition.distance(current));
            if (currentDistance == -1) {
                currentDistance = distance;
                currentLatLon = current;
            } else if (distance < currentDistance) {
                currentDistance = distance;
                currentLatLon = current;
            }
        }
        return currentLatLon;
    }

    public ArrayList<LatLonPoint> getAllMultipleBays() {
        return multipleBayList;
    }

    public String toString() {
        return name;
    }

     /**
     * @return A copy of latitude and longitude array
     */
    public double[] getCoordinates() {
        double[] copy = new double[latLons.length];
        int index = 0;
        for (double d : latLons) {
            copy[index] = d;
            index++;
        }
        return copy;
    }

    /*
     * Create an array of coordinates then put it all into a GeometryFactory.
     * This is necessary to create a polygon. We need a polygon to be able
     * to see where ships cross the polygon.
     */
    private void generatePolygon() {
        // latLons holds lat,lon pairs, and one extra slot closes the ring. Six values give 3 pairs
        // and a size of 4, the fewest points a JTS polygon ring accepts.
        int size = (latLons.length / 2) + 1;
        if (size < 4) {
            System.err.println("Found area with less than 4 points. Area should be removed. Area information: User->" + this.nameOfOwner + " Name->" + this.name);
            // getPolygonOfArea returns null for such an area, so callers must check for null
            // before testing intersections.
            polygonOfArea = null;
            return;
        }
        Coordinate[] array = new Coordinate[size];
        int count = 0;
        for (int i = 0; i < latLons.length; i++) {
            double lat = latLons[i];
            i++;
            double lon = latLons[i];
            // i is 1 on the first pair, which is copied into the last slot so the ring ends where
            // it starts.
            if (i == 1) {
                // JTS takes x,y order, so longitude goes first.
                array[size - 1] = new Coordinate(lon, lat);
            }

            array[count] = new Coordinate(lon, lat);
            count++;
        }

        GeometryFactory factory = new GeometryFactory();

        polygonOfArea = factory.createPolygon(array);
    }

    /**
     * Used for checking if a vessel is inside an area or not by looking if the
     * vessel-point intersects with this polygon
     *
     * @return returns polygon of area
     */
    public Polygon getPolygonOfArea() {
        return this.polygonOfArea;
    }

    /**
     * Returns the name of the owner of the area
     *
     * @return the owner name
     */
    public String getNameOfOwner() {
        return nameOfOwner;
    }
    
    public LatLonPoint getBayCenterPoint() {
        return bayCenterPoint;
    }
    
    public void setBayCenterPoint(LatLonPoint point) {
        bayCenterPoint = point;
    }
    
    public boolean isIsMultipleBay() {
        return isMultipleBay;
    }

    public void setIsMultipleBay(boolean isMultipleBay) {
        this.isMultipleBay = isMultipleBay;
    }

    /**
     * Returns the color
     * @return returns the color
     */
    public Color getColor() {
        return color;
    }
    
    /**
     * 
     * @return The HashMap containing the properties of the area
     */
     public HashMap<String, String> getProperties() {
        return properties;
    }

    /**
     * This replaces the whole map, and getProperties hands out that same live map.
     */
    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }
}
