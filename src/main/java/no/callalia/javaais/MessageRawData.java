/*
 * Holds the raw NMEA sentences of one message and returns them split on newlines.
 */
package no.callalia.javaais;

public class MessageRawData {
	private String sentence;
	
	public MessageRawData(String sentence){
		this.sentence = sentence;
	}

	public String[] getAIVDSentences(){
		return sentence.split("\n");
	}
}
