/*
 * Infers whether an automatic gate is closed from a serial link: one thread reads lines from the
 * port and stamps lastMessageReceived whenever the expected token arrives, while a second thread
 * writes that token at a fixed interval and, after each sleep, judges the gate closed if the token
 * was seen recently and open otherwise. Each change goes to a local control socket, an MQTT door
 * topic and an HTTPS vessel-state endpoint, and is shown in the settings window. The state is
 * saved to a file at shutdown and restored at start if the file is fresh, or seeded from the last
 * MQTT door message.
 */
package com.belvera.traffic.notificationclient;

import com.belvera.mqtt.MQTTEngine;
import com.belvera.mqtt.entities.Door;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.SwingUtilities;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.SerialPort;

/**
 * Singleton that is also its own Runnable: run() opens and reads the serial port, and reconnect()
 * starts a fresh thread on this same instance.
 */
public class AutomaticGateListener implements Runnable {

    /**
     * Shared by the reading thread and the send thread; clearing it ends both loops, and
     * monitorSerial sets it again on each connect or reconnect.
     */
    private volatile boolean listen;
    /**
     * isSending and pendingSend are guarded by the instance monitor in
     * sendGateStateChangeToServer: at most one server-send thread runs, and only the latest
     * waiting request is kept.
     */
    private boolean isSending = false;
    private Runnable pendingSend = null;
    /**
     * Token written to the port and also the line the reader matches; incoming lines are compared
     * after trimming and removing all spaces.
     */
    private final String message = "THIS_IS_A_MESSAGE";
    /**
     * Time in ms of the last received token; while it is 0 the first check judges the gate open.
     */
    long lastMessageReceived = 0;
    /**
     * Null means unknown; the first evaluation in the send loop sets it without counting as a
     * change, so no update goes out for that first value.
     */
    public Boolean gateClosed = null;
    /**
     * Set on the first detected change or when a fresh state file is restored; until then
     * dispatchCurrentStateToRegSystem reports unknown and writeGateStateToFile writes nothing.
     */
    private boolean firstUpdateSent = false;

    public static AutomaticGateListener theInstance = null;

    /**
     * Lazily creates the instance without locking; creating it also starts the serial thread.
     */
    public static AutomaticGateListener getInstance() {
        if (theInstance == null) {
            theInstance = new AutomaticGateListener();
        }
        return theInstance;
    }

    private AutomaticGateListener() {
        // The serial thread starts before the stored or MQTT state is loaded below.
        new Thread(this).start();
        if (Context.MQTT_BROKER_ENABLE && Context.MQTT_SEND_GATE_STATE) {
            //The Door message holds open = !gateClosed (gateClosed when the signal is inverted), see sendGateStateChangeToServer
            Boolean open = Consumer.getInstance().getGateState();
            // Example: without inversion an open door (true) gives gateClosed false; with
            // inversion the same message gives gateClosed true.
            this.gateClosed = open == null ? null : open == Context.AUTOMATIC_GATE_SIGNAL_INVERT;
            if (gateClosed != null) {
                // Window updates are posted to the Swing event thread; the shown value is
                // gateClosed flipped back when the signal is inverted.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        boolean state = gateClosed;
                        if (Context.AUTOMATIC_GATE_SIGNAL_INVERT) {
                            state = !state;
                        }
                        SettingsFrame.getInstance().setStateOfGate(state);
                    }
                });
            }
        } else {
            readGateStateFromFile();
        }
        // Persists the state on shutdown so a restart within 15 seconds can restore it through
        // readGateStateFromFile.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    writeGateStateToFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //Method for sending a message back to the XDiarm every X second in order to keep the two peers in sync
    //Determination of gate state is done here
    private void startSendRoutine(final OutputStream out) throws Exception {
        // Runs until listen is cleared by the reading loop in monitorSerial; each pass writes the
        // token, sleeps one interval, then re-evaluates the gate.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                while (listen) {
                    try {
                        final String s = message + "\n";
                        out.write(s.getBytes());
                        out.flush();
                        //We sleep and the try to figure out if gate is open or closed
                        long t = System.currentTimeMillis();
                        Thread.sleep(Context.AUTOMATIC_GATE_MSG_SEND_INTERVAL);
                        boolean sendUpdate = false;
                        //Used to know if we should send an update
                        //If we have received a message within the limit the gate is considered closed
                        if (System.currentTimeMillis() - Context.AUTOMATIC_GATE_MIN_NOT_REC_MSG < lastMessageReceived) {
                            if (gateClosed != null && !gateClosed) {
                                //If the gate was open we will have to send update
                                t = lastMessageReceived;
                                sendUpdate = true;
                            }
                            gateClosed = true;
                            //If not, the gate is considered open
                        } else {
                            if (gateClosed != null && gateClosed) {
                                //If the gate was closed we will have to send update
                                t = System.currentTimeMillis() - Context.AUTOMATIC_GATE_MIN_NOT_REC_MSG;
                                sendUpdate = true;
                            }
                            gateClosed = false;
                        }
                        if (sendUpdate) {
                            //If sendUpdate is true it means that the gate state has changed since last time
                            firstUpdateSent = true;
                            // Local dispatch runs before the server send; both read the gateClosed
                            // value just assigned above.
                            dispatchCurrentStateToRegSystem();
                            sendGateStateChangeToServer(t);
                        }
                    } catch (Exception e) {
                        // A write or sleep failure is only logged; the loop continues while listen
                        // stays true.
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread t = new Thread(run);
        t.start();
    }

    public void dispatchCurrentStateToRegSystem() {
        // Does nothing unless dispatching is enabled; before any change or restore it sends the
        // unknown request instead of a state.
        if (Context.AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM) {
            if (firstUpdateSent) {
                boolean state = gateClosed;
                //We need to correct the state if the automatic gate signal is inverted
                if (Context.AUTOMATIC_GATE_SIGNAL_INVERT) {
                    state = !state;
                }
                // After the inversion correction, true maps to the closed request and false to the
                // open request.
                fireGateStateChange(state ? InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_CLOSED : InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_OPEN);
            } else {
                fireGateStateChange(InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_UNKNOWN);
            }
        }
    }

    /**
     * Writes only once a state is established, overwriting the file with true or false; if the
     * ferry directory is missing the write fails and is only logged.
     */
    private void writeGateStateToFile() {
        File fileToSaveEvents = new File(System.getProperty("user.home") + "/ferry/automaticgatestate.txt");
        if (firstUpdateSent && gateClosed != null) {
            try {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Writing gate state to file (" + gateClosed + ")");
                BufferedWriter bw = new BufferedWriter(new FileWriter(fileToSaveEvents, false));
                String toFile = gateClosed.toString();
                bw.write(toFile);
                bw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //We should only read the file if it is written within the last X seconds (e.g. 15 seconds) & if we get gate updates we set firstUpdate = true as well
    private void readGateStateFromFile() {
        File f = new File(System.getProperty("user.home") + "/ferry/automaticgatestate.txt");
        if (f.exists()) {
            long lm = f.lastModified();
            long delta = System.currentTimeMillis() - lm;
            try {
                // Files older than 15 seconds are ignored, so only a state saved just before a
                // quick restart is reused.
                if (delta < 15 * 1000) {
                    firstUpdateSent = true;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                    // parseBoolean yields false for anything but true ignoring case, including an
                    // empty file where readLine returns null.
                    gateClosed = Boolean.parseBoolean(reader.readLine());
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Gate state restored (" + gateClosed + ")");
                    reader.close();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            boolean state = gateClosed;
                            if (Context.AUTOMATIC_GATE_SIGNAL_INVERT) {
                                state = !state;
                            }
                            SettingsFrame.getInstance().setStateOfGate(state);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Fires gate state change to the ferrycontrol
    public static void fireGateStateChange(final String state) {
        // A one-shot Timer runs the send at once on its own thread so the caller never blocks on
        // the socket, then cancels itself so that thread ends; before InputHandler has seen its
        // first hello the state is dropped, not queued.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (InputHandler.FIRST_HELLO_RECEIVED) {
                    AutomaticGateListener.fireGateStateChangeLocalhost(state);
                }
                timer.cancel();
            }
        };
        timer.schedule(task, 0);
    }

    //Method that fires event to local host in order to update the gate state
    private static void fireGateStateChangeLocalhost(String state) {
        // One request per connection: the state goes out as one line and a single reply line is
        // read, waiting up to 30 seconds; try-with-resources closes the socket.
        try (Socket socket = new Socket("localhost", 3503)) {
            socket.setSoTimeout(30 * 1000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            writer.write(state);
            writer.newLine();
            writer.flush();
            String reply = reader.readLine();
            // A null reply, when the peer closes without a line, falls into the failure branch.
            if (InputHandler.PROTOCOL_REPLY_SUCCESS.equals(reply)) {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Server replied success!");
            } else {
                System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Server replied failure -> " + reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Method that updates the gate state to the server
    public void sendGateStateChangeToServer(long timeStampOfMsg) {
        // Publishes to MQTT at once, hands the HTTPS update to a background thread when the own
        // ship is known, and refreshes the settings window.
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Updating gate state change...");
        final long timeStamp = timeStampOfMsg;
        // Unboxes gateClosed, so it must be set; in this file the only caller is the send loop,
        // right after a non-null assignment.
        boolean state = !gateClosed; //state as received from the automatic signal
        if (Context.AUTOMATIC_GATE_SIGNAL_INVERT) {
            //This is true only if the signal is inverted
            state = !state;
        }
        final boolean stateToSend = state; //state to be sent to the API
        if (Context.MQTT_BROKER_ENABLE && Context.MQTT_SEND_GATE_STATE) {
            Door door = new Door();
            door.setOpen(stateToSend);
            // The MQTT timestamp is the send time, while the HTTPS request carries the seconds
            // elapsed since timeStampOfMsg.
            door.setTimestamp(System.currentTimeMillis());
            MQTTEngine.getInstance().sendMsg(door, new String[]{MQTTEngine.TOPIC_DOOR});
        }
        if (NMEAHandler.getInstance().getOwnShip() != null) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    isSending = true;
                    // Up to 12 attempts in all: the counter is checked before it is incremented,
                    // so the loop breaks when it has reached 11; every failed attempt is followed
                    // by a 5 second wait.
                    int maxRetries = 10;
                    int numberOfRetries = 0;
                    long waitTimeBetweenRetries = 5000;
                    while (true) {
                        // Recomputed per attempt, so retries report a larger elapsed time; a
                        // change 7.9 s ago sends 7 because the division truncates.
                        int seconds = (int) ((System.currentTimeMillis() - timeStamp) / 1000);
                        try {
                            String request = "https://" + Main.SERVER_URL + "/ShiplogAPI/SetPTVesselState?mmsi=" + NMEAHandler.getInstance().getOwnShip().user_ID + "&docked=" + stateToSend + "&secondssincestatechange=" + seconds;
                            //The token is kept out of the log
                            String requestForLog = request;
                            // A configured token goes in the query string; with no token, Basic
                            // authentication from the user name and password is used instead.
                            if (!Context.TOKEN.isEmpty()) {
                                request += "&token=" + Context.TOKEN;
                            }
                            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Sending request to server -> " + requestForLog);
                            URL url = new URL(request);
                            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                            connection.setRequestProperty("Connection", "Close");
                            if (Context.TOKEN.isEmpty()) {
                                Base64Encoder enc = new Base64Encoder(Context.USER_NAME + ":" + Context.PASSWORD);
                                String sAuthHeader = "Basic " + enc.processString();
                                connection.setRequestProperty("Authorization", sAuthHeader);
                            }
                            connection.setDoOutput(true);
                            connection.connect();
                            connection.setReadTimeout(2000);
                            int responseCode = connection.getResponseCode();
                            // Only 200 counts as success; any other code or an exception falls
                            // through to the wait and the next attempt.
                            if (responseCode == 200) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                String line = reader.readLine();
                                while (line != null) {
                                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Reply from server -> " + line);
                                    line = reader.readLine();
                                }
                                reader.close();
                                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Gate message sent to server.");
                                break;
                            }
                            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to send message response code is " + responseCode);
                        } catch (Exception e) {
                            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to send message -> " + e.getMessage());
                        }
                        try {
                            Thread.sleep(waitTimeBetweenRetries);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (numberOfRetries > maxRetries) {
                            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Max number of retries reached, packet will not be sent.");
                            break;
                        }
                        numberOfRetries = numberOfRetries + 1;
                    }
                    // On finishing, this thread starts the queued request, if any, under the same
                    // lock used when scheduling, so isSending stays true with no gap while the
                    // next send begins.
                    synchronized (AutomaticGateListener.this) {
                        //A state that changed meanwhile is sent next
                        isSending = pendingSend != null;
                        if (isSending) {
                            new Thread(pendingSend).start();
                            pendingSend = null;
                        }
                    }
                }
            };
            // While a send is running, a new request replaces any earlier queued one, so after a
            // burst of changes only the latest state follows the current send.
            synchronized (this) {
                if (!isSending) {
                    isSending = true;
                    Thread t = new Thread(run);
                    t.start();
                } else {
                    pendingSend = run;
                }
            }
        }
        // The window is refreshed even when no own ship is known and the HTTPS send is skipped.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                boolean state = gateClosed;
                if (Context.AUTOMATIC_GATE_SIGNAL_INVERT) {
                    state = !state;
                }
                SettingsFrame.getInstance().setStateOfGate(state);
            }
        });
    }

    /**
     * Serial read method
     */
    public void monitorSerial() {
        // Blocks the calling thread for the life of the connection; every exit except a missing
        // port ends in reconnect().
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Opening " + Context.AUTOMATIC_GATE_COM + " for automatic gate read...");
        SerialPort sPort = null;
        try {
            listen = true;
            CommPortIdentifier comPort = CommPortIdentifier.getPortIdentifier(Context.AUTOMATIC_GATE_COM);
            // Waits up to 2000 ms to open the port; the line is set to 8 data bits, 1 stop bit and
            // no parity, with the baud rate from configuration.
            sPort = (SerialPort) comPort.open("Read-Write", 2000);
            sPort.setSerialPortParams((int) Context.AUTOMATIC_GATE_BAUD_RATE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            try {
                //The outputstream can be used afterwards to send data back over this pipe
                startSendRoutine(sPort.getOutputStream());
                //This reads the incoming data
                StringBuffer sb = new StringBuffer();
                while (listen) {
                    // read() blocks per byte; carriage returns and end-of-stream values are
                    // discarded, and a newline completes a line.
                    final int read = sPort.getInputStream().read(); //read single character from inputstream
                    char c = (char) read;
                    if (c != '\r' && read != -1) {
                        if (c == '\n') {
                            String line = sb.toString();
                            // Example: the bytes " THIS_IS_A_ MESSAGE" followed by newline become
                            // THIS_IS_A_MESSAGE and count as a token.
                            line = line.trim().replace(" ", "");
                            final String d = line;

                            // The cleaned line is also echoed to the settings window when
                            // gate-sentence dumping is switched on there.
                            if (SettingsFrame.getInstance().dumpGateSentences) {
                                final Runnable run = new Runnable() {
                                    @Override
                                    public void run() {
                                        SettingsFrame.getInstance().dumpGateSentence("[INFO] " + new Date(System.currentTimeMillis()).toString() + ": " + d);
                                    }
                                };
                                SwingUtilities.invokeLater(run);
                            }

                            if (line.equals(message)) {
                                // Only the timestamp is updated here; deciding open or closed is
                                // left to the send loop.
                                lastMessageReceived = System.currentTimeMillis();
                            }

                            sb = new StringBuffer();
                        } else {
                            sb.append(c);
                        }
                    }
                }
            } catch (Exception ex) {
                // Clearing listen also ends the send loop started above, then the port is closed
                // and reconnect follows.
                listen = false;
                sPort.close();
                ex.printStackTrace();
            }
        } catch (Exception e) {
            if (sPort != null) {
                sPort.close();
            }
            // A missing port ends monitoring for good; other failures fall through to reconnect.
            if (e instanceof NoSuchPortException) {
                System.out.println("No such port - will not reconnect");
                return;
            } else {
                System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Error opening " + Context.AUTOMATIC_GATE_COM + " for automatic gate read: " + e.toString());
            }
        }
        reconnect();
    }

    /**
     * Sleeps 10 seconds on the current thread, then starts a new thread that runs monitorSerial
     * again on this instance while the old thread returns.
     */
    private void reconnect() {
        try {
            Thread t = new Thread(this);
            Thread.sleep(10000);
            t.start();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        monitorSerial();
    }
}
