package com.belvera.traffic.notificationclient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * Singleton that sends NMEA lines to every configured host through one shared UDP socket.
 */
public class UDPNMEADispatcher {

    private static UDPNMEADispatcher theInstance;

    /**
     * Returns an instance of the UDPNMEADispatcher class
     *
     * @return the shared instance
     */
    public static UDPNMEADispatcher getInstance() {
        if (theInstance == null) {
            theInstance = new UDPNMEADispatcher();
        }
        return theInstance;
    }

    private DatagramSocket socket;

    private boolean socketCreated = false;

    private UDPNMEADispatcher() {
        try {
            socket = new DatagramSocket();
            socketCreated = true;

            // The settings are read here only for logging. Each dispatch reads them again, so
            // changes take effect without a new socket.
            String[] ips = Context.DISPATCH_IP.split(";");
            String[] ports = Context.DISPATCH_PORT.split(";");

            // Hosts and ports are paired by position, and any entry without a partner is skipped.
            for (int i = 0; i < ips.length && i < ports.length; i++) {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Socket to remote host " + ips[i] + " is created on port " + ports[i]);
            }

        } catch (Exception e) {
            socketCreated = false;
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to create UDP socket to remote host");
        }
    }

    /**
     * Dispatches data to the configured remote hosts using UDP. Hosts and
     * ports are taken from the semicolon separated dispatch settings, paired
     * by position. Hosts prefixed with '*' get each message wrapped with a
     * timestamp and the own ship's user id.
     *
     * @param messages - array of messages (in char format) that will be
     * dispatched to remote server
     */
    public void dispatchDataToRemoteServer(String[] messages) {

        // If the socket could not be created, every dispatch is dropped without notice.
        if (socketCreated) {
            String[] ips = Context.DISPATCH_IP.split(";");
            String[] ports = Context.DISPATCH_PORT.split(";");
            for (int i = 0; i < ips.length && i < ports.length; i++) {
                try {

                    String ip = ips[i];
                    StringBuilder builder = new StringBuilder();
                    //Since there can be multiple messages in String[] messages we need to append all to one string buffer here
                    for (String s : messages) {

                        if (ip.startsWith("*")) {
                            String message = "SHIPLOG-TIME#" + System.currentTimeMillis() + "#" + s + "#" + NMEAHandler.getInstance().getOwnShip().getUserID();
                            builder.append(message);
                        } else {
                            builder.append(s);
                        }
                        // All messages go into one datagram, and each one ends with CRLF.
                        builder.append("\r\n");
                    }

                    String msg = builder.toString();

                    byte[] bytes = msg.getBytes();

                    // The '*' is removed only after the body is built, because the check above
                    // still needs it.
                    if (ip.startsWith("*")) {
                        ip = ip.substring(1);
                    }

                    int port = Integer.parseInt(ports[i]);

                    InetAddress address = InetAddress.getByName(ip);

                    DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
                    socket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Unable to send nmea message to remote host");
                }
            }
        }
    }
}
