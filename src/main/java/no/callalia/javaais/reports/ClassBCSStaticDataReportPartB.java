/*
 * Decodes part B of a type 24 bit string into ID, part number, ship and cargo type, vendor ID,
 * call sign and the four values A to D.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

/**
 * AIS Messasge Type 24 part B
 * 
 * 
 **/
public class ClassBCSStaticDataReportPartB extends Report {

	private String binary_nmea;

	private int user_ID;

	private int part_Number;

	private int type_of_ship_and_cargo_type;

	private String vendor_ID;

	private String call_Sign;

	private int A;

	private int B;

	private int C;

	private int D;

	public ClassBCSStaticDataReportPartB(String binary_nmea) {
		this.binary_nmea = binary_nmea;
	}

	public void decodeMessage() throws ParseException {
		// Anything other than exactly 168 bits raises ParseException. Bits from 162 on are not
		// read.
		if (binary_nmea.length() == 168) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();
			// Two bits give 0 to 3; the value read is not compared with anything.
			part_Number = Integer.valueOf(binary_nmea.substring(38, 40), 2)
					.intValue();
			type_of_ship_and_cargo_type = Integer.valueOf(binary_nmea.substring(40, 48), 2)
					.intValue();
			// 42 bits each give 7 characters for the vendor ID and the call sign.
			vendor_ID = binary6ToASCII6(binary_nmea.substring(48, 90));
			call_Sign = binary6ToASCII6(binary_nmea.substring(90, 132));
			// A and B take 9 bits each (0-511); C and D take 6 bits each (0-63).
			A = Integer.valueOf(binary_nmea.substring(132, 141), 2)
					.intValue();
			B = Integer.valueOf(binary_nmea.substring(141, 150), 2)
					.intValue();
			C = Integer.valueOf(binary_nmea.substring(150, 156), 2)
					.intValue();
			D = Integer.valueOf(binary_nmea.substring(156, 162), 2)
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
