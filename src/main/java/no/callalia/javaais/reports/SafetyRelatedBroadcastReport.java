/*
 * Decodes a safety broadcast payload. After the shared id and repeat bits it reads a 30-bit user
 * ID and 2 spare bits, then treats everything from bit 40 onward as 6-bit text.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

public class SafetyRelatedBroadcastReport extends Report {

	/**
	 * This field is separate from Report's private copy, which this constructor leaves null, so
	 * decodeMessage below decodes the id and repeat indicator itself.
	 */
	private String binary_nmea;

	private int user_ID;

	private int spare;

	private String safetyMessage;

	public SafetyRelatedBroadcastReport(String binary_nmea) {
		this.binary_nmea = binary_nmea;
	}

	public void decodeMessage() throws ParseException {
		message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
				.intValue();
		repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
				.intValue();
		user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2).intValue();
		spare = Integer.valueOf(binary_nmea.substring(38, 40), 2).intValue();
		safetyMessage = binary6ToASCII6(binary_nmea.substring(40));
	}

	public int getUserID() {
		return user_ID;
	}

	public int getSpare() {
		return spare;
	}

	public String getSafetyMessage() {
		return safetyMessage;
	}
}
