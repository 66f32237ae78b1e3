/*
 * Sends one text message to a TCP host and port on a new thread, so the constructor returns at
 * once. The message is written without a line terminator and the connection is closed straight
 * after. Any failure is only logged as a warning, and nothing is retried.
 */
package com.belvera.traffic.notificationclient;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Date;

public class NetworkNotifier {

    public NetworkNotifier(final String ip, final int port, final String message) {

        Runnable run = new Runnable() {
            public void run() {
                try {
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Sending message " + message + " to " + ip + ":" + port);
                    Socket socket = new Socket(ip, port);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    writer.write(message);
                    writer.close();
                    socket.close();
                } catch (Exception e) {
                    System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to send packet to " + ip + ":" + port);
                }
            }
        };

        Thread t = new Thread(run);
        t.start();
    }
}
