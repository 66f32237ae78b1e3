/*
 * Uploads a warning message to the server's deviation registration endpoint on a background
 * thread, retrying every ten minutes until the server answers 200, then saves the attached
 * screenshot for zone and connection warnings. sendWarningMessage builds a new dispatcher for each
 * message, so each thread carries its own msg and imageBytes; the instance from getInstance serves
 * only as the entry point. run sends the configured token as a query parameter when one is set and
 * HTTP Basic credentials otherwise, posts msg as the body, and reads the id and type back out of
 * msg to name the image file.
 */
package com.belvera.traffic.notificationclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class WarningMessageDispatcher implements Runnable {

    private String msg;
    private byte[] imageBytes;

    public static WarningMessageDispatcher theInstance;

    /**
     * Types as read from the fourth dash-separated field of msg; images are written only for ZONE
     * and CONNECTION, not for MAX_SPEED.
     */
    public static final int WARNING_MESSAGE_ZONE = 0;
    public static final int WARNING_MESSAGE_CONNECTION = 1;
    public static final int WARNING_MESSAGE_MAX_SPEED = 3;

    public static WarningMessageDispatcher getInstance() {
        if (theInstance == null) {
            theInstance = new WarningMessageDispatcher();
        }
        return theInstance;
    }

    private WarningMessageDispatcher() {

    }

    /**
     * Returns at once; a failing upload keeps its thread alive and retrying until the server
     * answers 200.
     */
    public void sendWarningMessage(String msg, byte[] imageBytes) {
        WarningMessageDispatcher dispatcher = new WarningMessageDispatcher();
        dispatcher.msg = msg;
        dispatcher.imageBytes = imageBytes;
        new Thread(dispatcher).start();
    }

    /**
     * Writes imageBytes to deviationscreendump/<id>_<type>.png under the home directory, creating
     * the folder if needed and replacing any file with that name; returns false for null bytes or
     * on any I/O error. Example: id 42 and type 1 give 42_1.png.
     */
    public static boolean writeImageToDisk(int typeOfMessage, long idOfMessage, byte[] imageBytes) {

        if (imageBytes == null) {
            return false;
        }

        try {
            String dirPath = System.getProperty("user.home") + "/ferry/deviationscreendump";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String fileName = dirPath + "/" + idOfMessage + "_" + typeOfMessage + ".png";
            try (FileOutputStream binFile = new FileOutputStream(fileName)) {
                binFile.write(imageBytes);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void run() {

        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + ": WarningMessageDispatcher thread started!");

        // Each pass rebuilds the request from the current settings, so a changed token or server
        // takes effect on the next retry.
        while (true) {

            boolean msgSent = false;

            try {

                String request = "https://" + Main.SERVER_URL + "/ShiplogAPI/AddPublicTransportationDeviationRegistration";
                // The token is masked in the logged version of the request
                String requestForLog = request;
                if (!Context.TOKEN.isEmpty()) {
                    request = request + "?token=" + Context.TOKEN;
                    requestForLog = requestForLog + "?token=***";
                }

                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Sending request to server -> " + requestForLog);

                // Send request to server
                URL url = new URL(request);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                connection.setRequestProperty("Connection", "Close");
                connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

                // Basic credentials are sent only when no token is configured.
                if (Context.TOKEN.isEmpty()) {
                    Base64Encoder enc = new Base64Encoder(Context.USER_NAME + ":" + Context.PASSWORD);
                    String sAuthHeader = "Basic " + enc.processString();
                    connection.setRequestProperty("Authorization", sAuthHeader);
                }

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.connect();

                try (PrintWriter pw = new PrintWriter(connection.getOutputStream())) {
                    pw.write(msg);
                    pw.flush();
                    pw.close();
                }

                connection.setReadTimeout(2000);
                int responseCode = connection.getResponseCode();

                // Only 200 counts as success; any other code, or an exception before msgSent is
                // set, leads to a retry.
                if (responseCode == 200) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line = reader.readLine();
                    while (line != null) {
                        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Reply from server -> " + line);
                        line = reader.readLine();
                    }
                    reader.close();
                    // Set before msg is parsed, so a msg with fewer than four dash-separated
                    // fields throws below but is still treated as sent and is not retried.
                    msgSent = true;

                    // Example: a msg of the form a-b-42-0-... gives id 42 and type 0, a zone
                    // warning, so the image is saved as 42_0.png.
                    String[] mArr = msg.split("-");

                    int typeOfMessage = Integer.parseInt(mArr[3]);
                    long idOfMessage = Long.parseLong(mArr[2]);

                    if (typeOfMessage == WARNING_MESSAGE_ZONE || typeOfMessage == WARNING_MESSAGE_CONNECTION) {
                        if (!writeImageToDisk(typeOfMessage, idOfMessage, imageBytes)) {
                            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + ": Unable write image byte array to file");
                        }
                    }
                } else {
                    System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to send message response code is " + responseCode);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (msgSent) {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + ": Warning message sent to server!");
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + ": WarningMessageDispatcher thread ended successfully!");
                break;
            } else {
                try {

                    System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + ": Unable to send warning message to server, will try again in 10 minutes...");
                    System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + ": Message -> " + msg);

                    // Waits 10 minutes (600000 ms) before the next attempt; an interrupt only cuts
                    // the wait short, and the loop then retries.
                    Thread.sleep(1000 * 60 * 10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

        }// loop
    }
}
