/*
 * Serves one TCP client. The constructor starts a thread that listens on the given port, accepts a
 * single connection, splits the incoming bytes into lines and hands each line to a ReportFactory,
 * with this object registered as its listener. The server socket is closed right after the first
 * accept, so only one client is ever served. The thread ends when the client's stream ends or an
 * IOException occurs.
 */
package no.callalia.javaais.test;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import no.callalia.javaais.ReportFactory;
import no.callalia.javaais.ReportListener;
import no.callalia.javaais.reports.AidsToNavigationReport;
import no.callalia.javaais.reports.BaseStationReport;
import no.callalia.javaais.reports.BinaryBroadcastReport;
import no.callalia.javaais.reports.DataLinkManagementReport;
import no.callalia.javaais.reports.ExtendedClassBEquipmentPositionReport;
import no.callalia.javaais.reports.PositionReport;
import no.callalia.javaais.reports.Report;
import no.callalia.javaais.reports.StandardClassBReport;
import no.callalia.javaais.reports.StaticVoyageReport;

public class AISTCPSocket implements ReportListener, Runnable {

	private ServerSocket serv;

	private String port;

	/**
	 * Creates new object
	 * 
	 * @param port
	 *            the number of the port that this socket should listen.
	 */
	public AISTCPSocket(String port) {
		this.port = port;
		// Starts the listening thread at once, so creating the object is enough. A port string
		// that is not a number throws NumberFormatException inside that thread, and the
		// IOException handler does not catch it.
		new Thread(this).start();
	}

	public void run() {
		try {
			serv = new ServerSocket(Integer.parseInt(port));
			Socket s = serv.accept();
			serv.close();
			System.out.println("Socket accepted!");
			InputStream in = s.getInputStream();

			ReportFactory mf = new ReportFactory();
			mf.setReportListener(this);
			while (true) {
				int b;
				StringBuffer sb = new StringBuffer();

				String data = null;
				// Bytes are read one at a time and cast straight to char. LF ends a line and CR is
				// dropped, so CRLF and LF endings give the same text.
				while ((b = in.read()) != -1) {
					char c = (char) b;

					if (b == 10) { // done
						data = sb.toString();
						sb = new StringBuffer();
						break;
					} else if (b == 13) { // ignore
						continue;
					}

					sb.append(c);
				}
				// data stays null only when the stream ends before an LF, so a trailing partial
				// line is discarded. An empty line yields "" and is still passed to the factory.
				if (data == null) { // end of stream
					break;
				}
				mf.setNMEAData(data);
			}
			s.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void reportReceived(Report msg) {
		if (msg instanceof PositionReport) {
			PositionReport pReport = (PositionReport) msg;
		} else if (msg instanceof BaseStationReport) {
			BaseStationReport pReport = (BaseStationReport) msg;
		} else if (msg instanceof StaticVoyageReport) {
			StaticVoyageReport pReport = (StaticVoyageReport) msg;
		} else if (msg instanceof StandardClassBReport) {
			StandardClassBReport pReport = (StandardClassBReport) msg;
		} else if (msg instanceof DataLinkManagementReport) {
			DataLinkManagementReport pReport = (DataLinkManagementReport) msg;
		} else if (msg instanceof AidsToNavigationReport) {
			AidsToNavigationReport pReport = (AidsToNavigationReport) msg;
		} else if (msg instanceof ExtendedClassBEquipmentPositionReport) {
			ExtendedClassBEquipmentPositionReport pReport = (ExtendedClassBEquipmentPositionReport) msg;
		} else if (msg instanceof BinaryBroadcastReport) {
			BinaryBroadcastReport pReport = (BinaryBroadcastReport) msg;
		}
	}

}
