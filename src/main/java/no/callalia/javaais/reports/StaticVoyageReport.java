/*
 * Decodes a 424-bit static and voyage payload by fixed bit ranges. It reads integer identifiers
 * and dimensions, three 6-bit text fields, a 20-bit ETA split into month, day, hour and minute,
 * and a draught scaled to tenths. decodeMessage needs the String constructor and must run before
 * the getters; the no-argument constructor leaves the payload unset.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

public class StaticVoyageReport extends Report {

	/**
	 * This field is separate from Report's private field, which stays null here.
	 */
	private String binary_nmea;

	private int user_ID;

	private int ais_Version_indicator;

	private int imo_Number;

	private String call_Sign;

	private String name;

	private int type_of_ship_and_cargo_type;

	private int A;

	private int B;

	private int C;

	private int D;

	private int type_of_electronic_positioning_fixing_device;

	private int ETA_month;

	private int ETA_day;

	private int ETA_hour;

	private int ETA_minute;

	private float max_present_static_draught;

	private String destinaion;

	private int dte;

	private int spare;

	public StaticVoyageReport() {

	}

	public StaticVoyageReport(String binary_nmea) {
		this.binary_nmea = binary_nmea;
	}

	public void decodeMessage() throws ParseException {
		// Any other length throws ParseException and leaves every field at its default value.
		if (binary_nmea.length() == 424) {
			message_id = Integer.valueOf(this.binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			// The user ID and the IMO number below are each 30 unsigned bits, which fit in an int.
			user_ID = Integer.valueOf(this.binary_nmea.substring(8, 38), 2)
					.intValue();
			ais_Version_indicator = Integer.valueOf(binary_nmea.substring(38,
					40), 2).intValue();
			imo_Number = Integer
					.valueOf(binary_nmea.substring(40, 70), 2).intValue();

			// 42 bits give 7 characters. Groups that are all zero come out as '@', and those
			// characters are kept in the string.
			call_Sign = binary6ToASCII6(binary_nmea.substring(70, 112));
			// 120 bits give 20 characters, with the same '@' padding.
			name = binary6ToASCII6(binary_nmea.substring(112, 232));

			type_of_ship_and_cargo_type = Integer.valueOf(
					binary_nmea.substring(232, 240), 2).intValue();
			// A and B are 9-bit values and C and D below are 6-bit values, all unsigned.
			A = Integer.valueOf(binary_nmea.substring(240, 249), 2).intValue();
			B = Integer.valueOf(binary_nmea.substring(249, 258), 2).intValue();
			C = Integer.valueOf(
					binary_nmea.substring(258, 264), 2).intValue();
			D = Integer
					.valueOf(binary_nmea.substring(264, 270), 2).intValue();
			type_of_electronic_positioning_fixing_device = Integer.valueOf(
					binary_nmea.substring(270, 274), 2).intValue();

			// The 20 ETA bits are sliced relative to their own start: 0-3 month, 4-8 day, 9-13
			// hour and 14-19 minute.
			String ETA_binary = binary_nmea.substring(274, 294);

			this.ETA_month = Integer.valueOf(ETA_binary.substring(0, 4), 2)
					.intValue();
			this.ETA_day = Integer.valueOf(ETA_binary.substring(4, 9), 2)
					.intValue();
			this.ETA_hour = Integer.valueOf(ETA_binary.substring(9, 14), 2)
					.intValue();
			this.ETA_minute = Integer.valueOf(ETA_binary.substring(14, 20), 2)
					.intValue();

			// Takes 8 unsigned bits and divides them by 10 as a float. For example, bits 00111111
			// read 63 and are stored as 6.3.
			max_present_static_draught = Integer.valueOf(
					binary_nmea.substring(294, 302), 2).floatValue() / 10;

			// Bits 302 to 421 give 20 characters, with the same '@' padding as the name.
			destinaion = binary6ToASCII6(binary_nmea.substring(302, 422));

			// The last two single bits; 423 is the final index of the 424-bit payload.
			dte = Integer.valueOf(binary_nmea.substring(422, 423), 2)
					.intValue();
			spare = Integer.valueOf(binary_nmea.substring(423, 424), 2)
					.intValue();
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (424 bit)");
		}
	}

	/**
	 * @return Returns the userID.
	 */
	public int getUserID() {
		return user_ID;
	}

	/**
	 * @return Returns the aisVersionIndicator.
	 */
	public int getAisVersionIndicator() {
		return ais_Version_indicator;
	}

	public int getImoNumber() {
		return imo_Number;
	}

	/**
	 * @return Returns the callSign.
	 */
	public String getCallSign() {
		return call_Sign;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the typeOfShipAndCargoType.
	 */
	public int getTypeOfShipAndCargoType() {
		return type_of_ship_and_cargo_type;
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

	/**
	 * @return Returns the typeOfElectronicPositioningFixingDevice.
	 */
	public int getTypeOfElectronicPositioningFixingDevice() {
		return type_of_electronic_positioning_fixing_device;
	}

	/**
	 * @return Returns the eTAMonth.
	 */
	public int getETAMonth() {
		return ETA_month;
	}

	/**
	 * @return Returns the eTADay.
	 */
	public int getETADay() {
		return ETA_day;
	}

	/**
	 * @return Returns the eTAHour.
	 */
	public int getETAHour() {
		return ETA_hour;
	}

	/**
	 * @return Returns the eTAMinute.
	 */
	public int getETAMinute() {
		return ETA_minute;
	}

	/**
	 * @return Returns the maxPresentStaticDraught.
	 */
	public float getMaxPresentStaticDraught() {
		return max_present_static_draught;
	}

	/**
	 * @return Returns the destinaion.
	 */
	public String getDestinaion() {
		return destinaion;
	}

	/**
	 * @return Returns the dte.
	 */
	public int getDte() {
		return dte;
	}

	/**
	 * @return Returns the spare.
	 */
	public int getSpare() {
		return spare;
	}
}
