package com.zoho.grpc.authorization.validation;

import com.zoho.grpc.authorization.parser.ParamElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParamValidatorRule {

	private final ParamElement element;
	private List<ParamValidator> validators;
	private ValidationResult failedResult;
	/**
	 * Only ever set to false and never reset, so after any failure both validate and postValidate
	 * keep returning false on this instance.
	 */
	private boolean isValid = true;
	
	public ParamValidatorRule(ParamElement element) {
		this.element = element;
		fillRules();
	}

	/**
	 * Method which fills the List Field of {@link ParamValidator} in order to perform pre and post validation for every configured param.
	 */
	private void fillRules()
	{
		List<ParamValidator> validator = new ArrayList<>();
		List<ValidationType> validationType = element.getValidations();
		// One validator per configured type, in configuration order; with no configured
		// validations every check passes.
		validationType.forEach(type-> validator.add(type.getValidator()));
		validators = Collections.unmodifiableList(validator);
	}
	
	/**
	 * Method which execute the pre validation by looping through all the configured validation rules in the List Field of {@link ParamValidator}
	 * @param value
	 * 	 Object of the parameter value which is passed in the request body
	 * @param serviceName
	 * 	 name of the service in which validation check is done
	 * @return
	 * 	A boolean to indicate success or failure
	 */
	public boolean validate(Object value,String serviceName)
	{
		for (ParamValidator validator : validators)
		{
			// Stops at the first failing validator, so failedResult describes only that one.
			if(!validator.validate(element, value,serviceName))
			{
				isValid = false;
				failedResult = validator.getValidationFailedResponse(element,value, serviceName);
				break;
			}
		}
		return isValid;
	}
	
	/**
	 * Method which execute the post validation. Return a boolean when the validation is successfull
	 * @param serviceName
	 * @return
	 */
	public boolean postValidate(String serviceName)
	{
		for (ParamValidator validator : validators)
		{
			if(!validator.postValidate(element,serviceName))
			{
				isValid = false;
				// Post-validation has no request value, so the failure message gets an empty
				// string where the value would go.
				failedResult = validator.getValidationFailedResponse(element,"", serviceName);
				break;
			}
		}
		return isValid;
	}

	
	/**
	 * Method to get a instance of failed validation response
	 * @return
	 * 	Instance of {@link ValidationResult}
	 */
	public ValidationResult getValidationFailedResponse()
	{
		// Only a failed validate or postValidate call sets failedResult, so asking before any
		// failure throws.
		if(this.failedResult==null)
		{
			throw new IllegalStateException("Failed validation response fetched for a valid service");
		}
		return failedResult;
	}
	
}
