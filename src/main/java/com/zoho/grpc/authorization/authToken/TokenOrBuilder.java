package com.zoho.grpc.authorization.authToken;

/**
 * Read access shared by Token and its builder. Each string field also has a bytes form holding its
 * UTF-8 encoding.
 */
public interface TokenOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>string token = 1;</code>
   * @return The token.
   */
  String getToken();
  /**
   * <code>string token = 1;</code>
   * @return The bytes for token.
   */
  com.google.protobuf.ByteString
      getTokenBytes();

  /**
   * <code>string secretData = 2;</code>
   * @return The secretData.
   */
  String getSecretData();
  /**
   * <code>string secretData = 2;</code>
   * @return The bytes for secretData.
   */
  com.google.protobuf.ByteString
      getSecretDataBytes();

  /**
   * <code>string clientIp = 3;</code>
   * @return The clientIp.
   */
  String getClientIp();
  /**
   * <code>string clientIp = 3;</code>
   * @return The bytes for clientIp.
   */
  com.google.protobuf.ByteString
      getClientIpBytes();
}
