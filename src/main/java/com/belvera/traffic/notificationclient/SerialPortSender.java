/*
 * Sends a "#"-separated signal to a serial device, one transmission at a time. The write happens
 * either on a new thread (dispatchSignal) or in the caller's thread (dispatchSignalAndWait). Both
 * paths claim portInUse with compareAndSet, store the port and signal in fields, write each
 * segment and then release the flag. A request made while the flag is held is dropped with a
 * warning.
 */
package com.belvera.traffic.notificationclient;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import purejavacomm.CommPortIdentifier;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;

public class SerialPortSender implements Runnable{

	
	private String selectedPort;
	private String currentSignal;
	private static SerialPortSender theInstance;
	/**
	 * Guard shared by both dispatch paths. It is claimed before selectedPort and currentSignal are
	 * set, so a second request cannot overwrite them during a send.
	 */
	private final AtomicBoolean portInUse = new AtomicBoolean(false);
	
	public static SerialPortSender getInstance(){
		if(theInstance == null){
			theInstance = new SerialPortSender();
		}
		return theInstance;
	}
	
	private SerialPortSender(){
		
	}
	public void dispatchSignal(String port, String signal){
		// The flag stays set until run clears it on the new thread.
		if(portInUse.compareAndSet(false, true)){
			this.selectedPort = port;
			this.currentSignal = signal+"\n";
			Thread t = new Thread(this);
			t.start();
		}else{
			System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+": Port is in use, will not send signal -> "+signal );
		}
	}
	
	public void dispatchSignalAndWait(String port, String signal){
		if(portInUse.compareAndSet(false, true)){
			this.selectedPort = port;
			this.currentSignal = signal+"\n";
			SerialPort sPort = null;
			try {
				
				// A centralized port belongs to IOBoardCOM and is not closed here. Otherwise the
				// named port is opened with a 2000 ms timeout at 2400 baud, 8 data bits, 1 stop
				// bit and no parity, and closed after sending.
				if(Context.CENTRALIZED_COM){
					sPort = IOBoardCOM.getInstance().getSerialPort();
				}else{
					CommPortIdentifier comPort =  CommPortIdentifier.getPortIdentifier(selectedPort);
				
					sPort = (SerialPort) comPort.open("Write", 2000);
					sPort.setSerialPortParams(2400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				}
				
				// The "\n" added during dispatch lands in the last segment, which is never sent.
				// "A#B#" becomes ["A","B","\n"] and sends "\rA" four times, then "\rB" four times,
				// with a 50 ms pause before each write.
				String[] arrayToSend = currentSignal.split("#");
				
				for(int i = 0; i < arrayToSend.length;i++){
					if(i != arrayToSend.length-1){
						StringBuilder sb = new StringBuilder();
						String s = "\r" + arrayToSend[i];
						sb.append(s);
						sb.append(s);
						sb.append(s);
						sb.append(s);
						String toSend = sb.toString();
						Thread.sleep(50);
						sPort.getOutputStream().write(toSend.getBytes());
						sPort.getOutputStream().flush();
					}
				}
				
				if(!Context.CENTRALIZED_COM){
					sPort.close();
				}
				
			} catch (Exception e) {
				if(sPort != null && !Context.CENTRALIZED_COM){
					sPort.close();
				}
				System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+": Unable to send data to COM interface. Exception: "+e.toString() );
			}
			// Reached after both success and failure, so the flag is released either way.
			portInUse.set(false);
		}else{
			System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+": Port is in use, will not send data to COM interface -> "+signal.trim() );
		}
	}
	public void run() {
		this.portInUse.set(true);
		SerialPort sPort = null;
		try {
			
			if(Context.CENTRALIZED_COM){
				sPort = IOBoardCOM.getInstance().getSerialPort();
			}else{
				CommPortIdentifier comPort =  CommPortIdentifier.getPortIdentifier(selectedPort);
			
				sPort = (SerialPort) comPort.open("Write", 2000);
				sPort.setSerialPortParams(2400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			}
			
			String[] arrayToSend = currentSignal.split("#");
			
			for(int i = 0; i < arrayToSend.length;i++){
				if(i != arrayToSend.length-1){
					StringBuilder sb = new StringBuilder();
					String s = "\r"+ arrayToSend[i];
					sb.append(s);
					sb.append(s);
					sb.append(s);
					sb.append(s);
					String toSend = sb.toString();
					Thread.sleep(50);
					sPort.getOutputStream().write(toSend.getBytes());
					sPort.getOutputStream().flush();
				}
			}
			
			if(!Context.CENTRALIZED_COM){
				sPort.close();
			}
			
		} catch (Exception e) {
			if(sPort != null && !Context.CENTRALIZED_COM){
				sPort.close();
			}
			// A PortInUseException from open is reported as a busy port rather than as a general
			// send failure.
			if(!(e instanceof PortInUseException)){
				System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+": Unable to send data to COM interface. Exception: "+e.toString() );
			}else{
				System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+": Port is in use, will not send data to COM interface -> "+this.currentSignal.trim() );
			}
			
		}
		portInUse.set(false);
	}

	public boolean isPortInUse() {
		return portInUse.get();
	}

}
