/*
 * Parses the binary payload of an AIS position report, given as a string of '0' and '1'
 * characters, into integer fields read from fixed bit offsets. The constructor only stores the
 * string and the receive time, so decodeMessage must run before the getters, which otherwise
 * return 0. The message id and repeat indicator are written into fields inherited from Report.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

/**
 * AIS Messasge Type 1, 2 and 3
 * 
 * 
 **/
public class PositionReport extends Report {

	private String binary_nmea;

	private int user_ID;

	private int navigational_Status;

	private int rate_Of_Turn;

	private int speed_Over_Ground;

	private int position_Accuracy;

	private int longitude;

	private int latitude;

	private int course_Over_Ground;

	private int true_Heading;

	private int time_Stamp;

	private long timeStamp;

	public PositionReport(String binary_nmea, long timeStamp) {
		this.binary_nmea = binary_nmea;
		this.timeStamp = timeStamp;
	}

	@Override
	public long getTimeStamp() {
		return timeStamp;
	}

	public void decodeMessage() throws ParseException {
		// Only a 168-character string is decoded. Any other length, including an empty string,
		// throws ParseException and leaves every field as it was. A character other than '0' or
		// '1' makes Integer.valueOf throw NumberFormatException.
		if (binary_nmea.length() == 168) {
			// Each field is an unsigned base-2 read of a half-open bit range, so bits 0 to 5
			// reading "000011" give message id 3.
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();

			navigational_Status = Integer.valueOf(
					binary_nmea.substring(38, 42), 2).intValue();

			// Rate of turn, longitude and latitude go through Report's signed helper rather than
			// Integer.valueOf.
			rate_Of_Turn = getSignedIntFromBitString(binary_nmea.substring(42,
					50));

			speed_Over_Ground = Integer.valueOf(binary_nmea.substring(50, 60),
					2).intValue();

			position_Accuracy = Integer.valueOf(binary_nmea.substring(60, 61),
					2).intValue();

			longitude = getSignedIntFromBitString(binary_nmea
					.substring(61, 89));

			latitude = getSignedIntFromBitString(binary_nmea.substring(89, 116));

			course_Over_Ground = Integer.valueOf(binary_nmea.substring(116,
					128), 2).intValue();

			true_Heading = Integer.valueOf(binary_nmea.substring(128, 137), 2)
					.intValue();

			// Bits 143 to 167 are never read.
			time_Stamp = Integer.valueOf(binary_nmea.substring(137, 143), 2)
					.intValue();
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (168 bit)");
		}
	}

	public int getUserID() {
		return user_ID;
	}

	public int getRateOfTurn() {
		return rate_Of_Turn;
	}

	public int getSpeedOverGround() {
		return speed_Over_Ground;
	}

	public int getLongitude() {
		return longitude;
	}

	public int getLatitude() {
		return latitude;
	}

	public int getCourseOverGround() {
		return course_Over_Ground;
	}

	public int getTrueHeading() {
		return true_Heading;
	}
}
