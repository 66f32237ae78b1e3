/*
 * Decodes a type 21 bit string into ID, aid type, name, accuracy and a signed position. The
 * receive time comes from the caller and is returned by getTimeStamp; it is not taken from the
 * bits.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

/**
 * AIS Messasge Type 21
 * 
 * 
 **/
public class AidsToNavigationReport extends Report {

	private String binary_nmea;

	private int user_ID;

	private int type_of_aids_to_navigation;

	private String name_of_aids_to_navigation;

	private int position_Accuracy;

	private int longitude;

	private int latitude;

	private long timeStamp;

	public AidsToNavigationReport(String binary_nmea, long timeStamp) {
		this.binary_nmea = binary_nmea;
		this.timeStamp = timeStamp;
	}

	@Override
	public long getTimeStamp() {
		return timeStamp;
	}

	public void decodeMessage() throws ParseException {
		// Any length from 272 to 360 bits is accepted, but only the first 219 bits are read.
		if (binary_nmea.length() >= 272 && binary_nmea.length() <= 360) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();
			type_of_aids_to_navigation = Integer.valueOf(binary_nmea.substring(38, 43), 2)
					.intValue();
			// 120 bits give a 20 character name, at six bits per character.
			name_of_aids_to_navigation = binary6ToASCII6(binary_nmea.substring(43, 163));
			position_Accuracy = Integer.valueOf(binary_nmea.substring(163, 164), 2)
					.intValue();
			// Longitude has 28 bits and latitude 27; both are signed and left unscaled.
			longitude = getSignedIntFromBitString(binary_nmea.substring(164, 192));
			latitude = getSignedIntFromBitString(binary_nmea.substring(192, 219));
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (272-360 bit)");
		}
	}

	public int getUserID() {
		return user_ID;
	}

	public String getNameOfAidsToNavigation() {
		return name_of_aids_to_navigation;
	}
}
