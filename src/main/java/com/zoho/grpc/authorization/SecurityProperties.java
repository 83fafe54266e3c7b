/*
 * In-memory store for the services and named regexes loaded from the security file.
 */
package com.zoho.grpc.authorization;

import com.zoho.grpc.authorization.parser.RegexElement;
import com.zoho.grpc.authorization.parser.ServiceElement;

import java.util.HashMap;
import java.util.Map;

/**
 * <h3> SecurityProperties </h3>
 * A class that is used to have gRPC security properties.
 *
 */
public class SecurityProperties implements SecurityContext {

  /**
   * These maps are static and shared by all instances, while the initialized flag belongs to each
   * instance; adding a name that already exists replaces the earlier entry.
   */
  private static final HashMap<String, ServiceElement> AVAILABLE_SERVICES = new HashMap<>();
  private static final Map<String, String> AVAILABLE_REGEXES = new HashMap<>();
  private boolean initialized = false;

  @Override
  public void add(ServiceElement service) {
    AVAILABLE_SERVICES.put(service.getName(), service);
  }

  @Override
  public Map<String, ServiceElement> getServices() {
    // Returns the live map rather than a copy, so callers see later additions.
    return AVAILABLE_SERVICES;
  }

  @Override
  public boolean isInitialized() {
    return initialized;
  }

  @Override
  public void markSuccessful() {
    this.initialized = true;
  }

  @Override
  public void add(RegexElement regexElement) {
    AVAILABLE_REGEXES.put(regexElement.getName(), regexElement.getValue());
  }

  /**
   * An unregistered name is returned unchanged, so a caller can pass either a regex name or a
   * literal pattern.
   */
  @Override
  public String getRegex(String key) {
    return AVAILABLE_REGEXES.getOrDefault(key, key);
  }

}
