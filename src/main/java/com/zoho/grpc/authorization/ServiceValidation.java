package com.zoho.grpc.authorization;

import com.zoho.grpc.authorization.parser.ServiceElement;
import com.zoho.grpc.authorization.validation.ValidationResult;
import com.zoho.grpc.authorization.validation.ValidationRule;

/**
 * <h3> ServiceValidation </h3>
 * A class that is used to check the availability of the service in Security file and the rate limit.
 *
 */
public class ServiceValidation implements ValidationRule {

  @Override
  public ValidationResult validate(ConfigurationValidator validator) {
    if (SecurityInterceptor.PROPS.getServices().containsKey(validator.getMethodName())) {
      ServiceElement service = SecurityInterceptor.PROPS.getServices().get(validator.getMethodName());
      boolean allowRequest = service.getRateLimiter().allowRequest();
      if (allowRequest) {
        return new ValidationResult(SecurityPropsCodes.AVAILABLE_SERVICE, validator.getMethodName());
      }
      
      return new ValidationResult(SecurityPropsCodes.BLOCK_REQUEST, validator.getMethodName());
    }
    return new ValidationResult(SecurityPropsCodes.UNKNOWN_SERVICE, validator.getMethodName());
  }
}
