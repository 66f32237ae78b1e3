package no.callalia.javaais.asm;

import no.callalia.javaais.ParseException;
import no.callalia.javaais.reports.Report;

/**
 * Meteorological and hydrographic data, DAC 1 / FI 31, carried in a type 8
 * message. Offsets are absolute in the type 8 message.
 * 
 **/
public class MetHyd31 extends Report {

	private String binary_nmea;

	private int user_ID;

	private int latitude;

	private int longitude;

	private int utc_Day;

	private int utc_Hour;

	private int utc_Minute;

	private int average_Wind_Speed;

	private int wind_Gust;

	private int wind_Direction;

	private int wind_Gust_Direction;

	public MetHyd31(String binary_nmea) {
		this.binary_nmea = binary_nmea;
	}

	public void decodeMessage() throws ParseException {
		if (binary_nmea.length() == 360) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();

			longitude = getSignedIntFromBitString(binary_nmea.substring(56, 81));
			latitude = getSignedIntFromBitString(binary_nmea.substring(81, 105));
			utc_Day = Integer.valueOf(binary_nmea.substring(106, 111), 2)
					.intValue();
			utc_Hour = Integer.valueOf(binary_nmea.substring(111, 116), 2)
					.intValue();
			utc_Minute = Integer.valueOf(binary_nmea.substring(116, 122), 2)
					.intValue();
			average_Wind_Speed = Integer.valueOf(binary_nmea.substring(122, 129), 2)
					.intValue();
			wind_Gust = Integer.valueOf(binary_nmea.substring(129, 136), 2)
					.intValue();
			wind_Direction = Integer.valueOf(binary_nmea.substring(136, 145), 2)
					.intValue();
			wind_Gust_Direction = Integer.valueOf(binary_nmea.substring(145, 154), 2)
					.intValue();
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (360 bit)");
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
