/*
 * Serves one TCP client per instance on its own thread: it reads a request code line, carries out
 * the matching action and writes a single reply line. Actions include answering hello, silencing
 * PA output for a time frame, listing entries from NMEAHandler and starting announcement or
 * audio-file playback. The handler then closes the connection. The static flags are shared by all
 * handlers and record hello and first-run state across connections.
 */
package com.belvera.traffic.notificationclient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputHandler implements Runnable {

    private Socket socket;
    /**
     * Request codes, compared against the first line a client sends. The first four must match
     * exactly; the rest match as a prefix.
     */
    public static String PROTOCOL_REQUEST_HELLO = "1000";
    public static String PROTOCOL_REQUEST_KILL_PA_OUTPUT = "2000";
    public static String PROTOCOL_REQUEST_TRASE_LIST = "3000";
    public static String PROTOCOL_REQUEST_START_SECURITY_INFO = "4000";
    public static String PROTOCOL_REQUEST_START_CUSTOM_AUDIO_FILE = "5000";
    public static String PROTOCOL_REQUEST_AUTOMATIC_GATE_OPEN = "6000";
    public static String PROTOCOL_REQUEST_AUTOMATIC_GATE_CLOSED = "7000";
    public static String PROTOCOL_REQUEST_AUTOMATIC_GATE_UNKNOWN = "8000";
    public static String PROTOCOL_REQUEST_START_POST_DEPARTURE_AUDIO_FILE = "9000";
    public static String PROTOCOL_REQUEST_POST_DEPARTURE_AUDIO_FILE_ENABLED = "10000";
    /**
     * Each reply is a single line: one of these codes, a '#'-joined list, or, for the enabled
     * query, the success code, '#' and a file name.
     */
    public static String PROTOCOL_REPLY_SUCCESS = "200";
    public static String PROTOCOL_REPLY_FAILURE = "400";
    public static String PROTOCOL_REPLY_NO_TRASE = "NA";
    /**
     * Static, so shared by every handler. firstRun is cleared only when the gate state is actually
     * pushed, and FIRST_HELLO_RECEIVED stays true after the first hello.
     */
    public static boolean firstRun = true;
    public static boolean FIRST_HELLO_RECEIVED = false;

    /**
     * Each handler serves one connection on its own thread, started here.
     */
    public InputHandler(Socket socket) {
        this.socket = socket;
        new Thread(this).start();
    }

    /**
     * If a client closes without sending, readLine returns null and the first comparison throws.
     * That error, like any other failure, is printed and no reply is sent; the socket is still
     * closed below.
     */
    public void run() {

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            String input;

            // ************************************************************* //
            // **************** REQUEST PROTOCOL HANDLING ****************** //
            // ************************************************************* //

            input = reader.readLine();

            // An exact match is needed here, because a prefix test would also accept the enabled
            // query "10000", which begins with "1000".
            if (input.equals(PROTOCOL_REQUEST_HELLO)) {
                // ***************************** HELLO ***************************** //
                writer.write(PROTOCOL_REPLY_SUCCESS);
                writer.newLine();
                writer.flush();

                FIRST_HELLO_RECEIVED = true;

                // On the first hello, push the current gate state
                if (firstRun && Context.AUTOMATIC_GATE_INTEGRATION) {
                    AutomaticGateListener.getInstance().dispatchCurrentStateToRegSystem();
                    firstRun = false;
                }

            } else if (input.equals(PROTOCOL_REQUEST_KILL_PA_OUTPUT)) {
                // ***************************** KILL ****************************** //

                input = reader.readLine();
                // The second line must be a decimal number; otherwise parsing throws and the
                // client gets no reply.
                long timeFrame = Long.parseLong(input);
                boolean status = SilenceSoundOutput.getInstance().start(timeFrame);

                if (status) {
                    writer.write(PROTOCOL_REPLY_SUCCESS);
                } else {
                    writer.write(PROTOCOL_REPLY_FAILURE);
                }
                writer.newLine();
                writer.flush();

            } else if (input.equals(PROTOCOL_REQUEST_TRASE_LIST)) {
                // ***************************** TRASE ***************************** //

                ArrayList<String> traseList = NMEAHandler.getInstance().getTraseListInside();

                if (traseList.isEmpty()) {
                    writer.write(PROTOCOL_REPLY_NO_TRASE);
                    writer.newLine();
                    writer.flush();
                } else {
                    // Construct output string, separated by # character
                    StringBuilder builder = new StringBuilder();
                    // Puts '#' only between entries, so A, B and C become "A#B#C" with no trailing
                    // separator.
                    for (int i = 0; i < traseList.size(); i++) {
                        String trase = traseList.get(i);
                        builder.append(trase);
                        if (i != traseList.size() - 1) {
                            builder.append("#");
                        }
                    }

                    writer.write(builder.toString());
                    writer.newLine();
                    writer.flush();
                }

            } else if (input.equals(PROTOCOL_REQUEST_START_SECURITY_INFO)) {
                // ***************************** START ***************************** //

                String filename = System.getProperty("user.home") + "/ferry/res/announce.mp3";

                // PLAY_NO_EN selects the alternate announcement file.
                if (Context.PLAY_NO_EN) {
                    filename = System.getProperty("user.home") + "/ferry/res/announce_no_en.mp3";
                }

                // Success is returned even when the file does not exist and nothing plays.
                if (new File(filename).exists()) {
                    NMEAHandler.runPAProcedure(new String[]{filename});
                    NMEAHandler.runVideoProcedure(0L);
                }
                writer.write(PROTOCOL_REPLY_SUCCESS);
                writer.newLine();
                writer.flush();

            } else if (input.startsWith(PROTOCOL_REQUEST_START_CUSTOM_AUDIO_FILE)) {
                // ************************** START FILE *************************** //
                String file = input.split("#")[1];
                // The name is the text between the first and second '#', so "5000#x.mp3" gives
                // x.mp3. A request with no '#' throws and gets no reply.
                String resFile = System.getProperty("user.home") + "/ferry/res/" + file;
                // only files inside ferry/res may be played
                boolean insideRes = Paths.get(resFile).normalize().startsWith(Paths.get(System.getProperty("user.home") + "/ferry/res").normalize());

                // Normalizing resolves ".." segments, and Path.startsWith compares whole name
                // elements. As a result, "../other.mp3" resolves to ferry/other.mp3 and gets the
                // failure code, as does a missing file.
                if (insideRes && new File(resFile).exists()) {
                    NMEAHandler.runAlarmProcedure(resFile, "Playing pre departure audio file", false, false, "", null, false);
                    writer.write(PROTOCOL_REPLY_SUCCESS);
                    writer.newLine();
                    writer.flush();
                } else {
                    writer.write(PROTOCOL_REPLY_FAILURE);
                    writer.newLine();
                    writer.flush();
                }
            } else if (input.startsWith(PROTOCOL_REQUEST_START_POST_DEPARTURE_AUDIO_FILE)) {
                // ******************** START POST DEPARTURE AUDIO **************** //
                if (Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO) {
                    // The 9000 request plays the configured follow-up file on the PA. It fails
                    // when the feature is off or the file is missing.
                    String postFile = System.getProperty("user.home") + "/ferry/res/" + Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO;

                    if (new File(postFile).exists()) {
                        NMEAHandler.runPAProcedure(new String[]{postFile});
                        writer.write(PROTOCOL_REPLY_SUCCESS);
                        writer.newLine();
                        writer.flush();
                    } else {
                        writer.write(PROTOCOL_REPLY_FAILURE);
                        writer.newLine();
                        writer.flush();
                    }
                } else {
                    writer.write(PROTOCOL_REPLY_FAILURE);
                    writer.newLine();
                    writer.flush();
                }
            } else if (input.startsWith(PROTOCOL_REQUEST_POST_DEPARTURE_AUDIO_FILE_ENABLED)) {
                // ********************* POST DEPARTURE AUDIO ENABLED ************* //
                if (Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO) {
                    // The 10000 request only reports and plays nothing. It answers success
                    // followed by '#' and the configured file name, for example "200#after.mp3".
                    String postFile = System.getProperty("user.home") + "/ferry/res/" + Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO;

                    if (new File(postFile).exists()) {
                        writer.write(PROTOCOL_REPLY_SUCCESS + "#" + Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO);
                        writer.newLine();
                        writer.flush();
                    } else {
                        writer.write(PROTOCOL_REPLY_FAILURE);
                        writer.newLine();
                        writer.flush();
                    }
                } else {
                    writer.write(PROTOCOL_REPLY_FAILURE);
                    writer.newLine();
                    writer.flush();
                }
            } else {
                // error
                writer.write(PROTOCOL_REPLY_FAILURE);
                writer.newLine();
                writer.flush();
            }

            // The socket is closed below in every case, including when an exception skipped these
            // closes.
            reader.close();
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            socket.close();
        } catch (IOException ex) {
            Logger.getLogger(InputHandler.class.getName()).log(Level.SEVERE, null, ex);
        }

        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Handler terminated");

    }
}
