/*
 * Holds one serial port, named by Context.SELECTED_NMEA_SERIAL_PORT. It is opened on the first
 * getInstance call with a 2000 ms wait, at DataListener.NMEA_BAUD_RATE with 8 data bits, 1 stop
 * bit and no parity, so that callers can share it.
 */
package com.belvera.traffic.notificationclient;

import java.util.Date;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;

public class IOBoardCOM {

    private static IOBoardCOM theInstance;
    private SerialPort sPort;

    public static IOBoardCOM getInstance() {
        if (theInstance == null) {
            theInstance = new IOBoardCOM();
        }
        return theInstance;
    }

    private IOBoardCOM() {
        initCOM();
    }

    public SerialPort getSerialPort() {
        return sPort;
    }

    /**
     * On failure only a warning is printed and getSerialPort returns null. Since the constructor
     * runs once, the open is never retried.
     */
    private void initCOM() {
        try {
            CommPortIdentifier comPort = CommPortIdentifier.getPortIdentifier(Context.SELECTED_NMEA_SERIAL_PORT);
            sPort = (SerialPort) comPort.open("Read-Write", 2000);
            sPort.setSerialPortParams(DataListener.NMEA_BAUD_RATE,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
        } catch (Exception e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to initCOM: " + e.toString());
            e.printStackTrace();
        }
    }
}
