/*
 * Checks one gRPC call, described by its field map, method name and metadata, against the
 * validation rules and records the outcome in that metadata under gRPC-Validation-Result. Rules
 * run in the order fetchRules returns them, and the first invalid one stops the run: its message
 * is written and false is returned. If none fails, the VALID_SERVICE message for the method is
 * written and true is returned.
 */
package com.zoho.grpc.authorization;

import com.zoho.grpc.authorization.validation.ValidationResult;
import com.zoho.grpc.authorization.validation.ValidationRule;

import io.grpc.Metadata;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationValidator {
    private static final Logger LOGGER = Logger.getLogger(ConfigurationValidator.class.getName());

    static final String VALIDATION_RESULT_KEY = "gRPC-Validation-Result";

    private Map<String, Object> grpcFields;
    private String methodName;
    private Metadata metadata;

    public ConfigurationValidator(Map<String, Object> grpcFields, String methodName, Metadata metadata) {
        // Construction fails fast while the security properties are not initialized.
        if (!SecurityInterceptor.PROPS.isInitialized()) {
            throw new IllegalStateException("Security Parser has failed to initialize");
        }

        this.grpcFields = grpcFields;
        this.methodName = methodName;
        this.metadata = metadata;
    }

    boolean isValidServiceCall() {
        // Returns false without writing anything to the metadata if the properties are not
        // initialized at this point.
        if (!SecurityInterceptor.PROPS.isInitialized()) {
            return false;
        }

        // Each rule receives this validator and reads the call data through the getters below; an
        // empty rule list makes the call valid.
        List<ValidationRule> rules = ValidationRule.fetchRules();
        for (ValidationRule rule : rules) {
            ValidationResult result = rule.validate(this);
            if (result.getCode().isValid()) {
                continue;
            }

            LOGGER.log(Level.WARNING, "gRPC security configuration error with code {0} and message {1}", new Object[]{result.getCode().getId(), result.getValidationMsg()});
            // Metadata.put adds a value instead of replacing one, so running this twice on the
            // same metadata leaves two results under the key.
            metadata.put(Metadata.Key.of(VALIDATION_RESULT_KEY, Metadata.ASCII_STRING_MARSHALLER), result.getValidationMsg());
            return false;
        }

        ValidationResult defaultResult = new ValidationResult(SecurityPropsCodes.VALID_SERVICE, methodName);
        LOGGER.log(Level.FINE, "Valid gRPC security configuration with code {0} and message {1}", new Object[]{defaultResult.getCode().getId(), defaultResult.getValidationMsg()});
        metadata.put(Metadata.Key.of(VALIDATION_RESULT_KEY, Metadata.ASCII_STRING_MARSHALLER), defaultResult.getValidationMsg());
        return true;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Map<String, Object> getGrpcFields() {
        return grpcFields;
    }

    public String getMethodName() {
        return methodName;
    }
}
