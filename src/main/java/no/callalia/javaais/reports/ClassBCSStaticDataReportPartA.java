/*
 * Decodes part A of a type 24 bit string into ID, part number and vessel name.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

/**
 * AIS Messasge Type 24 part A
 * 
 * 
 **/
public class ClassBCSStaticDataReportPartA extends Report {

	private String binary_nmea;

	private int user_ID;

	private int part_Number;

	private String name;

	public ClassBCSStaticDataReportPartA(String binary_nmea) {
		this.binary_nmea = binary_nmea;
	}

	public void decodeMessage() throws ParseException {
		// Anything other than exactly 160 bits raises ParseException.
		if (binary_nmea.length() == 160) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();
			// Two bits give 0 to 3; the value is not checked against part A.
			part_Number = Integer.valueOf(binary_nmea.substring(38, 40), 2)
					.intValue();
			// 120 bits give a 20 character name, at six bits per character.
			name = binary6ToASCII6(binary_nmea.substring(40, 160));
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (160 bit)");
		}
	}

	public String getName() {
		return name;
	}
}
