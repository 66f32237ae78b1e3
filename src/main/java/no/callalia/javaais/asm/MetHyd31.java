/*
 * Decodes the FI 31 layout into the fields and accessors inherited from MetHyd11, overriding only
 * decodeMessage.
 */
package no.callalia.javaais.asm;

import no.callalia.javaais.ParseException;

/**
 * Meteorological and hydrographic data, DAC 1 / FI 31, carried in a type 8
 * message: the values of {@link MetHyd11} in another layout. Offsets are
 * absolute in the type 8 message.
 * 
 **/
public class MetHyd31 extends MetHyd11 {

	public MetHyd31(String binary_nmea) {
		super(binary_nmea);
	}

	public void decodeMessage() throws ParseException {
		// Anything other than exactly 360 bits raises ParseException.
		if (binary_nmea.length() == 360) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();

			// Longitude comes first here with 25 bits, then latitude with 24 bits, the reverse of
			// MetHyd11's order.
			longitude = getSignedIntFromBitString(binary_nmea.substring(56, 81));
			latitude = getSignedIntFromBitString(binary_nmea.substring(81, 105));
			// Bit 105 is skipped, so each following field sits one bit later than in MetHyd11; for
			// example, day is at 106-111 instead of 105-110.
			utc_Day = Integer.valueOf(binary_nmea.substring(106, 111), 2)
					.intValue();
			utc_Hour = Integer.valueOf(binary_nmea.substring(111, 116), 2)
					.intValue();
			utc_Minute = Integer.valueOf(binary_nmea.substring(116, 122), 2)
					.intValue();
			average_Wind_Speed = Integer.valueOf(binary_nmea.substring(122, 129), 2)
					.intValue();
			wind_Gust = Integer.valueOf(binary_nmea.substring(129, 136), 2)
					.intValue();
			wind_Direction = Integer.valueOf(binary_nmea.substring(136, 145), 2)
					.intValue();
			// Bits from 154 on are not read.
			wind_Gust_Direction = Integer.valueOf(binary_nmea.substring(145, 154), 2)
					.intValue();
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (360 bit)");
		}
	}
}
