/*
 * Reads text lines from either a serial port or a UDP socket on a background thread and passes
 * each cleaned line to NMEAHandler, also showing it in SettingsFrame when DROP_DATA is set. The
 * constructor starts the first thread, and run picks the source from the type. Whenever a monitor
 * ends or fails, reconnect waits 10 seconds and starts another thread on this same object, so
 * listening resumes with the same settings. The listen flag and udpSocket are shared by these
 * successive threads.
 */
package com.belvera.traffic.notificationclient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;

public class DataListener implements Runnable {

    public static final int TYPE_UDP = 1;
    public static final int TYPE_SERIAL = 2;
    /**
     * Both serial paths read this value: the direct open in monitorSerial and the shared port
     * opened by IOBoardCOM. It must be set before either port is opened to take effect.
     */
    public static int NMEA_BAUD_RATE = 38400;

    private int currentType;
    private int currentPort;
    /**
     * Loop flag for both monitors. It is set true at each start and false when the UDP socket
     * cannot be created.
     */
    private boolean listen;

    private DatagramSocket udpSocket;

    /**
     * Listening begins at once on a new thread. The type must be TYPE_UDP or TYPE_SERIAL; with any
     * other value run returns without listening, and nothing restarts it.
     */
    public DataListener(int type, int port) {
        this.currentPort = port;
        this.currentType = type;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Runs on the thread whose listening just ended. It sleeps 10 seconds there, then starts a new
     * thread that calls run again on this object with the same type and port. If the sleep is
     * interrupted, the error is logged and no new thread is started, so listening stops for good.
     */
    private void reconnect() {
        try {
            Thread t = new Thread(this);
            Thread.sleep(10000);
            t.start();
        } catch (InterruptedException ex) {
            Logger.getLogger(DataListener.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void monitorSerial() {
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Opening "
                + Context.SELECTED_NMEA_SERIAL_PORT + " for NMEA read...");
        SerialPort sPort = null;
        try {
            listen = true;
            // With centralized COM the port comes from IOBoardCOM and is shared. It is not opened
            // here, and the outer catch leaves it open.
            if (Context.CENTRALIZED_COM) {
                sPort = IOBoardCOM.getInstance().getSerialPort();
            } else {
                CommPortIdentifier comPort = CommPortIdentifier.getPortIdentifier(Context.SELECTED_NMEA_SERIAL_PORT);
                sPort = (SerialPort) comPort.open("Reader", 2000);
                sPort.setSerialPortParams(NMEA_BAUD_RATE,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE);
            }

            // Sent once each time the input source is ready, before any data is read.
            SerialPortSender.getInstance().dispatchSignal(Context.SELECTED_PA_SERIAL_PORT, "C0#C1#C2#C3#C4#C5#C6#C7#C8#");

            int read = -1;
            StringBuffer sb = new StringBuffer();
            try {
                while (listen) {
                    read = sPort.getInputStream().read();
                    char c = (char) read;

                    // Carriage returns are dropped and a -1 from read is skipped, so only a line
                    // feed ends a line.
                    if (c == '\r' || read == -1) {
                        continue;
                    } else if (c == '\n') {
                        String line = sb.toString();
                        // Trims the line and removes every space, so " A B" followed by a line
                        // feed becomes "AB".
                        line = line.trim().replace(" ", "");
                        if (SettingsFrame.DROP_DATA) {
                            SettingsFrame.getInstance().appendNMEADateToDisplay(line);
                        }
                        NMEAHandler.getInstance().setNMEAData(line);

                        sb = new StringBuffer();
                    } else {
                        sb.append(c);
                    }
                }
            } catch (Exception ex) {

                // A read failure ends the loop; the port is closed and control falls through to
                // reconnect.
                ex.printStackTrace();
                sPort.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (sPort != null && !Context.CENTRALIZED_COM) {
                sPort.close();
            }
        }

        // Start again
        reconnect();
    }

    public void monitorUDPSocket(int port) {

        listen = true;

        try {
            udpSocket = new DatagramSocket(port);
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString()
                    + " UDP Socket created on port " + port);
        } catch (Exception ex) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString()
                    + " Unable to create UDP socket on port " + port);
            ex.printStackTrace();
            listen = false;
            // Start again
            reconnect();
            return;
        }

        SerialPortSender.getInstance().dispatchSignal(Context.SELECTED_PA_SERIAL_PORT, "C0#C1#C2#C3#C4#C5#C6#C7#C8#");

        try {

            while (true) {
                // The buffer persists across datagrams, so a line split over two packets is joined
                // before it is handed on.
                StringBuffer sb = new StringBuffer();
                while (listen) {
                    try {
                        // Each datagram goes into a fresh 1024-byte array, and only the first
                        // getLength bytes are used.
                        byte[] data = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(data, data.length);
                        udpSocket.receive(packet);
                        byte[] b = packet.getData();

                        for (int i = 0; i < packet.getLength(); i++) {
                            char c = (char) b[i];
                            sb.append(c);

                            // A line ends at '\r', which is kept and then trimmed off. The '\n'
                            // after it starts the next buffer and is trimmed there too, so the
                            // packet "AB\r\nCD\r" yields "AB" and then "CD".
                            if (c == '\r') {
                                String line = sb.toString();
                                line = line.trim();
                                if (SettingsFrame.DROP_DATA) {
                                    SettingsFrame.getInstance().appendNMEADateToDisplay(line);
                                }
                                NMEAHandler.getInstance().setNMEAData(line);

                                sb = new StringBuffer();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Rethrown so the outer handler closes the socket and schedules a restart.
                        throw ex;
                    }
                }
            }
        } catch (Exception deadSocketEx) {
            deadSocketEx.printStackTrace();

            try {
                // Attempt to close anyway...
                udpSocket.close();
                udpSocket.disconnect();
            } catch (Exception ex) {
                // ignore
            }

            // Start again
            reconnect();
        }
    }

    /**
     * Entry point for every listener thread, including those started by reconnect.
     */
    public void run() {
        if (currentType == TYPE_UDP) {
            monitorUDPSocket(currentPort);
        } else if (currentType == TYPE_SERIAL) {
            monitorSerial();
        }
    }

    /**
     * Prints a random UUID and does not touch any listener.
     */
    public static void main(String[] args) {
        System.out.println(UUID.randomUUID().toString());
    }
}
