/*
 * Checked exception carrying only a message describing a parse failure.
 */
package no.callalia.javaais;

public class ParseException extends Exception{
	public ParseException(String error){
		super(error);
	}
}
