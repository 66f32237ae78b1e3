/*
 * Runs a decode by hand. The constructor registers this object with a ReportFactory and feeds it
 * two VDM sentences, and reportReceived prints selected static and voyage fields when such a
 * report is delivered.
 */
package no.callalia.javaais.test;

import no.callalia.javaais.ReportFactory;
import no.callalia.javaais.ReportListener;
import no.callalia.javaais.reports.PositionReport;
import no.callalia.javaais.reports.Report;
import no.callalia.javaais.reports.StaticVoyageReport;

public class DecodeTest implements ReportListener {

	public DecodeTest() {

		ReportFactory factory = new ReportFactory();
		factory.setReportListener(this);

		// The header fields mark these as sentences 1 and 2 of a two-part message, and they are
		// fed in that order.
		factory
				.setNMEAData("!BSVDM,2,1,5,A,53mN;;000000hMHv220u=AHE8r2222222222220j0H<244c00;3Sp2jk`888,0*46");
		factory.setNMEAData("!BSVDM,2,2,8,A,`54PBCRCQh0,2*2D");

	}

	public void reportReceived(Report msg) {
		if (msg instanceof PositionReport) {
			PositionReport pReport = (PositionReport) msg;

		} else if (msg instanceof StaticVoyageReport) {
			StaticVoyageReport pReport = (StaticVoyageReport) msg;
			System.out.println(pReport.getName());
			System.out.println(pReport.getA());
			System.out.println(pReport.getB());
			System.out.println(pReport.getC());
			System.out.println(pReport.getD());
			System.out.println(pReport.getDestinaion());
		}
	}

	public static void main(String[] args) {
		new DecodeTest();
	}

}
