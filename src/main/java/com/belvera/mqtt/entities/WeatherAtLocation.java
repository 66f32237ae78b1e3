/*
 * Holds one weather reading for a named site and area: wind speed, direction and gust, plus
 * coordinates and a time. Everything is set once in the constructor and read through getters.
 * toString prints it as snake_case labelled lines.
 */
package com.belvera.mqtt.entities;

import java.util.Date;

public class WeatherAtLocation {
    private String atonName;
    private String area;
    /**
     * The wind and coordinate values are boxed Doubles and may be null. String concatenation in
     * toString prints a null as the text "null".
     */
    private Double averageWindSpeed; //[m/s]
    private Double windDirection; //deg
    private Double windGust; //m/s
    private Double windGustDirection; //deg
    private Double latitude; //deg
    private Double longitude; //deg
    /**
     * Unlike the other numbers this is a primitive, so it is never null. toString treats it as
     * epoch milliseconds.
     */
    private long timestamp;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * The constructor takes timestamp before latitude and longitude, which is a different order
     * from the field declarations.
     */
    public WeatherAtLocation(String atonName, String area, Double averageWindSpeed, Double windDirection, Double windGust, Double windGustDirection, long timestamp, Double latitude, Double longitude) {
        this.atonName = atonName;
        this.area = area;
        this.averageWindSpeed = averageWindSpeed;
        this.windDirection = windDirection;
        this.windGust = windGust;
        this.windGustDirection = windGustDirection;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // Latitude and longitude are printed between wind speed and wind direction. The time is
        // printed last, formatted by Date.toString in the default time zone.
        String data = "\naton_name: "+atonName+",\n"+
                "area: "+area+",\n"+
                "average_wind_speed: "+averageWindSpeed+",\n"+
                "latitude: "+latitude+",\n"+
                "longitude: "+longitude+",\n"+
                "wind_direction: "+windDirection+",\n"+
                "wind_gust: "+windGust+",\n"+
                "wind_gust_direction: "+windGustDirection+",\n"+
                "atDateTime: "+new Date(timestamp).toString();
        return data;
    }

    public String getAtonName() {
        return atonName;
    }

    public String getArea() {
        return area;
    }

    public Double getAverageWindSpeed() {
        return averageWindSpeed;
    }

    public Double getWindDirection() {
        return windDirection;
    }

    public Double getWindGust() {
        return windGust;
    }

    public Double getWindGustDirection() {
        return windGustDirection;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
