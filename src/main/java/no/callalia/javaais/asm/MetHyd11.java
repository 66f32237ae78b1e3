/*
 * Decodes a type 8 bit string, one '0' or '1' character per bit, into raw meteorological fields.
 * decodeMessage checks the length, then reads fixed bit ranges as unsigned numbers with
 * Integer.valueOf in radix 2. Position fields are read instead through the inherited
 * getSignedIntFromBitString. Values stay unscaled, as received. The fields are protected so
 * MetHyd31 can fill them from its own layout and reuse the getters and toString.
 */
package no.callalia.javaais.asm;

import no.callalia.javaais.ParseException;
import no.callalia.javaais.reports.Report;

/**
 * Meteorological and hydrographic data, DAC 1 / FI 11, carried in a type 8
 * message. Offsets are absolute in the type 8 message.
 * 
 **/
public class MetHyd11 extends Report {

	/**
	 * Holds the whole type 8 message, header included, because the offsets below count from its
	 * first bit.
	 */
	protected String binary_nmea;

	protected int user_ID;

	protected int latitude;

	protected int longitude;

	protected int utc_Day;

	protected int utc_Hour;

	protected int utc_Minute;

	protected int average_Wind_Speed;

	protected int wind_Gust;

	protected int wind_Direction;

	protected int wind_Gust_Direction;

	public MetHyd11(String binary_nmea) {
		this.binary_nmea = binary_nmea;
	}

	public void decodeMessage() throws ParseException {
		// Anything other than exactly 352 bits raises ParseException. A character other than 0 or
		// 1 would instead make Integer.valueOf throw NumberFormatException.
		if (binary_nmea.length() == 352) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();

			// Bits 38 to 56 are skipped here; BinaryBroadcastReport reads the DAC and FI from
			// them.
			latitude = getSignedIntFromBitString(binary_nmea.substring(56, 80));
			longitude = getSignedIntFromBitString(binary_nmea.substring(80, 105));
			utc_Day = Integer.valueOf(binary_nmea.substring(105, 110), 2)
					.intValue();
			// For example, bits 110-115 holding "01110" give hour 14.
			utc_Hour = Integer.valueOf(binary_nmea.substring(110, 115), 2)
					.intValue();
			utc_Minute = Integer.valueOf(binary_nmea.substring(115, 121), 2)
					.intValue();
			average_Wind_Speed = Integer.valueOf(binary_nmea.substring(121, 128), 2)
					.intValue();
			wind_Gust = Integer.valueOf(binary_nmea.substring(128, 135), 2)
					.intValue();
			wind_Direction = Integer.valueOf(binary_nmea.substring(135, 144), 2)
					.intValue();
			// Bits from 153 on are not read.
			wind_Gust_Direction = Integer.valueOf(binary_nmea.substring(144, 153), 2)
					.intValue();
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (352 bit)");
		}
	}

	public int getUser_ID() {
		return user_ID;
	}

	public int getLatitude() {
		return latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public int getUtcDay() {
		return utc_Day;
	}

	public int getUtcHour() {
		return utc_Hour;
	}

	public int getUtcMinute() {
		return utc_Minute;
	}

	public int getAverageWindSpeed() {
		return average_Wind_Speed;
	}

	public int getWindGust() {
		return wind_Gust;
	}

	public int getWindDirection() {
		return wind_Direction;
	}

	public int getWindGustDirection() {
		return wind_Gust_Direction;
	}

	@Override
	public String toString() {
		// The user ID is printed under the label "mmsi".
		return "mmsi; " + user_ID + "\n"
				+ "latitude; " + latitude + "\n"
				+ "longitude; " + longitude + "\n"
				+ "utc day; " + utc_Day + "\n"
				+ "utc hour; " + utc_Hour + "\n"
				+ "utc minute; " + utc_Minute + "\n"
				+ "average wind speed; " + average_Wind_Speed + "\n"
				+ "wind gust; " + wind_Gust + "\n"
				+ "wind direction; " + wind_Direction + "\n"
				+ "wind gust direction; " + wind_Gust_Direction + "\n";
	}
}
