/*
 * Decodes the header of a type 8 bit string. For DAC 1 with FI 11 or 31 it decodes the payload
 * with MetHyd11 or MetHyd31 and keeps it as asmObj.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;
import no.callalia.javaais.asm.MetHyd11;
import no.callalia.javaais.asm.MetHyd31;

/**
 * AIS Messasge Type 8
 * 
 * 
 **/
public class BinaryBroadcastReport extends Report {

	private String binary_nmea;

	private int user_ID;

	private int dac;

	private int fi;

	/**
	 * Null until decodeMessage matches a known DAC/FI pair, and stays null for any other pair.
	 */
	private Object asmObj;

	public BinaryBroadcastReport(String binary_nmea) {
		this.binary_nmea = binary_nmea;
	}

	public void decodeMessage() throws ParseException {
		// 56 bits cover the header up to the end of the FI; shorter strings raise ParseException.
		if (binary_nmea.length() >= 56) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();

			// Bits 38-40 are skipped; DAC takes 10 bits and FI 6.
			dac = Integer.valueOf(binary_nmea.substring(40, 50), 2).intValue();
			fi = Integer.valueOf(binary_nmea.substring(50, 56), 2).intValue();

			if (dac == 1 && fi == 11) {
				// The full string is passed on because the nested decoders use absolute offsets.
				// Their own length checks can still raise ParseException.
				MetHyd11 metHyd = new MetHyd11(binary_nmea);
				metHyd.decodeMessage();
				asmObj = metHyd;
			} else if (dac == 1 && fi == 31) {
				MetHyd31 metHyd = new MetHyd31(binary_nmea);
				metHyd.decodeMessage();
				asmObj = metHyd;
			}
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") is shorter than the message header (56 bit)");
		}
	}

	public int getUserID() {
		return user_ID;
	}

	public Object getAsmObj() {
		return asmObj;
	}
}
