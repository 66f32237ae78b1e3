/*
 * Decodes a type 27 bit string into ID, accuracy and RAIM flags, navigational status, a short
 * signed position, speed, course and GNSS status. getTimeStamp returns the caller's time, not a
 * decoded one.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

/**
 * AIS Messasge Type 27
 * 
 * 
 **/
public class LongRangeAISBroadcastReport extends Report {

	private String binary_nmea;

	private int user_ID;

	private int position_Accuracy;

	private int raim_Flag;

	private int navigational_Status;

	private int longitude;

	private int latitude;

	private int speed_Over_Ground;

	private int course_Over_Ground;

	private int gnss_Position_Status;

	private long timeStamp;

	/**
	 * The receive time is kept as given; decodeMessage never changes it.
	 */
	public LongRangeAISBroadcastReport(String binary_nmea, long timeStamp) {
		this.binary_nmea = binary_nmea;
		this.timeStamp = timeStamp;
	}

	@Override
	public long getTimeStamp() {
		return timeStamp;
	}

	public void decodeMessage() throws ParseException {
		// Anything other than exactly 96 bits raises ParseException.
		if (binary_nmea.length() == 96) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();
			position_Accuracy = Integer.valueOf(binary_nmea.substring(38, 39), 2)
					.intValue();
			raim_Flag = Integer.valueOf(binary_nmea.substring(39, 40), 2)
					.intValue();
			navigational_Status = Integer.valueOf(binary_nmea.substring(40, 44), 2)
					.intValue();
			// Only 18 bits of longitude and 17 of latitude, compared with 28 and 27 in type 19.
			longitude = getSignedIntFromBitString(binary_nmea.substring(44, 62));
			latitude = getSignedIntFromBitString(binary_nmea.substring(62, 79));
			// Speed has 6 bits (0-63) and course has 9 bits (0-511).
			speed_Over_Ground = Integer.valueOf(binary_nmea.substring(79, 85), 2)
					.intValue();
			course_Over_Ground = Integer.valueOf(binary_nmea.substring(85, 94), 2)
					.intValue();
			// One bit; bit 95, the last one, is not read.
			gnss_Position_Status = Integer.valueOf(binary_nmea.substring(94, 95), 2)
					.intValue();
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (96 bit)");
		}
	}
}
