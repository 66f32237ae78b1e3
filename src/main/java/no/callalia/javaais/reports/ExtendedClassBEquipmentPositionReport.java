/*
 * Decodes a type 19 bit string into motion, position and static fields: ID, speed, accuracy,
 * signed position, course, heading, the in-message time stamp, name, ship type and A to D. The
 * long timeStamp given to the constructor is separate from the decoded time_Stamp and is what
 * getTimeStamp returns.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

/**
 * AIS Messasge Type 19
 * 
 * 
 **/
public class ExtendedClassBEquipmentPositionReport extends Report {

	private String binary_nmea;

	private int user_ID;

	private int speed_Over_Ground;

	private int position_Accuracy;

	private int longitude;

	private int latitude;

	private int course_Over_Ground;

	private int true_Heading;

	/**
	 * Six-bit value decoded from the message, 0 to 63; it is unrelated to the long timeStamp
	 * below.
	 */
	private int time_Stamp;

	private String name;

	private int type_of_ship_and_cargo_type;

	private int A;

	private int B;

	private int C;

	private int D;

	private long timeStamp;

	public ExtendedClassBEquipmentPositionReport(String binary_nmea, long timeStamp) {
		this.binary_nmea = binary_nmea;
		this.timeStamp = timeStamp;
	}

	@Override
	public long getTimeStamp() {
		return timeStamp;
	}

	public void decodeMessage() throws ParseException {
		// Anything other than exactly 312 bits raises ParseException.
		if (binary_nmea.length() == 312) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();
			// Bits 38-46 are skipped; speed takes 10 bits, 0 to 1023, unscaled.
			speed_Over_Ground = Integer.valueOf(binary_nmea.substring(46, 56), 2)
					.intValue();
			position_Accuracy = Integer.valueOf(binary_nmea.substring(56, 57), 2)
					.intValue();
			// Longitude has 28 bits and latitude 27; both are signed.
			longitude = getSignedIntFromBitString(binary_nmea.substring(57, 85));
			latitude = getSignedIntFromBitString(binary_nmea.substring(85, 112));
			course_Over_Ground = Integer.valueOf(binary_nmea.substring(112, 124), 2)
					.intValue();
			true_Heading = Integer.valueOf(binary_nmea.substring(124, 133), 2)
					.intValue();
			time_Stamp = Integer.valueOf(binary_nmea.substring(133, 139), 2)
					.intValue();
			// Bits 139-143 are skipped; 120 bits give a 20 character name.
			name = binary6ToASCII6(binary_nmea.substring(143, 263));
			type_of_ship_and_cargo_type = Integer.valueOf(binary_nmea.substring(263, 271), 2)
					.intValue();
			A = Integer.valueOf(binary_nmea.substring(271, 280), 2)
					.intValue();
			B = Integer.valueOf(binary_nmea.substring(280, 289), 2)
					.intValue();
			C = Integer.valueOf(binary_nmea.substring(289, 295), 2)
					.intValue();
			// Bits from 301 on are not read.
			D = Integer.valueOf(binary_nmea.substring(295, 301), 2)
					.intValue();
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (312 bit)");
		}
	}

	public int getUserID() {
		return user_ID;
	}

	public String getName() {
		return name;
	}

	public int getA() {
		return A;
	}

	public int getB() {
		return B;
	}

	public int getC() {
		return C;
	}

	public int getD() {
		return D;
	}
}
