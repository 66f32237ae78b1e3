/*
 * Round-trips vessels through the Utils sentence encoders and back through the ReportFactory
 * decoder. The encoded position and static voyage sentences must decode to the values set, carry a
 * two-digit checksum, and give an upper-case, padded name.
 */
package no.callalia.javaais;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import no.callalia.javaais.reports.PositionReport;
import no.callalia.javaais.reports.Report;
import no.callalia.javaais.reports.StaticVoyageReport;

class UtilsTest {

	@Test
	void encodedVesselDecodesBack() {
		Vessel v = new Vessel();
		v.setMmsi(214097000);
		v.setImo(8151180);
		v.setName("VESSEL");
		v.setType(13);
		v.setLatitude(58.92267);
		v.setLongitude(-4.455833);
		v.setSog(12.5);
		v.setCog(286.0);
		v.setHeading(288.0);
		v.setTimestamp(1464788807000L);

		List<Report> reports = new ArrayList<Report>();
		ReportFactory factory = new ReportFactory();
		factory.setReportListener(reports::add);
		factory.setNMEAData(Utils.encodePositionReportMessage(v));
		// The static voyage encoding comes back as several sentences in one string separated by
		// whitespace, so each is fed on its own; together they give one report.
		for (String s : Utils.encodeStaticVoyageReportMessage(v).split("\\s+")) {
			factory.setNMEAData(s);
		}
		// One position report and one static voyage report, in the order they were fed.
		assertEquals(2, reports.size());

		PositionReport pos = (PositionReport) reports.get(0);
		assertEquals(214097000, pos.getUserID());
		// The 1e-5 degree tolerance allows for rounding to 1/10000 minute, which is about 1.7e-6
		// degrees.
		assertEquals(58.92267, pos.getLatitude() / 600000.0, 1e-5);
		assertEquals(-4.455833, pos.getLongitude() / 600000.0, 1e-5);
		// Speed is encoded in tenths of a knot and course in tenths of a degree, so 12.5 becomes
		// 125 and 286.0 becomes 2860, while heading stays in whole degrees (288).
		assertEquals(125, pos.getSpeedOverGround());
		assertEquals(2860, pos.getCourseOverGround());
		assertEquals(288, pos.getTrueHeading());

		StaticVoyageReport voyage = (StaticVoyageReport) reports.get(1);
		assertEquals(214097000, voyage.getUserID());
		assertEquals(8151180, voyage.getImoNumber());
		assertEquals("VESSEL", voyage.getName().replace("@", "").trim());
		assertEquals(13, voyage.getTypeOfShipAndCargoType());
	}

	/** This vessel's position sentence sums to 0x01 and its first type 5 sentence to 0x03. */
	@Test
	void checksumBelowSixteenKeepsTwoHexDigits() {
		Vessel v = new Vessel();
		v.setMmsi(257000096);
		v.setName("VESSEL");
		v.setLatitude(61.2);
		v.setLongitude(6.59);
		String pos = Utils.encodePositionReportMessage(v);
		String first = Utils.encodeStaticVoyageReportMessage(v).split("\\s+")[0];
		// A checksum below 16 must still be written as two hex digits, as 01 and not 1.
		assertEquals("*01", pos.substring(pos.indexOf('*')));
		assertEquals("*03", first.substring(first.indexOf('*')));
	}

	@Test
	void nameIsUpperCaseAndPaddedAfterTheText() {
		Vessel v = new Vessel();
		v.setMmsi(257123450);
		v.setName("Fjordbris");
		List<Report> reports = new ArrayList<Report>();
		ReportFactory factory = new ReportFactory();
		factory.setReportListener(reports::add);
		for (String s : Utils.encodeStaticVoyageReportMessage(v).split("\\s+")) {
			factory.setNMEAData(s);
		}
		// The encoder upper-cases the name and pads the 20-character field with '@' after the
		// text: 9 letters followed by 11 '@'.
		assertEquals("FJORDBRIS@@@@@@@@@@@", ((StaticVoyageReport) reports.get(0)).getName());
	}
}
