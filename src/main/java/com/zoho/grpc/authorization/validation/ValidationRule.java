package com.zoho.grpc.authorization.validation;

import com.zoho.grpc.authorization.ConfigurationValidator;
import com.zoho.grpc.authorization.ParamValidation;
import com.zoho.grpc.authorization.ServiceValidation;

import java.util.ArrayList;
import java.util.List;

/**
 * interface for a rule that validates the configuration and returns a {@link ValidationResult}
 *
 */
public interface ValidationRule {

	ValidationResult validate(ConfigurationValidator configValidator);
	
	/**
	 * Method used to get list of classes which implemnets {@link ValidationRule} 
	 * @return
	 * 	List of ValidationRule type
	 */
	static List<ValidationRule> fetchRules()
	{
		// Builds a new mutable list on every call, so callers may change it; service checks come
		// before param checks.
		List<ValidationRule> rules = new ArrayList<>();
		rules.add(new ServiceValidation());
		rules.add(new ParamValidation());
		return rules;
	}
}
