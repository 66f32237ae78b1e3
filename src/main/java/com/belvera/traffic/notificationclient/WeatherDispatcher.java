/*
 * Turns decoded AIS meteorological reports of two kinds into outgoing messages over two channels.
 * The broker methods build a WeatherAtLocation with converted coordinates, null for unavailable
 * wind values and a timestamp taken from the report's day, hour and minute, then publish it
 * through MQTTEngine. The RegClient methods send the area, name and report text as one UDP
 * datagram to a local port. One socket, opened once in the constructor, serves every UDP send of
 * an instance.
 */
package com.belvera.traffic.notificationclient;

import com.belvera.mqtt.MQTTEngine;
import com.belvera.mqtt.entities.WeatherAtLocation;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.callalia.javaais.asm.MetHyd11;
import no.callalia.javaais.asm.MetHyd31;

public class WeatherDispatcher {

    /**
     * Created lazily by getInstance; the constructor is public, so other instances, each with its
     * own socket, can exist alongside it.
     */
    private static WeatherDispatcher theInstance;

    public static WeatherDispatcher getInstance() {

        if (theInstance == null) {
            theInstance = new WeatherDispatcher();
        }
        return theInstance;
    }

    private DatagramSocket socket;
    /**
     * Set only when the constructor opened the socket; both RegClient methods check it and send
     * nothing otherwise.
     */
    private boolean socketCreated = false;

    public WeatherDispatcher() {
        try {
            // Binds to any free local port; the destination is given per packet.
            socket = new DatagramSocket();
            socketCreated = true;
        } catch (Exception e) {
            socketCreated = false;
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString()+" Unable to create UDP socket to localhost");
        }
    }

    public void dispatchMetHyd31ToBroker(String atonName, String area, MetHyd31 report) {
        // Raw coordinate divided by 60000 to give degrees, e.g. 3600000 becomes 60.0 and 630000
        // becomes 10.5.
        Double latitude = report.getLatitude() / 60000.0;
        Double longitude = report.getLongitude() / 60000.0;
        // A raw speed or gust of 127, or a direction of 360 or more, becomes null, so the
        // published message carries no value for it instead of the raw number.
        Double averageWindSpeed = (report.getAverageWindSpeed() == 127 ? null : (double) report.getAverageWindSpeed());
        Double windDirection = (report.getWindDirection() >= 360 ? null : (double) report.getWindDirection());
        Double gust = (report.getWindGust() == 127 ? null : (double) report.getWindGust());
        Double gustDirection = (report.getWindGustDirection() >= 360 ? null : (double) report.getWindGustDirection());

        // Only dispatch when the report carries a valid time
        if (report.getUtcDay() != 31 && report.getUtcHour() != 31 && report.getUtcMinute() != 63) {
            // Starts from the current date and time in the default zone, then overwrites day of
            // month, hour and minute; year, month, seconds and milliseconds stay from now, so a
            // report with day 30 read on the 1st lands in the current month.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DATE, report.getUtcDay());
            cal.set(Calendar.HOUR_OF_DAY, report.getUtcHour());
            cal.set(Calendar.MINUTE, report.getUtcMinute());
            cal.setTimeZone(TimeZone.getDefault());

            long time = cal.getTimeInMillis();

            SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Neither pattern has milliseconds, so the reparsed time is cut to whole seconds, e.g.
            // 12:00:05.750 becomes 12:00:05.
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                System.out.println("Dispatch methyd31 - " + atonName + ", " + area);

                // Reinterpret the local wall-clock time as UTC
                time = utcDateFormat.parse(localDateFormat.format(new Date(time))).getTime();

                WeatherAtLocation wal = new WeatherAtLocation(atonName, area, averageWindSpeed, windDirection, gust, gustDirection, time, latitude, longitude);

                // Any exception while converting or sending is printed and the report is dropped,
                // not rethrown.
                MQTTEngine.getInstance().sendMsg(wal, new String[]{MQTTEngine.TOPIC_WEATHER_AT_LOCATION});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same conversion and publishing as dispatchMetHyd31ToBroker, for the other report type and
     * without the console trace line.
     */
    public void dispatchMetHyd11ToBroker(String atonName, String area, MetHyd11 report) {
        Double latitude = report.getLatitude() / 60000.0;
        Double longitude = report.getLongitude() / 60000.0;
        Double averageWindSpeed = (report.getAverageWindSpeed() == 127 ? null : (double) report.getAverageWindSpeed());
        Double windDirection = (report.getWindDirection() >= 360 ? null : (double) report.getWindDirection());
        Double gust = (report.getWindGust() == 127 ? null : (double) report.getWindGust());
        Double gustDirection = (report.getWindGustDirection() >= 360 ? null : (double) report.getWindGustDirection());

        // Only dispatch when the report carries a valid time
        if (report.getUtcDay() != 31 && report.getUtcHour() != 31 && report.getUtcMinute() != 63) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DATE, report.getUtcDay());
            cal.set(Calendar.HOUR_OF_DAY, report.getUtcHour());
            cal.set(Calendar.MINUTE, report.getUtcMinute());
            cal.setTimeZone(TimeZone.getDefault());

            long time = cal.getTimeInMillis();

            SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                // Reinterpret the local wall-clock time as UTC
                time = utcDateFormat.parse(localDateFormat.format(new Date(time))).getTime();

                WeatherAtLocation wal = new WeatherAtLocation(atonName, area, averageWindSpeed, windDirection, gust, gustDirection, time, latitude, longitude);

                MQTTEngine.getInstance().sendMsg(wal, new String[]{MQTTEngine.TOPIC_WEATHER_AT_LOCATION});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fire-and-forget: UDP gives no delivery confirmation and failures are only printed, so
     * callers never learn whether the message arrived.
     */
    public void dispatchMetHyd31ToRegClient(String atonName, String area, MetHyd31 report) {
        
        
        if(socketCreated){
            try {
                // Text format: an "area; " line, an "aton; " line, then whatever the report's
                // toString produces.
                String msg =    "area; " + area + "\n" +
                                "aton; " + atonName + "\n" +
                                report.toString();

                // Encoded with the platform default charset, so non-ASCII names depend on the
                // host's setting.
                byte[] bts = msg.getBytes();
                int port = 21799;

                // Host and port are fixed, so the receiver must listen on local port 21799.
                InetAddress address = InetAddress.getByName("localhost");
                DatagramPacket packet = new DatagramPacket(bts, bts.length, address, port);

                socket.send(packet);  
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("[INFO] "  + new Date(System.currentTimeMillis()).toString()+ " Unable to send weather message to remote host");
            }
        }
        
    }

    /**
     * Same UDP send as dispatchMetHyd31ToRegClient, for the other report type.
     */
    public void dispatchMetHyd11ToRegClient(String atonName, String area, MetHyd11 report) {
        
        
        if(socketCreated){
            try {
                String msg =    "area; " + area + "\n" +
                                "aton; " + atonName + "\n" +
                                report.toString();

                byte[] bts = msg.getBytes();
                int port = 21799;

                InetAddress address = InetAddress.getByName("localhost");
                DatagramPacket packet = new DatagramPacket(bts, bts.length, address, port);

                socket.send(packet);  
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Unable to send weather message to remote host");
            }
        }
        
    }
}
