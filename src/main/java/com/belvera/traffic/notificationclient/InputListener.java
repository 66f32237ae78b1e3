/*
 * Runs a TCP server on one background thread, accepting connections in a loop and handing each to
 * a new InputHandler, which serves it on its own thread. start is synchronized and checks the
 * volatile flag, so only one server thread runs at a time. When binding or accepting fails, the
 * server socket is closed and the flag reset, so start can be called again.
 */
package com.belvera.traffic.notificationclient;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputListener implements Runnable {

    private static InputListener theInstance;
    private int port;
    private volatile boolean isListening = false;
    private ServerSocket server;

    public static InputListener getInstance() {
        if (theInstance == null) {
            theInstance = new InputListener();
        }
        return theInstance;
    }

    private InputListener() {
    }

    /**
     * A second call while listening only logs a warning, even if it passes a different port.
     */
    public synchronized void start(int port) {
        if (!isListening) {
            isListening = true;
            this.port = port;
            new Thread(this).start();
        } else {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " InputListener already running");
        }
    }

    public void run() {
        isListening = true;

        try {
            server = new ServerSocket(port);

            while (isListening) {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Waiting for requests....");
                Socket client = server.accept();
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Got request, starting handler...");
                new InputHandler(client);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(InputListener.class.getName()).log(Level.SEVERE, null, ex);
        }

        isListening = false;
    }
}
