/*
 * Builds a Vessel with fixed values and prints the NMEA sentences that Utils encodes from it, one
 * for a position report and one for a static and voyage report.
 */
package no.callalia.javaais.test;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import no.callalia.javaais.Utils;
import no.callalia.javaais.Vessel;

public class EncodeTest {

	public static void main(String[] args) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'");
			// The pattern quotes 'Z' as a literal, so setting UTC here is what makes the parsed
			// time a UTC instant; getTime then gives epoch milliseconds.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			Vessel v = new Vessel();
			v.setCog(286.0);
			v.setHeading(288.0);
			v.setImo(8151180);
			v.setLatitude(58.92267);
			v.setLongitude(-4.455833);
			v.setMmsi(214097000);
			v.setName("VESSEL");
			v.setSog(12.5);
			v.setTimestamp(sdf.parse("2016-06-01T13:46:47Z").getTime());
			v.setType(13);
			
			String nmea = Utils.encodePositionReportMessage(v);
			String snmea = Utils.encodeStaticVoyageReportMessage(v);

			System.out.println(nmea);
			System.out.println(snmea);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
