/*
 * Pairs a SecurityPropsCodes code with a message built once, at construction, by formatting the
 * code's text with the given arguments.
 */
package com.zoho.grpc.authorization.validation;

import com.zoho.grpc.authorization.SecurityPropsCodes;

public class ValidationResult {
	
	private SecurityPropsCodes code;
	private String validationMsg;
	
	public ValidationResult(SecurityPropsCodes code,Object...args) {
		this.code = code;
		validationMsg = String.format(code.getText(), args);
	}

	public SecurityPropsCodes getCode() {
		return code;
	}

	public String getValidationMsg() {
		return validationMsg;
	}

}
