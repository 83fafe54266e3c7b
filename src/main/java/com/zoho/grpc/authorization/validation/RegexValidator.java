/*
 * Matches a parameter value against the regex configured on its ParamElement, checking each
 * element when the value is a List. Any exception from validateParam, including a bad pattern, is
 * logged and turned into false.
 */
package com.zoho.grpc.authorization.validation;

import com.zoho.grpc.authorization.SecurityPropsCodes;
import com.zoho.grpc.authorization.parser.ParamElement;

import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexValidator extends ParamValidator{

	void validateParam(ParamElement param, Object value,String serviceName) throws Exception
	{
		Pattern pattern = Pattern.compile(param.getRegex());
		// A null value is matched as the text null.
		String parameterValue = String.valueOf(value);
		Matcher matcher = pattern.matcher(parameterValue);
		// matches() needs the whole string to match the pattern, not just a part of it.
		if(!matcher.matches())
		{
			throw new Exception("Regex not matched");
		}
	}
		
	@Override
	boolean validate(ParamElement param,Object value, String serviceName)  {

    	try
    	{
    		if (value instanceof List) {
				final List<?> elements = (List<?>) value;
				// An empty list passes, since no element is checked.
				for (int i = 0; i < elements.size(); i++) {
					validateParam(param, elements.get(i),serviceName);
				}
			} else {
				validateParam(param, value,serviceName);
			}
    		return true;
    	}
    	catch (Exception e)
    	{
    		String errMsg = "Failed to match configured regex for param "+param.getName()+" with value "+value+" for regex "+param.getRegex()+" for service "+serviceName;
    		LOGGER.log(Level.WARNING, errMsg,e);
    		return false;
    	}
	}

	@Override
	ValidationResult getValidationFailedResponse(ParamElement param, Object value, String serviceName)
	{
		return new ValidationResult(SecurityPropsCodes.REGEX_NOT_MATCH_ERROR, param.getName(),value,serviceName);
	}

}
