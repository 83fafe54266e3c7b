/*
 * Outcome codes of request validation. Each code pairs a pass/fail flag, a numeric id and a
 * message template with %s placeholders.
 */
package com.zoho.grpc.authorization;

/**
 * <h3> SecurityPropsCodes </h3>
 * This gives the final output of the validation process.
 *
 */
public enum SecurityPropsCodes {
  ALLOW_REQUEST(true, 98, "Request allowed for %s service"),
  BLOCK_REQUEST(false, 99, "Request limit reached, blocked for %s service"),
  VALID_SERVICE(true, 100, "%s service is valid"),
  AVAILABLE_SERVICE(true, 101, "%s service is available"),
  VALID_PARAM(true, 102, "%s param is valid"),
  /**
   * Marked valid even though the service is not configured.
   */
  UNKNOWN_SERVICE(true, 201, "Service %s not known"),
  /**
   * The template takes three arguments, in order: param name, value and service.
   */
  REGEX_NOT_MATCH_ERROR(false, 202, "Failed to match allowed value regex for param %s with value %s for service %s");

  private boolean valid;
  private int id;
  private String text;

  SecurityPropsCodes(boolean valid, int id, String text) {
    this.valid = valid;
    this.id = id;
    this.text = text;
  }

  public boolean isValid() {
    return valid;
  }

  public int getId() {
    return id;
  }

  public String getText() {
    return text;
  }

}
