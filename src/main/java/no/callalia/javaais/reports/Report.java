/*
 * Carries the state every decoded AIS report shares and the bit helpers that subclasses decode
 * with. Payloads are strings of '0' and '1' characters. decodeMessage here reads only the 6-bit
 * message id and the 2-bit repeat indicator, and subclasses replace it, using
 * getSignedIntFromBitString for signed fields and binary6ToASCII6 for text.
 */
package no.callalia.javaais.reports;

import no.callalia.javaais.MessageRawData;
import no.callalia.javaais.ParseException;

/**
 * The basic Report superclass. All reports extend this.
 * 
 **/
public class Report {

	protected int message_id;

	protected int repeat_indicator;

	private String binary_nmea;

	private boolean isReportAIVDO = false;

	private long timeStamp;

	private boolean reportPreviouslyRegistered = false;
	
	private MessageRawData mrd;

	public Report() {
	}

	public Report(String binary_nmea) {
		this.binary_nmea = binary_nmea;
	}

	/**
	 * Needs at least 8 characters, each '0' or '1'; otherwise substring or Integer.valueOf throws
	 * an unchecked exception.
	 */
	public void decodeMessage() throws ParseException {
		message_id = Integer.valueOf(binary_nmea.substring(0, 6), 2)
				.intValue();
		repeat_indicator = Integer.valueOf(binary_nmea.substring(6, 8), 2)
				.intValue();
	}

	public void setReportIsAIVDO() {
		isReportAIVDO = true;
	}

	public int getMessageID() {
		return message_id;
	}

	public int getRepeatIndicator() {
		return repeat_indicator;
	}

	/**
	 * Decodes two's complement. "1110" inverts to "0001", adding one gives "0010", and the bits
	 * after the sign read 2, so the result is -2. For "1000" that part comes out as 0, so the
	 * minimum, -8, is taken from the raw value instead.
	 */
	public int getSignedIntFromBitString(String binary) {
		char[] array_of_bits = binary.toCharArray();
		if (array_of_bits[0] == '0')
			return Integer.valueOf(binary, 2).intValue();
		char[] inverted = invert(array_of_bits);
		String addedOne = new String(addOneToBinaryArray(inverted));

		int value = Integer.parseInt(addedOne.substring(1), 2);

		if (value != 0) {
			return -value;
		}

		return -Integer.valueOf(binary, 2).intValue();
	}

	private char[] invert(char[] arrayOfChars) {
		for (int i = 0; i < arrayOfChars.length; i++) {
			char c = arrayOfChars[i];
			if (c == '0')
				c = '1';
			else
				c = '0';
			arrayOfChars[i] = c;
		}

		return arrayOfChars;
	}

	/**
	 * Carries from the last bit leftward, turning each 1 into 0 until a 0 becomes 1. Index 0 is
	 * never touched, and the array passed in is itself modified.
	 */
	private char[] addOneToBinaryArray(char[] arrayOfBits) {

		int length = arrayOfBits.length - 1;
		char[] updatedArrayOfBits = arrayOfBits;
		for (int i = 0; i < length; i++) {
			int index = length - i;
			if (arrayOfBits[index] == '0') {
				updatedArrayOfBits[index] = '1';
				break;
			} else
				updatedArrayOfBits[index] = '0';
		}

		return updatedArrayOfBits;
	}

	/**
	 * Values 0-31 become 64-95 ('@' to '_') and values 32-63 are kept (' ' to '?'). Leftover bits
	 * that do not fill a group of 6 are ignored.
	 */
	public String binary6ToASCII6(String binary) {
		int number_of_letters = binary.length() / 6;
		StringBuffer temp_ascii6 = new StringBuffer();
		int start = 0;
		for (int i = 0; i < number_of_letters; i++) {
			String binary_letter = binary.substring(start, start + 6);
			start += 6;
			int value = Integer.parseInt(binary_letter, 2);
			if (value < 32) {
				value += 64;
			}
			temp_ascii6.append((char) value);
		}
		return new String(temp_ascii6);
	}

	public void setMessageRawData(MessageRawData mrd) {
		this.mrd = mrd;
	}

	public MessageRawData getMessageRawData() {
		return mrd;
	}

	public boolean isReportAIVDO() {
		return isReportAIVDO;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public boolean isReportPreviouslyRegistered() {
		return reportPreviouslyRegistered;
	}

	public void setReportPreviouslyRegistered(
			boolean reportPreviouslyRegistered) {
		this.reportPreviouslyRegistered = reportPreviouslyRegistered;
	}
}
