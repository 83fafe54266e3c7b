/*
 * Checked exception raised when a security XML file breaks a structural rule.
 */
package com.zoho.grpc.authorization.parser;

public class ParseException extends Exception {

	private static final long serialVersionUID = 3619841706469568750L;

	public ParseException(String string) {
		super(string);
	}

}
