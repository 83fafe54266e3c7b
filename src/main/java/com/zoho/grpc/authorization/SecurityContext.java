/*
 * Contract for the store of parsed security settings: configured services keyed by name, named
 * regexes, and a flag set once loading succeeds.
 */
package com.zoho.grpc.authorization;

import com.zoho.grpc.authorization.parser.RegexElement;
import com.zoho.grpc.authorization.parser.ServiceElement;

import java.util.Map;

/**
 * <h3> SecurityContext </h3>
 * This is an interface for SecurityProperties.
 *
 */
public interface SecurityContext {
  boolean isInitialized();

  void markSuccessful();

  void add(ServiceElement service);

  Map<String, ServiceElement> getServices();

  void add(RegexElement regex);

  String getRegex(String key);
}
