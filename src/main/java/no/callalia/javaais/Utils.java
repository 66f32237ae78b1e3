/*
 * Builds AIS NMEA sentences from a Vessel. Each encoder appends fixed-width bit strings, made by
 * getBinaryStringFromValue or getBinaryStringFromString, into one long binary string. binToAscii6
 * and the SIX_BIT_ASCII table then turn that string into payload characters six bits at a time,
 * and the payload is wrapped in an !AIVDM sentence whose placeholder checksum is replaced by the
 * result of getNewChecksum. The position encoder returns one sentence, while the static encoder
 * splits its bits over two sentences joined by CRLF. binary6ToASCII6 decodes packed text for
 * inspection, main exercises that round trip, and both tables are filled once in the static
 * initializer.
 */
package no.callalia.javaais;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class Utils {

    /**
     * Maps each six-bit value 0..63 to its payload character. Values 0..39 become the character
     * with code value+48 ('0'..'W'), and 40..63 skip eight codes to value+56 ('`'..'w'), so 40
     * maps to '`' (96).
     */
    private static final Map<Integer, String> SIX_BIT_ASCII = new TreeMap<Integer, String>();
    /**
     * Inverse of SIX_BIT_ASCII, from payload character back to its six-bit value, e.g. "w" to 63.
     */
    private static final Map<String, Integer> SIX_BIT_ASCII_REVERT = new TreeMap<String, Integer>();

    static {
        SIX_BIT_ASCII.put(0, "0");
        SIX_BIT_ASCII.put(1, "1");
        SIX_BIT_ASCII.put(2, "2");
        SIX_BIT_ASCII.put(3, "3");
        SIX_BIT_ASCII.put(4, "4");
        SIX_BIT_ASCII.put(5, "5");
        SIX_BIT_ASCII.put(6, "6");
        SIX_BIT_ASCII.put(7, "7");
        SIX_BIT_ASCII.put(8, "8");
        SIX_BIT_ASCII.put(9, "9");

        SIX_BIT_ASCII.put(10, ":");
        SIX_BIT_ASCII.put(11, ";");
        SIX_BIT_ASCII.put(12, "<");
        SIX_BIT_ASCII.put(13, "=");
        SIX_BIT_ASCII.put(14, ">");
        SIX_BIT_ASCII.put(15, "?");

        SIX_BIT_ASCII.put(16, "@");
        SIX_BIT_ASCII.put(17, "A");
        SIX_BIT_ASCII.put(18, "B");
        SIX_BIT_ASCII.put(19, "C");
        SIX_BIT_ASCII.put(20, "D");
        SIX_BIT_ASCII.put(21, "E");
        SIX_BIT_ASCII.put(22, "F");
        SIX_BIT_ASCII.put(23, "G");
        SIX_BIT_ASCII.put(24, "H");
        SIX_BIT_ASCII.put(25, "I");
        SIX_BIT_ASCII.put(26, "J");
        SIX_BIT_ASCII.put(27, "K");
        SIX_BIT_ASCII.put(28, "L");
        SIX_BIT_ASCII.put(29, "M");
        SIX_BIT_ASCII.put(30, "N");
        SIX_BIT_ASCII.put(31, "O");

        SIX_BIT_ASCII.put(32, "P");
        SIX_BIT_ASCII.put(33, "Q");
        SIX_BIT_ASCII.put(34, "R");
        SIX_BIT_ASCII.put(35, "S");
        SIX_BIT_ASCII.put(36, "T");
        SIX_BIT_ASCII.put(37, "U");
        SIX_BIT_ASCII.put(38, "V");
        SIX_BIT_ASCII.put(39, "W");

        SIX_BIT_ASCII.put(40, "`");
        SIX_BIT_ASCII.put(41, "a");
        SIX_BIT_ASCII.put(42, "b");
        SIX_BIT_ASCII.put(43, "c");
        SIX_BIT_ASCII.put(44, "d");
        SIX_BIT_ASCII.put(45, "e");
        SIX_BIT_ASCII.put(46, "f");
        SIX_BIT_ASCII.put(47, "g");

        SIX_BIT_ASCII.put(48, "h");
        SIX_BIT_ASCII.put(49, "i");
        SIX_BIT_ASCII.put(50, "j");
        SIX_BIT_ASCII.put(51, "k");
        SIX_BIT_ASCII.put(52, "l");
        SIX_BIT_ASCII.put(53, "m");
        SIX_BIT_ASCII.put(54, "n");
        SIX_BIT_ASCII.put(55, "o");
        SIX_BIT_ASCII.put(56, "p");
        SIX_BIT_ASCII.put(57, "q");
        SIX_BIT_ASCII.put(58, "r");
        SIX_BIT_ASCII.put(59, "s");
        SIX_BIT_ASCII.put(60, "t");
        SIX_BIT_ASCII.put(61, "u");
        SIX_BIT_ASCII.put(62, "v");
        SIX_BIT_ASCII.put(63, "w");

        SIX_BIT_ASCII_REVERT.put("0",0);
        SIX_BIT_ASCII_REVERT.put("1",1);
        SIX_BIT_ASCII_REVERT.put("2",2);
        SIX_BIT_ASCII_REVERT.put("3",3);
        SIX_BIT_ASCII_REVERT.put("4",4);
        SIX_BIT_ASCII_REVERT.put("5",5);
        SIX_BIT_ASCII_REVERT.put("6",6);
        SIX_BIT_ASCII_REVERT.put("7",7);
        SIX_BIT_ASCII_REVERT.put("8",8);
        SIX_BIT_ASCII_REVERT.put("9",9);
        SIX_BIT_ASCII_REVERT.put(":",10);
        SIX_BIT_ASCII_REVERT.put(";",11);

        SIX_BIT_ASCII_REVERT.put("<",12);
        SIX_BIT_ASCII_REVERT.put("=",13);
        SIX_BIT_ASCII_REVERT.put(">",14);
        SIX_BIT_ASCII_REVERT.put("?",15);
        SIX_BIT_ASCII_REVERT.put("@",16);
        SIX_BIT_ASCII_REVERT.put("A",17);
        SIX_BIT_ASCII_REVERT.put("B",18);
        SIX_BIT_ASCII_REVERT.put("C",19);
        SIX_BIT_ASCII_REVERT.put("D",20);
        SIX_BIT_ASCII_REVERT.put("E",21);
        SIX_BIT_ASCII_REVERT.put("F",22);
        SIX_BIT_ASCII_REVERT.put("G",23);
        SIX_BIT_ASCII_REVERT.put("H",24);
        SIX_BIT_ASCII_REVERT.put("I",25);
        SIX_BIT_ASCII_REVERT.put("J",26);
        SIX_BIT_ASCII_REVERT.put("K",27);

        SIX_BIT_ASCII_REVERT.put("L",28);
        SIX_BIT_ASCII_REVERT.put("M",29);
        SIX_BIT_ASCII_REVERT.put("N",30);
        SIX_BIT_ASCII_REVERT.put("O",31);
        SIX_BIT_ASCII_REVERT.put("P",32);
        SIX_BIT_ASCII_REVERT.put("Q",33);
        SIX_BIT_ASCII_REVERT.put("R",34);
        SIX_BIT_ASCII_REVERT.put("S",35);
        SIX_BIT_ASCII_REVERT.put("T",36);
        SIX_BIT_ASCII_REVERT.put("U",37);
        SIX_BIT_ASCII_REVERT.put("V",38);
        SIX_BIT_ASCII_REVERT.put("W",39);
        SIX_BIT_ASCII_REVERT.put("`",40);
        SIX_BIT_ASCII_REVERT.put("a",41);
        SIX_BIT_ASCII_REVERT.put("b",42);
        SIX_BIT_ASCII_REVERT.put("c",43);

        SIX_BIT_ASCII_REVERT.put("d",44);
        SIX_BIT_ASCII_REVERT.put("e",45);
        SIX_BIT_ASCII_REVERT.put("f",46);
        SIX_BIT_ASCII_REVERT.put("g",47);
        SIX_BIT_ASCII_REVERT.put("h",48);
        SIX_BIT_ASCII_REVERT.put("i",49);
        SIX_BIT_ASCII_REVERT.put("j",50);
        SIX_BIT_ASCII_REVERT.put("k",51);
        SIX_BIT_ASCII_REVERT.put("l",52);
        SIX_BIT_ASCII_REVERT.put("m",53);
        SIX_BIT_ASCII_REVERT.put("n",54);
        SIX_BIT_ASCII_REVERT.put("o",55);
        SIX_BIT_ASCII_REVERT.put("p",56);
        SIX_BIT_ASCII_REVERT.put("q",57);
        SIX_BIT_ASCII_REVERT.put("r",58);
        SIX_BIT_ASCII_REVERT.put("s",59);
        SIX_BIT_ASCII_REVERT.put("t",60);
        SIX_BIT_ASCII_REVERT.put("u",61);
        SIX_BIT_ASCII_REVERT.put("v",62);
        SIX_BIT_ASCII_REVERT.put("w",63);

    }

    /**
     * Packs a 168-bit position report, since the field widths in the comments sum to 168, and
     * sends it as one sentence of 28 payload characters.
     */
    public static String encodePositionReportMessage(Vessel vessel) {
        // Reading the timestamp in UTC keeps the hour, minute and second fields independent of the
        // JVM default zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(vessel.getTimestamp());

        // Fields are appended most significant first, and negative values keep only their low
        // bits. So -128 in eight bits becomes 10000000, and a longitude of -1.0 (-600000 after
        // scaling) becomes its 28-bit two's complement, while 10.5 becomes 6300000.
        StringBuilder message = new StringBuilder();
        // 6 bits
        message.append(getBinaryStringFromValue(1, 6));
        // 2 bits
        message.append(getBinaryStringFromValue(0, 2));
        // 30 bits
        message.append(getBinaryStringFromValue(vessel.getMmsi(), 30));
        // 4 bits
        if (vessel.getSog() > 0) {
            // A positive speed writes 0 into this four-bit field; a zero or negative speed writes
            // 1.
            message.append(getBinaryStringFromValue(0, 4));
        } else {
            message.append(getBinaryStringFromValue(1, 4));
        }
        // 8 bits
        message.append(getBinaryStringFromValue(-128, 8));
        // 10 bits
        message.append(getBinaryStringFromValue((int)(vessel.getSog() * 10), 10));
        // 1 bits
        message.append(getBinaryStringFromValue(0, 1));
        // 28 bits
        message.append(getBinaryStringFromValue((int)(vessel.getLongitude() * 600000), 28));
        // 27 bits
        message.append(getBinaryStringFromValue((int)(vessel.getLatitude() * 600000), 27));
        // 12 bits
        message.append(getBinaryStringFromValue((int)(vessel.getCog() * 10), 12));
        // 9 bits
        message.append(getBinaryStringFromValue((int)vessel.getHeading(), 9));
        // 6 bits
        message.append(getBinaryStringFromValue(cal.get(Calendar.SECOND), 6));
        // 2 bits
        message.append(getBinaryStringFromValue(0, 2));
        // 3 bits
        message.append(getBinaryStringFromValue(0, 3));
        // 1 bits
        message.append(getBinaryStringFromValue(0, 1));
        // 2 bits
        message.append(getBinaryStringFromValue(0, 2));
        // 3 bits
        message.append(getBinaryStringFromValue(1, 3));
        // 5 bits
        message.append(getBinaryStringFromValue(cal.get(Calendar.HOUR_OF_DAY), 5));
        // 7 bits
        message.append(getBinaryStringFromValue(cal.get(Calendar.MINUTE), 7));
        // 2 bits
        message.append(getBinaryStringFromValue(0, 2));

        // 168 bits is a multiple of six, which binToAscii6 requires, so this yields exactly 28
        // characters.
        String ascii = binToAscii6(message.toString());

        StringBuilder nmea = new StringBuilder();
        nmea.append("!AIVDM,1,1,,A,");
        nmea.append(ascii);
        // The ",0" is the fill-bit count, and "24" only reserves two characters; getNewChecksum
        // stops at '*', so the placeholder never affects the sum.
        nmea.append(",0*24");
        String sentenceToSend = nmea.toString();

        // Replace the two placeholder checksum characters
        String crc = String.format("%02X", getNewChecksum(sentenceToSend));
        // Drops the two placeholder characters and appends two uppercase hex digits, e.g. a
        // checksum of 10 becomes "0A".
        sentenceToSend = sentenceToSend.substring(0, sentenceToSend.length() - 2);
        sentenceToSend += crc;

        return sentenceToSend;
    }


    /**
     * Packs a 424-bit static report, since the listed widths sum to 424, with fixed text in two
     * string fields. The bits are split across two sentences.
     */
    public static String encodeStaticVoyageReportMessage(Vessel vessel) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(vessel.getTimestamp());

        // String fields hold six bits per character, so 120 bits fit 20 characters and 42 bits fit
        // 7; shorter text is padded with zero bits.
        StringBuilder message = new StringBuilder();
        // 6 bits
        message.append(getBinaryStringFromValue(5, 6));
        // 2 bits
        message.append(getBinaryStringFromValue(0, 2));
        // 30 bits
        message.append(getBinaryStringFromValue(vessel.getMmsi(), 30));
        // 2 bits
        message.append(getBinaryStringFromValue(0, 2));
        // 30 bits
        message.append(getBinaryStringFromValue(vessel.getImo(), 30));

        // 42 bits
        message.append(getBinaryStringFromString("EAF", 42));
        // 120 bits
        message.append(getBinaryStringFromString(vessel.getName(), 120));
        System.out.println(vessel.getName());
        System.out.println(getBinaryStringFromString(vessel.getName(), 120));
        System.out.println(binary6ToASCII6(getBinaryStringFromString(vessel.getName(), 120)));

        // 8 bits
        message.append(getBinaryStringFromValue(vessel.getType(), 8));
        // 30 bits
        message.append(getBinaryStringFromValue(0, 30));
        // 4 bits
        message.append(getBinaryStringFromValue(0, 4));
        // 20 bits
        message.append(getBinaryStringFromValue(0, 20));
        // 8 bits
        message.append(getBinaryStringFromValue(0, 8));
        // 120 bits
        message.append(getBinaryStringFromString("KRSUND", 120));
        // 1 bits
        message.append(getBinaryStringFromValue(1, 1));
        // 1 bits
        message.append(getBinaryStringFromValue(0, 1));

        System.out.println(message.length());

        // The first sentence carries the first 288 bits, which is 48 payload characters.
        String ascii = binToAscii6(message.toString().substring(0,288));

        StringBuilder nmea = new StringBuilder();
        nmea.append("!AIVDM,2,1,,A,");
        nmea.append(ascii);
        nmea.append(",0*24");
        String sentenceToSend1 = nmea.toString();

        // Replace the two placeholder checksum characters
        String crc = String.format("%02X", getNewChecksum(sentenceToSend1));
        sentenceToSend1 = sentenceToSend1.substring(0, sentenceToSend1.length() - 2);
        sentenceToSend1 += crc;

        // The remaining 136 bits get two zero bits to reach 138, a multiple of six, giving 23
        // characters; the ",2" below reports those two fill bits.
        ascii = binToAscii6(message.toString().substring(288) + "00");
        nmea = new StringBuilder();
        nmea.append("!AIVDM,2,2,,A,");
        nmea.append(ascii);
        nmea.append(",2*24");
        String sentenceToSend2 = nmea.toString();

        // Replace the two placeholder checksum characters
        crc = String.format("%02X", getNewChecksum(sentenceToSend2));
        sentenceToSend2 = sentenceToSend2.substring(0, sentenceToSend2.length() - 2);
        sentenceToSend2 += crc;

        // Each sentence carries its own checksum; they are returned in order, with CRLF between
        // them and none after the second.
        return sentenceToSend1+"\r\n"+sentenceToSend2;
    }

    /**
     * Round-trips "NaMe" through the text packing. Lowercase folds to uppercase and the 16 unused
     * characters decode as '@', so it prints name->NAME followed by sixteen '@'.
     */
    public static void main(String[] args) {

        String binary = getBinaryStringFromString("NaMe", 120);
        String name = binary6ToASCII6(binary);
        System.out.println("name->"+ name);

    }

    /**
     * Converts text to exactly length bits, six per character, keeping only the low six bits of
     * each code, e.g. 'A' (65, 1000001) gives 000001 and ' ' (32) gives 100000. The result is
     * zero-padded on the right or cut to its first length bits, so extra characters are dropped
     * and an empty string gives all zeros.
     */
    private static String getBinaryStringFromString(String value, int length) {
        int bitsPerChar = 6;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            System.out.println("C-"+c);
            System.out.println("a-"+(int)'a');
            int val = (int)c;
            // Folds lowercase to uppercase, so 'a' (97) becomes 'A' (65); any code of 97 or above
            // is shifted the same way.
            if (val>=97){
                val = val-32;
            }

            System.out.println("B-"+val);
            String bVal = Integer.toBinaryString(val);
            StringBuilder builder = new StringBuilder();
            if (bVal.length() < bitsPerChar) {
                int bStuff = bitsPerChar - bVal.length();
                for (int j = 0; j < bStuff; j++) {
                    builder.append("0");
                }
            } else if (bVal.length() > bitsPerChar) {
                // Keeps only the low six bits of a longer code.
                bVal = bVal.substring(bVal.length() - bitsPerChar, bVal.length());
            }
            builder.append(bVal);

            sb.append(builder.toString());
        }

        String bVal = sb.toString();
        StringBuilder builder = new StringBuilder();
        if (bVal.length() < length) {
            int bStuff = length - bVal.length();
            for (int i = 0; i < bStuff; i++) {
                builder.append("0");
            }
        } else if (bVal.length() > length) {
            bVal = bVal.substring(0, length);
        }
        // Inserting the bits before the zeros puts the padding at the end, so text stays
        // left-aligned in its field.
        builder.insert(0, bVal);

        return builder.toString();
    }


    /**
     * Decodes six-bit text by reading each group as a number and adding 64 to values below 32, so
     * 1 becomes 'A' and 0 becomes '@'. Values of 32 and above are used as codes directly, 32
     * giving a space and 48 giving '0'. Bits after the last full group are ignored.
     */
    public static String binary6ToASCII6(String binary){

        int number_of_letters = binary.length()/6;
        StringBuffer temp_ascii6 = new StringBuffer();

        int start = 0;
        int value;

        for(int i = 0;i < number_of_letters; i++){

            String binary_letter = binary.substring(start,start+6);
            start += 6;

            value = Integer.parseInt(binary_letter, 2);

            if(value < 32 )
                value += 64;

            temp_ascii6.append((char)value);

        }

        return new String(temp_ascii6);
    }



    /**
     * Writes value as exactly length bits, left-padding short binary with zeros and cutting long
     * binary to its low bits. Negative values start from the 32-bit two's complement, so -1 in
     * four bits is 1111, and oversized values lose their high bits without error.
     */
    private static String getBinaryStringFromValue(int value, int length) {
        String bVal = Integer.toBinaryString(value);
        StringBuilder builder = new StringBuilder();
        if (bVal.length() < length) {
            int bStuff = length - bVal.length();
            for (int i = 0; i < bStuff; i++) {
                builder.append("0");
            }
        } else if (bVal.length() > length) {
            bVal = bVal.substring(bVal.length() - length, bVal.length());
        }
        builder.append(bVal);
        return builder.toString();
    }


    /**
     * Computes the NMEA checksum as the XOR of every character up to, not including, the first
     * '*', skipping any '!'. Taking c directly while checksum is 0 matches XOR, since 0 ^ c equals
     * c.
     */
    private static int getNewChecksum(String sentence) {
        int checksum = 0;

        for (int i = 0; i < sentence.length(); i++) {
            char c = sentence.charAt(i);
            if (c == '!') {
                continue;
            } else if (c == '*') {
                break;
            }

            if (checksum == 0) {
                checksum = c;
            } else {
                checksum = checksum ^ c;
            }
        }

        return checksum;
    }

    /**
     * Armors a bit string six bits at a time through SIX_BIT_ASCII, e.g. 000001 to "1" and 101000
     * (40) to "`". The length must be a multiple of six, or the last substring runs past the end
     * and throws StringIndexOutOfBoundsException.
     */
    private static String binToAscii6(String bin) {

        int start = 0;
        int end;
        StringBuilder ascii6 = new StringBuilder();

        while (start < bin.length()) {
            end = start + 6;

            int val = Integer.valueOf(bin.substring(start, end), 2);
            ascii6.append(SIX_BIT_ASCII.get(val));

            start += 6;
        }

        return ascii6.toString();
    }
}
