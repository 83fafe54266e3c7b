package com.zoho.grpc.authorization;

import com.google.protobuf.MessageOrBuilder;

/**
 * <h3> MessageContainer </h3>
 * This is a util class that is used to have gRPC message object along with level and keyPrefix.
 *
 */
class MessageContainer {
  
  private String keyPrefix;
  private MessageOrBuilder message;
  private int level;
  
  private final static java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(
               MessageContainer.class.getName());
  
  MessageContainer(String keyPrefix, MessageOrBuilder message, int level) {
    this.keyPrefix = keyPrefix;
    this.message = message;
    this.level = level;
  }
  
  public String getKeyPrefix() {
    return keyPrefix;
  }

  public void setKeyPrefix(String keyPrefix) {
    this.keyPrefix = keyPrefix;
  }

  public MessageOrBuilder getMessage() {
    return message;
  }
  
  public void setMessage(MessageOrBuilder message) {
    this.message = message;
  }
  
  public int getLevel() {
    return level;
  }
  
  public void setLevel(int level) {
    this.level = level;
  }
}
