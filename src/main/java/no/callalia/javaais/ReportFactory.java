package no.callalia.javaais;

import java.util.ArrayList;
import java.util.Date;

import no.callalia.javaais.reports.AidsToNavigationReport;
import no.callalia.javaais.reports.BaseStationReport;
import no.callalia.javaais.reports.BinaryBroadcastReport;
import no.callalia.javaais.reports.ClassBCSStaticDataReportPartA;
import no.callalia.javaais.reports.ClassBCSStaticDataReportPartB;
import no.callalia.javaais.reports.DataLinkManagementReport;
import no.callalia.javaais.reports.ExtendedClassBEquipmentPositionReport;
import no.callalia.javaais.reports.LongRangeAISBroadcastReport;
import no.callalia.javaais.reports.PositionReport;
import no.callalia.javaais.reports.Report;
import no.callalia.javaais.reports.SafetyRelatedBroadcastReport;
import no.callalia.javaais.reports.StandardClassBReport;
import no.callalia.javaais.reports.StaticVoyageReport;

/**
 * Reassembles single- and multi-sentence AIS messages and hands decoded reports to one listener.
 * Assembly state is per instance, so each input stream needs its own factory.
 */
public class ReportFactory {
  private ReportListener listener;

  /**
   * Payload bits gathered so far for the message being assembled. Emptied after every complete or
   * rejected message.
   */
  private String prevString;

  private Integer prevSequentialMessageID = null;

  private final ArrayList<String> prevAIVDSentence = new ArrayList<String>();

  public static boolean DEBUG = false;

  public ReportFactory() {
    prevString = new String();
  }

  public static void main(String[] args) {
    String string = "\\1G2:9993,s:2190051,c:1614951244*57\\!BSVDM,1,1,5,B,13@o3fP0?wPpgwhOlU<f420:0H2T,0*3F";
    string = "\\s:NorSat_2,c:1569227985*4C\\!AIVDM,1,1,,C,KkuSbD9@NlD3S02l,0*15";
    string = "!AIVDM,1,1,,C,KkuSbD9@NlD3S02l,0*15";

    Integer mmsi = 257982900;
    // Keeps the digits below the leading two: 257982900 / 10000000 = 25, times 10000000 =
    // 250000000, so the remainder is 7982900.
    Integer shortened = mmsi % ((mmsi / 10000000) * 10000000);
    String output = Integer.toString(shortened, 36);
    System.out.println(mmsi);
    System.out.println(output);

    System.out.println(convertToDecimal(output, 36));
  }

  /**
   * Digits 0-9 and letters A-Z in either case give values 0-35, e.g. "1z" in base 36 is 1*36 + 35
   * = 71.
   */
  public static int convertToDecimal(String str, int base) {
    int v = 0;
    int total = 0;
    int pow = 0;
    str = str.toUpperCase();

    for (int i = str.length() - 1; i >= 0; i--) {
      char c = str.charAt(i);
      if (c >= '0' && c <= '9')
        v = (c - '0');
      else if (c >= 'A' && c <= 'Z')
        v = 10 + (c - 'A');

      total += v * Math.pow(base, pow);
      pow++;
    }
    return total;
  }

  public void setReportListener(ReportListener listener) {
    this.listener = listener;
  }

  /**
   * Setting NMEA data into ReportFactory. Several calls will be run fine.
   * The factory will handle sequential messages and send reports to listeners as data are assessed.
   * 
   * @param nmeaSentence NMEA sentence
   */
  public synchronized void setNMEAData(String nmeaSentence) {
    try{
      long timeStamp = System.currentTimeMillis();

      // Lines without these prefixes are ignored and leave any partial message untouched.
      if (nmeaSentence.contains("!AIVD") || nmeaSentence.contains("!BSVD") || nmeaSentence.contains("!ABVD")) {

        // A leading backslash indicates a tag block before the AIS data
        // The last part of sentence will always be the AIS data
        if (nmeaSentence.startsWith("\\")) {
          // Splitting on backslash leaves the sentence after the closing backslash as the last
          // element, e.g. "\s:x*4C\!AIVDM,..." keeps "!AIVDM,...".
          String[] split = nmeaSentence.split("\\\\");
          nmeaSentence = split[split.length - 1];
        }

        // Check if checksum is valid
        if (!isChecksumValid(nmeaSentence)) {
          // If checksum is invalid erase previous string used for multi-part messages
          prevString = new String();
          prevAIVDSentence.clear();
          prevSequentialMessageID = null;
          return;
        }

        // Fields used below: 1 is the sentence count, 2 the sentence number, 3 the sequential
        // message id (may be empty), 5 the payload, and 6 the fill-bit count followed by the
        // checksum.
        String[] arrayOfSentence = nmeaSentence.split(",");

        // Add sentence to ArrayList of forming multipart message
        prevAIVDSentence.add(nmeaSentence);

        // Convert message to binary
        String info = ASCII6ToBinary(arrayOfSentence[5]);

        // Remove fill-bits
        try {
          // Only the first character of the last field is the fill count, e.g. "0*15" gives 0. A
          // non-digit there resets all buffers.
          char[] c = new char[] { arrayOfSentence[6].charAt(0) };
          int fill_bits = Integer.parseInt(new String(c));
          info = info.substring(0, info.length() - fill_bits);
        } catch (Exception e) {
          // If exception happen during fill-bit removal, clear buffer to get stream going again
          prevString = new String();
          prevAIVDSentence.clear();
          prevSequentialMessageID = null;
          return;
        }

        // Check if message is a multipart. If so continue to acquire sequential data and return
        int sequenceNumber = Integer.parseInt(arrayOfSentence[2]);
        int numberOfSenteces = Integer.parseInt(arrayOfSentence[1]);
        Integer sequentialMessageID = null;
        // An empty id field leaves sequentialMessageID null, which passes the mixing check below.
        if (arrayOfSentence[3].trim().length() > 0) {
          sequentialMessageID = Integer.parseInt(arrayOfSentence[3]);
        }

        // Append new data received
        info = prevString + info;
        // Must run before the completeness check so earlier parts carry over to the next sentence.
        prevString = info;

        // Check if end of sentence is equal to total length if not, return and collect more data
        if (sequenceNumber != numberOfSenteces) {
          // Only the latest part's id is kept, and the final part is compared against it.
          prevSequentialMessageID = sequentialMessageID;
          return; // Return and collect more data
        }

        // If new message ID and sequential numbers are mixed together, return empty report
        // This should buffer against unsynchronized reading of several messages to flush
        // buffer of incorrect sequential AIS messages
        if (prevSequentialMessageID == null || sequentialMessageID == null || prevSequentialMessageID == sequentialMessageID) {
          // Create report
          Report report = createReport(info, timeStamp, prevAIVDSentence);

          // Signal listener(s) about received reports
          if (report != null) {
            
            // Mark reports from own vessel
            if(nmeaSentence.contains("!AIVDO") || nmeaSentence.contains("!BSVDO") || nmeaSentence.contains("!ABVDO")){
              // The own-vessel flag is taken from the final sentence only.
              report.setReportIsAIVDO();
            }
            
            if (listener != null) {
              listener.reportReceived(report);
            }
          }

          // Clear buffer to get stream going again
          prevString = new String();
          prevAIVDSentence.clear();
          prevSequentialMessageID = null;
          return;
        } else {
          // Clear buffer to get stream going again
          prevString = new String();
          prevAIVDSentence.clear();
          prevSequentialMessageID = null;
          return;
        }
      }
    } catch (Exception ex){
      // Any runtime failure, such as a missing field or a non-numeric count, drops the partial
      // message so the next sentence starts fresh.
      System.out.println("Error parsing message: " + nmeaSentence);
      
      // Clear buffer to get stream going again
      prevString = new String();
      prevAIVDSentence.clear();
      prevSequentialMessageID = null;
    }
  }

  /**
   * Converts ascii6 data to bit stream
   * @param ascii
   * @return
   */
  private String ASCII6ToBinary(String ascii) {
    // Each character maps to 6 bits. '0' (48) gives 48+40+40 = 128 = 10000000, keeping 000000. '`'
    // (96) gives 136, which is above 128, so adding 32 gives 168 = 10101000, keeping 101000 (40).
    int lengde = ascii.length();
    StringBuffer binary = new StringBuffer();

    for (int i = 0; i < lengde; i++) {
      char c = ascii.charAt(i);
      int add = 40;
      int sum = add + c;
      if (sum > 128)
        sum = sum + 32;
      else
        sum = sum + 40;

      String binary_ = Integer.toBinaryString(sum);
      int start = binary_.length() - 6;
      String sascii_binary = binary_.substring(start);
      binary.append(sascii_binary);
    }

    return new String(binary);
  }

  /**
   * Returns true if checksum of NMEA sentence is valid
   * 
   * @param sentence NMEA string
   * @return true if checksum is valid
   */
  private boolean isChecksumValid(String sentence) {
    // XOR of every character between '!' and '*'. Starting from the first character is the same as
    // XOR from zero.
    int checksum = 0;
    int asterix_start = 0;
    for (int i = 0; i < sentence.length(); i++) {
      char c = sentence.charAt(i);

      // Ignore start character. But there could be several start characters in one sentence
      // so the checksum will normally be wrong anyway
      if (c == '!') {
        continue;
      } else if (c == '*') {
        asterix_start = i;
        break;
      } else {
        if (checksum == 0) {
          checksum = c;
        } else {
          checksum = checksum ^ c;
        }
      }
    }

    // Check if checksum are the same as the one in sentence
    try{
      // Comparing re-formatted hex ignores case and leading zeros, so "0F" matches 15. Without
      // '*', parsing starts at the second character, which normally fails and returns false.
      if (!Integer.toHexString(Integer.parseInt(sentence.substring(asterix_start + 1, sentence.length()), 16)).equals(Integer.toHexString(checksum))) {
        return false;
      }
    } catch (NumberFormatException ex){
      return false;
    }

    return true;
  }

  /**
   * Create report based on binary message
   *
   * @param binaryNMEAMessage binary message data
   * @param timeStamp
   * @param rawMsgList raw NMEA sentences of the message
   * @return
   */
  private Report createReport(String binaryNMEAMessage, long timeStamp, ArrayList<String> rawMsgList) {
    Report msg = null;

    if (binaryNMEAMessage.isEmpty()) {
      return msg;
    }

    // Extract message ID
    int message_id = Integer.valueOf(binaryNMEAMessage.substring(0, 6), 2);

    // Setup MessageRawData
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < rawMsgList.size(); i++) {
      if (i != 0) {
        builder.append("\n");
      }
      builder.append(rawMsgList.get(i));
    }
    MessageRawData mraw = new MessageRawData(builder.toString());

    try {
      // Check if digits are in sequence if several messages
      if (rawMsgList.size() > 1) {
        Integer currentSequenceNumber = null;

        for (String s : rawMsgList) {
          String[] arrayOfSentence = s.split(",");
          int sequenceNumber = Integer.parseInt(arrayOfSentence[2]);

          if (currentSequenceNumber == null) {
            currentSequenceNumber = sequenceNumber;
            continue;
          }

          int expectedSequenceNumber = currentSequenceNumber + 1;
          if (sequenceNumber == expectedSequenceNumber) {
            currentSequenceNumber = sequenceNumber;
            continue;
          } else {
            // Out of sequence: ignore data
            return null;
          }
        }
      } else if (rawMsgList.size() == 1) {
        // A lone sentence must claim to be 1 of 1.
        String[] arrayOfSentence = rawMsgList.get(0).split(",");
        int total = Integer.parseInt(arrayOfSentence[1]);
        int sequenceNumber = Integer.parseInt(arrayOfSentence[2]);
        if (total != 1 || sequenceNumber != 1) {
          return null;
        }
      }

      // Cases that check the sentence count return null for other counts, and type 5 needs exactly
      // two sentences. Types 8, 14, 20 and 21 decode with any count.
      switch (message_id) {
      case 1:
        // Position report; special message

        if (rawMsgList.size() == 1) {
          msg = new PositionReport(binaryNMEAMessage, timeStamp);
          msg.setMessageRawData(mraw);
          msg.decodeMessage();
        }

        break;
      case 2:
        // Position report; special message

        if (rawMsgList.size() == 1) {
          msg = new PositionReport(binaryNMEAMessage, timeStamp);
          msg.setMessageRawData(mraw);
          msg.decodeMessage();
        }

        break;
      case 3:
        // Position report; special message

        if (rawMsgList.size() == 1) {
          msg = new PositionReport(binaryNMEAMessage, timeStamp);
          msg.setMessageRawData(mraw);
          msg.decodeMessage();
        }

        break;
      case 4:
        // Base station report; special message

        if (rawMsgList.size() == 1) {
          msg = new BaseStationReport(binaryNMEAMessage, timeStamp);
          msg.setMessageRawData(mraw);
          msg.decodeMessage();
        }

        break;
      case 5:
        // Static voyage and related data; special message

        if (rawMsgList.size() == 2) {
          msg = new StaticVoyageReport(binaryNMEAMessage);
          msg.setMessageRawData(mraw);
          msg.decodeMessage();
        }

        break;
      case 8:
        // Binary broadcast message
        msg = new BinaryBroadcastReport(binaryNMEAMessage);
        msg.setMessageRawData(mraw);
        msg.decodeMessage();

        break;
      case 14:
        // Safety related message
        msg = new SafetyRelatedBroadcastReport(binaryNMEAMessage);
        msg.setMessageRawData(mraw);
        msg.decodeMessage();

        break;
      case 18:
        // Standard Class B Position Report; special message

        if (rawMsgList.size() == 1) {
          msg = new StandardClassBReport(binaryNMEAMessage, timeStamp);
          msg.setMessageRawData(mraw);
          msg.decodeMessage();
        }

        break;
      case 19:
        // Extended CLass B Equipment Position Report (contains both Static and Class B Position data)

        if (rawMsgList.size() == 1) {
          msg = new ExtendedClassBEquipmentPositionReport(binaryNMEAMessage, timeStamp);
          msg.setMessageRawData(mraw);
          msg.decodeMessage();
        }

        break;
      case 20:
        // Data link management message

        msg = new DataLinkManagementReport(binaryNMEAMessage);
        msg.setMessageRawData(mraw);
        msg.decodeMessage();
        break;
      case 21:
        // Aids-to-Navigation report

        msg = new AidsToNavigationReport(binaryNMEAMessage, timeStamp);
        msg.setMessageRawData(mraw);
        msg.decodeMessage();
        break;
      case 24:
        // Class B CS Static Data Report; special message

        if (rawMsgList.size() == 1) {
          // Type 24 parts A and B are told apart only by payload length, 160 or 168 bits. Any
          // other length gives null.
          if (binaryNMEAMessage.length() == 160) {
            msg = new ClassBCSStaticDataReportPartA(binaryNMEAMessage);
            msg.setMessageRawData(mraw);
            msg.decodeMessage();
          } else if (binaryNMEAMessage.length() == 168) {
            msg = new ClassBCSStaticDataReportPartB(binaryNMEAMessage);
            msg.setMessageRawData(mraw);
            msg.decodeMessage();
          }
        }

        break;
      case 27:
        // Long Range AIS Broadcast message

        if (rawMsgList.size() == 1) {
          msg = new LongRangeAISBroadcastReport(binaryNMEAMessage, timeStamp);
          msg.setMessageRawData(mraw);
          msg.decodeMessage();
        }

        break;
      default:
        break;
      }
    } catch (Exception e) {
      // ParseException is dropped silently. Other exceptions are logged with the type and the
      // listener's toString.
      if (!(e instanceof ParseException)) {
        String feed = "";
        if (listener != null) {
          feed = " Source is " + listener.toString();
        }
        System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + ": Exception during creation of report: " + e.getMessage() + ". Message identifier is "
            + message_id + "." + feed);
      }
      return null;
    }

    return msg;
  }
}
