/*
 * Feeds raw AIS NMEA sentences into a ReportFactory and checks the typed reports it passes to its
 * listener. The three cases are a mixed stream of real sentences, two weather binary broadcasts,
 * and broken input that must be dropped without stopping the stream. Every test goes through feed,
 * which adds each report to one list held by the test instance. JUnit makes a fresh instance for
 * each test method, so each test starts with an empty list.
 */
package no.callalia.javaais;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import no.callalia.javaais.asm.MetHyd11;
import no.callalia.javaais.asm.MetHyd31;
import no.callalia.javaais.reports.*;

class ReportFactoryTest {

	/**
	 * Shared by every feed call within one test, so a second call adds to what the first collected
	 * instead of starting over.
	 */
	private final List<Report> reports = new ArrayList<Report>();

	/**
	 * Builds a new factory on each call, so a half-assembled multipart message from an earlier
	 * call is not carried over; the list it returns is the shared field, not a fresh one.
	 */
	private List<Report> feed(String... sentences) {
		ReportFactory factory = new ReportFactory();
		factory.setReportListener(reports::add);
		for (String s : sentences) {
			factory.setNMEAData(s);
		}
		return reports;
	}

	@Test
	void realSentencesBecomeTypedReports() {
		// Ten sentences give nine reports because the two-part message (sequence id 1, parts 1 and
		// 2) becomes one report; the second sentence also checks that a tag block in front of the
		// sentence is accepted.
		feed("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C",
				"\\s:2573450,c:1179172659*00\\!AIVDM,1,1,,A,403OviQuMGCqWrRO9>E6fE700@GO,0*4D",
				"!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C",
				"!AIVDM,2,2,1,A,88888888880,2*25",
				"!AIVDO,1,1,,B,C5N3SRgPEnJGEBT>NhWAwwo862PaLELTBJ:V00000000S0D:R220,0*09",
				"!AIVDM,1,1,,A,D028rqP<QNfp000000000000000,2*0C",
				"!AIVDM,1,1,,B,ENk`sR9`92ah97PR9h0W1T@1@@@=MTpS<7GFP00003vP000,2*4B",
				"!AIVDM,1,1,,A,H42O55i18tMET00000000000000,2*6D",
				"!AIVDM,1,1,,A,H42O55lti4hhhilD3nink000?050,0*40",
				"!AIVDM,1,1,,C,KkuSbD9@NlD3S02l,0*15");
		assertEquals(9, reports.size());

		PositionReport pos = (PositionReport) reports.get(0);
		assertEquals(477553000, pos.getUserID());
		// Positions come in 1/10000 minute, so dividing by 600000 gives degrees: 47.582833 degrees
		// is about 28549700 raw.
		assertEquals(47.582833, pos.getLatitude() / 600000.0, 1e-6);
		assertEquals(-122.345833, pos.getLongitude() / 600000.0, 1e-6);
		assertEquals(0, pos.getSpeedOverGround());
		// Course is in tenths of a degree, so 510 means 51.0 degrees.
		assertEquals(510, pos.getCourseOverGround());
		assertEquals(181, pos.getTrueHeading());
		// This sentence uses the !AIVDM talker, so it is not flagged as own-ship; the !AIVDO
		// sentence further on is checked to be flagged.
		assertFalse(pos.isReportAIVDO());

		BaseStationReport base = (BaseStationReport) reports.get(1);
		assertArrayEquals(new int[] { 2007, 5, 14, 19, 57, 39 }, new int[] { base.getUtcYear(), base.getUtcMonth(),
				base.getUtcDay(), base.getUtcHour(), base.getUtcMin(), base.getUtcSec() });

		StaticVoyageReport voyage = (StaticVoyageReport) reports.get(2);
		assertEquals(351759000, voyage.getUserID());
		assertEquals(9134270, voyage.getImoNumber());
		assertEquals("EVER DIADEM", voyage.getName().trim());
		// The combined report keeps both raw sentences it was built from.
		assertEquals(2, voyage.getMessageRawData().getAIVDSentences().length);

		ExtendedClassBEquipmentPositionReport ext = (ExtendedClassBEquipmentPositionReport) reports.get(3);
		assertTrue(ext.isReportAIVDO());
		assertEquals(367059850, ext.getUserID());
		// AIS six-bit text pads names with '@', so the padding is stripped before comparing.
		assertEquals("CAPT.J.RIMES", ext.getName().replace("@", "").trim());
		assertArrayEquals(new int[] { 5, 21, 4, 4 }, new int[] { ext.getA(), ext.getB(), ext.getC(), ext.getD() });

		assertTrue(reports.get(4) instanceof DataLinkManagementReport);

		AidsToNavigationReport aton = (AidsToNavigationReport) reports.get(5);
		assertEquals(993672072, aton.getUserID());
		assertEquals("PRES ROADS ANCH B", aton.getNameOfAidsToNavigation().replace("@", "").trim());

		// The two consecutive sentences give separate part A and part B reports, in the order they
		// were fed.
		assertEquals("PROGUY", ((ClassBCSStaticDataReportPartA) reports.get(6)).getName().replace("@", "").trim());
		ClassBCSStaticDataReportPartB partB = (ClassBCSStaticDataReportPartB) reports.get(7);
		assertEquals(271041815, partB.getUserID());
		assertArrayEquals(new int[] { 0, 15, 0, 5 }, new int[] { partB.getA(), partB.getB(), partB.getC(), partB.getD() });

		assertTrue(reports.get(8) instanceof LongRangeAISBroadcastReport);
	}

	/** Type 8 MetHyd messages built for the test: DAC 1 / FI 31 and DAC 1 / FI 11. */
	@Test
	void metHydWeatherFromBinaryBroadcast() {
		feed("!AIVDM,1,1,,A,8>jV20@0Gh:4R1fDS5s7QQ9rg`0000000000000000000000000000000000,0*60",
				"!AIVDM,1,1,,A,8>jV20@0Bv5DL=vLw0kRQi8:2P000000000000000000000000000000000,2*74");
		// Each single-sentence type 8 broadcast gives one report; the decoded message is reached
		// through getAsmObj and cast to the class for its DAC/FI pair.
		assertEquals(2, reports.size());

		MetHyd31 m31 = (MetHyd31) ((BinaryBroadcastReport) reports.get(0)).getAsmObj();
		assertEquals(992576001, m31.getUser_ID());
		// These weather positions are in 1/1000 minute, hence the divisor 60000 rather than
		// 600000: 60.25 degrees is 3615000 raw.
		assertEquals(60.25, m31.getLatitude() / 60000.0, 1e-9);
		assertEquals(5.5, m31.getLongitude() / 60000.0, 1e-9);
		assertArrayEquals(new int[] { 15, 12, 30, 12, 18, 245, 250 }, new int[] { m31.getUtcDay(), m31.getUtcHour(),
				m31.getUtcMinute(), m31.getAverageWindSpeed(), m31.getWindGust(), m31.getWindDirection(),
				m31.getWindGustDirection() });
		// toString writes one "label; value" line per field, which this substring check relies on.
		assertTrue(m31.toString().contains("average wind speed; 12\n"));

		MetHyd11 m11 = (MetHyd11) ((BinaryBroadcastReport) reports.get(1)).getAsmObj();
		// The negative values show that southern latitudes and western longitudes keep their sign.
		assertEquals(-33.5, m11.getLatitude() / 60000.0, 1e-9);
		assertEquals(-70.75, m11.getLongitude() / 60000.0, 1e-9);
		assertArrayEquals(new int[] { 3, 7, 5, 7, 9, 10, 20 }, new int[] { m11.getUtcDay(), m11.getUtcHour(),
				m11.getUtcMinute(), m11.getAverageWindSpeed(), m11.getWindGust(), m11.getWindDirection(),
				m11.getWindGustDirection() });
	}

	/**
	 * The three feed calls add to the same list, so each isEmpty check covers everything so far,
	 * and the final count of one covers all three calls.
	 */
	@Test
	void brokenMessagesAreDroppedAndTheStreamGoesOn() {
		// bad checksum
		assertTrue(feed("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5D").isEmpty());
		// type 1 of 162 bits
		assertTrue(feed("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TK,0*14").isEmpty());
		// two parts with different sequential message ids, then the right pair
		feed("!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C",
				"!AIVDM,2,2,2,A,88888888880,2*26",
				"!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C",
				"!AIVDM,2,2,1,A,88888888880,2*25");
		// The first part with sequence id 1 is followed by a second part with id 2 and is not
		// joined to it; only the later matching pair gives the single report.
		assertEquals(1, reports.size());
		assertEquals(351759000, ((StaticVoyageReport) reports.get(0)).getUserID());
	}
}
