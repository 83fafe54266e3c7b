/*
 * Decides whether the calling client service may invoke the requested gRPC method, but only when
 * the scope check is enabled in configuration. validate looks up the method's ServiceElement in
 * SecurityInterceptor.PROPS by method name, keeps the request metadata, and hands off to
 * validateScope. The result is AVAILABLE_SERVICE on success, UNAUTHORIZED_SERVICE when the client
 * is not listed, or BLOCK_REQUEST if anything throws.
 */
package com.zoho.grpc.authorization;

import com.zoho.conf.Configuration;
import com.zoho.grpc.authorization.parser.ServiceElement;
import com.zoho.grpc.authorization.validation.ValidationResult;
import com.zoho.grpc.authorization.validation.ValidationRule;

import io.grpc.Metadata;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrustedServiceValidation implements ValidationRule{
	private static final Logger LOGGER = Logger.getLogger(TrustedServiceValidation.class.getName());
	private static final String ENABLE_TRUSTED_SERVICE_SCOPE_VALIDATION = "enable.trusted.service.scope.validation";
	private static final String SERVICE_IDENTIFIER = " Service";
	/**
	 * Evaluates to "ALL Service"; listing it as a trusted service admits every client.
	 */
	private static final String ALLOW_ALL_SERVICE_CALL_IDENTIFIER = "ALL"+SERVICE_IDENTIFIER;
    private Metadata metadata;
	
	@Override
    public ValidationResult validate(ConfigurationValidator validator) {
		// A method with no configured entry can yield null here, which later throws and ends in
		// BLOCK_REQUEST when the check is enabled.
		ServiceElement service = SecurityInterceptor.PROPS.getServices().get(validator.getMethodName());
		metadata = validator.getMetadata();
        return validateScope(service, validator);
	}
	
	/**
     * Validates ClientService with TrustedService config
     *
     * @param service
     * @param validator
     * @return
     */
	private ValidationResult validateScope(ServiceElement service, ConfigurationValidator validator) {
		try {
			// Defaults to false, so without this setting every call is allowed.
			if(Configuration.getBoolean(ENABLE_TRUSTED_SERVICE_SCOPE_VALIDATION, "false")) {
				List<String> serviceScope = service.getTrustedServices();
				// List.contains matches exact, case-sensitive names.
				if(serviceScope.contains(ALLOW_ALL_SERVICE_CALL_IDENTIFIER) || serviceScope.contains(validator.getClientService())) {
					return new ValidationResult(SecurityPropsCodes.AVAILABLE_SERVICE, validator.getMethodName());
				} else {
					return new ValidationResult(SecurityPropsCodes.UNAUTHORIZED_SERVICE, validator.getClientService(),validator.getMethodName());
				}
			} else {
				return new ValidationResult(SecurityPropsCodes.AVAILABLE_SERVICE,validator.getMethodName());
			}
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception while validating Service Level Scope ", e);
            return new ValidationResult(SecurityPropsCodes.BLOCK_REQUEST, validator.getMethodName());
		}
	}
}
