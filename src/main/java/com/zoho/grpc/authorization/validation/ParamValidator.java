package com.zoho.grpc.authorization.validation;

import com.zoho.grpc.authorization.parser.ParamElement;

import java.util.logging.Logger;

/**
 * An abstract class that defines abstract methods which should be overrided in every validation rules
 * 
 *
 */

public abstract class ParamValidator {
	
	/**
	 * One logger named after this base class is shared, so messages from every validator subclass
	 * appear under this class's name.
	 */
	protected static final Logger LOGGER = Logger.getLogger(ParamValidator.class.getName());
	
	/**
	 * Method which return a boolean value indicating whether validation is successfull or not
	 * @param param
	 * 	 ParamElement of the configured MethodParams
	 * @param value
	 * 	 Object
	 * @param serviceName
	 * 	 name of the service in which validation check is done
	 * @return 
	 *   true if the operations in the method are not failed else false
	 */
	abstract boolean validate(ParamElement param,Object value, String serviceName);
	
	/**
	 * Method which returnes a Instance of ValidationResult which has failed validation response code with the values passed as the arguments(if any). 
	 * @param param
	 * 	ParamElement of the configured MethodParams
	 * @param value
	 * 	Object of the parameter value which is passed in the request body
	 * @param serviceName
	 * 	name of the service in which validation check is done
	 * @return
	 */
	abstract ValidationResult getValidationFailedResponse(ParamElement param,Object value, String serviceName);
	
	/**
	 * Method when executed after all param passes the {@link #validate(ParamElement, Object, String)}
	 * @param param
	 * @param serviceName
	 * @return
	 */
	boolean postValidate(ParamElement param,String serviceName)
	{
		// Passes by default, so a validator that does not override this never fails the
		// post-validation pass.
		return true;
	}
	
}
