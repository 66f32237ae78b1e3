/*
 * Decodes a type 4 bit string into the station ID and the UTC date and time it reports, each as a
 * raw unsigned number. The separate timeStamp is the caller's value and is not decoded.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.ParseException;

/**
 * AIS Messasge Type 4
 * 
 * 
 **/
public class BaseStationReport extends Report {

	private String binary_nmea;

	private int user_ID;

	private int utc_Year;

	private int utc_Month;

	private int utc_Day;

	private int utc_Hour;

	private int utc_Min;

	private int utc_Sec;

	/**
	 * Set by the constructor; decodeMessage never changes it.
	 */
	private long timeStamp;

	public BaseStationReport(String binary_nmea, long timeStamp) {
		this.binary_nmea = binary_nmea;
		this.timeStamp = timeStamp;
	}

	@Override
	public long getTimeStamp() {
		return timeStamp;
	}

	public void decodeMessage() throws ParseException {
		// Anything other than exactly 168 bits raises ParseException.
		if (binary_nmea.length() == 168) {
			message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
					.intValue();
			repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
					.intValue();

			user_ID = Integer.valueOf(binary_nmea.substring(8, 38), 2)
					.intValue();

			// Year takes 14 bits (0-16383), month 4, day 5, hour 5, and minute and second 6 each.
			// For example, month bits "0111" give 7.
			utc_Year = Integer.valueOf(binary_nmea.substring(38, 52), 2)
					.intValue();
			utc_Month = Integer.valueOf(binary_nmea.substring(52, 56), 2)
					.intValue();
			utc_Day = Integer.valueOf(binary_nmea.substring(56, 61), 2)
					.intValue();
			utc_Hour = Integer.valueOf(binary_nmea.substring(61, 66), 2)
					.intValue();
			utc_Min = Integer.valueOf(binary_nmea.substring(66, 72), 2)
					.intValue();
			// Bits from 78 on are not read.
			utc_Sec = Integer.valueOf(binary_nmea.substring(72, 78), 2)
					.intValue();
		} else {
			throw new ParseException("Length of message ("
					+ binary_nmea.length()
					+ ") does not match standard length (168 bit)");
		}
	}

	public int getUtcYear() {
		return utc_Year;
	}

	public int getUtcMonth() {
		return utc_Month;
	}

	public int getUtcDay() {
		return utc_Day;
	}

	public int getUtcHour() {
		return utc_Hour;
	}

	public int getUtcMin() {
		return utc_Min;
	}

	public int getUtcSec() {
		return utc_Sec;
	}
}
