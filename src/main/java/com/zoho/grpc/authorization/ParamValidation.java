/*
 * Checks each parsed request field against the parameter rules configured for the called method,
 * then gives every configured rule a final postValidate pass.
 */
package com.zoho.grpc.authorization;

import com.zoho.grpc.authorization.parser.ServiceElement;
import com.zoho.grpc.authorization.validation.ParamValidatorRule;
import com.zoho.grpc.authorization.validation.ValidationResult;
import com.zoho.grpc.authorization.validation.ValidationRule;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <h3> ParamValidation </h3>
 * A validation rule class for param validation.
 *
 */
public class ParamValidation implements ValidationRule {
  
  private final static Logger LOGGER = Logger.getLogger(ParamValidation.class.getName());

  @Override
  public ValidationResult validate(ConfigurationValidator validator) {
    // Services are keyed by full method name; a method with no configuration passes this rule with
    // VALID_SERVICE.
    ServiceElement serviceConfig = SecurityInterceptor.PROPS.getServices().get(validator.getMethodName());
    if (serviceConfig == null) {
      return new ValidationResult(SecurityPropsCodes.VALID_SERVICE, validator.getMethodName());
    }
    Map<String, ParamValidatorRule> params = serviceConfig.getParamValidators();
    Map<String, Object> fields = validator.getGrpcFields();
    // Fields come from a HashMap, so when several params would fail, which failure is reported
    // depends on iteration order; the first failing rule ends validation.
    for (Map.Entry<String, Object> field : fields.entrySet()) {
      String param = field.getKey();
      // Rules are keyed by the flattened dotted path built by MessageParser, for example
      // "order.id".
      ParamValidatorRule paramValidatorRule = params.get(param);
      if (paramValidatorRule == null) {
        LOGGER.log(Level.FINE, "Skipping validation for param {0} as it is not configured", param);
        // skipping since it is not configured
        continue;
      }
      boolean isParamValid = paramValidatorRule.validate(field.getValue(), validator.getMethodName());
      if (!isParamValid) {
        return paramValidatorRule.getValidationFailedResponse();
      }
    }
    // Runs only after all per-field checks have passed, and covers every configured rule,
    // including rules whose field was absent from the request.
    for (Map.Entry<String, ParamValidatorRule> paramValidator : params.entrySet()) {
      if (!paramValidator.getValue().postValidate(validator.getMethodName())) {
        return paramValidator.getValue().getValidationFailedResponse();
      }
    }
    return new ValidationResult(SecurityPropsCodes.VALID_SERVICE, validator.getMethodName());
  }
}
