/*
 * Decodes a type 20 bit string, reading after the ID only the first slot block: offset, slot
 * count, timeout and increment.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

/**
 * AIS Messasge Type 20
 * 
 * 
 **/
public class DataLinkManagementReport extends Report {

	private String binary_nmea;

	private int user_ID;

	private int offset_Number_1;

	private int number_Of_Slots_1;

	private int timeout_1;

	private int increment_1;

	public DataLinkManagementReport(String binary_nmea) {
		this.binary_nmea = binary_nmea;
	}

	public void decodeMessage() throws ParseException {
		// Lengths of 72 to 160 bits are accepted, but only bits 0 to 70 are read, so any block
		// after the first is not decoded.
		if (binary_nmea.length() >= 72 && binary_nmea.length() <= 160) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();
			// Bits 38-40 are skipped. The block uses 12, 4, 3 and 11 bits; for example, timeout
			// bits "101" give 5.
			offset_Number_1 = Integer.valueOf(binary_nmea.substring(40, 52), 2)
					.intValue();
			number_Of_Slots_1 = Integer.valueOf(binary_nmea.substring(52, 56), 2)
					.intValue();
			timeout_1 = Integer.valueOf(binary_nmea.substring(56, 59), 2)
					.intValue();
			increment_1 = Integer.valueOf(binary_nmea.substring(59, 70), 2)
					.intValue();
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (72-160 bit)");
		}
	}
}
