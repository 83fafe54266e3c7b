/*
 * Maps each validation kind to its ParamValidator; REGEX returns a new RegexValidator on every
 * call.
 */
package com.zoho.grpc.authorization.validation;

public enum ValidationType {
	
	REGEX(1,"Regex"){
		@Override
		public ParamValidator getValidator()
		{
			return new RegexValidator();
		}
	};
	
	int id;
	String type;
	
	ValidationType(int id, String type)
	{
		this.id=id;
		this.type=type;
	}

	public abstract ParamValidator getValidator();
}
