/*
 * Decodes a 168-bit Class B position payload into unsigned integer fields by fixed bit ranges,
 * with longitude and latitude read as two's-complement values. decodeMessage must run before the
 * getters, which otherwise return 0. A payload of any other length raises ParseException before
 * any field is set.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

/**
 * AIS Messasge Type 18
 * 
 * 
 **/
public class StandardClassBReport extends Report {

	private String binary_nmea;

	private int repeat_Indicator;

	private int user_ID;

	private int reserver_for_regional_or_local_applications;

	private int speed_Over_Ground;

	private int position_Accuracy;

	private int longitude;

	private int latitude;

	private int course_Over_Ground;

	private int true_Heading;

	private int time_Stamp;

	private int reserved_For_Regional_Applications;

	private int spare;

	private int raim_Flag;

	private int communication_state_selector_flag;

	private int communication_State;

	/**
	 * Set from the constructor and returned by the overriding getTimeStamp, so calling
	 * setTimeStamp on Report does not change what this class reports.
	 */
	private long timeStamp;

	public StandardClassBReport(String binary_nmea, long timeStamp) {
		this.binary_nmea = binary_nmea;
		this.timeStamp = timeStamp;
	}

	@Override
	public long getTimeStamp() {
		return timeStamp;
	}

	public void decodeMessage() throws ParseException {
		// The length check guards every substring below; the last field ends exactly at bit 168.
		if (binary_nmea.length() == 168) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			// A 30-bit unsigned ID is at most 2^30-1, so it fits in an int.
			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();

			reserver_for_regional_or_local_applications = Integer.valueOf(
					binary_nmea.substring(38, 46), 2).intValue();

			speed_Over_Ground = Integer.valueOf(binary_nmea.substring(46, 56),
					2).intValue();

			position_Accuracy = Integer.valueOf(binary_nmea.substring(56, 57),
					2).intValue();

			// Covers 28 bits, 57 to 84; a leading 1 gives a negative value.
			longitude = getSignedIntFromBitString(binary_nmea
					.substring(57, 85));

			// Covers 27 bits, 85 to 111, decoded the same way.
			latitude = getSignedIntFromBitString(binary_nmea.substring(85, 112));

			course_Over_Ground = Integer.valueOf(binary_nmea.substring(112,
					124), 2).intValue();

			true_Heading = Integer.valueOf(binary_nmea.substring(124, 133), 2)
					.intValue();

			// This 6-bit field is separate from the long timeStamp. It is parsed with Long.valueOf
			// and then narrowed, which gives the same value as Integer for 6 bits.
			time_Stamp = Long.valueOf(binary_nmea.substring(133, 139), 2)
					.intValue();

			reserved_For_Regional_Applications = Integer.valueOf(
					binary_nmea.substring(139, 143), 2).intValue();

			spare = Integer.valueOf(binary_nmea.substring(143, 147), 2)
					.intValue();

			raim_Flag = Integer.valueOf(binary_nmea.substring(147, 148), 2)
					.intValue();

			communication_state_selector_flag = Integer.valueOf(
					binary_nmea.substring(148, 149), 2).intValue();

			// Takes the final 19 bits, 149 to 167.
			communication_State = Integer.valueOf(binary_nmea.substring(149,
					168), 2).intValue();
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (168 bit)");
		}
	}

	public int getUserID() {
		return user_ID;
	}

	public int getReserverForRegionalOrLocalApplications() {
		return reserver_for_regional_or_local_applications;
	}

	public int getSpeedOverGround() {
		return speed_Over_Ground;
	}

	public int getPositionAccuracy() {
		return position_Accuracy;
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

	public int getReservedForRegionalApplications() {
		return reserved_For_Regional_Applications;
	}

	public int getSpare() {
		return spare;
	}

	public int getRaimFlag() {
		return raim_Flag;
	}

	public int getCommunicationStateSelectorFlag() {
		return communication_state_selector_flag;
	}

	public int getCommunicationState() {
		return communication_State;
	}
}
