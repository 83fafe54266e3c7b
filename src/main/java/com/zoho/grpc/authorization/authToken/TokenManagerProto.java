/*
 * Holds the protobuf FileDescriptor for the TokenManager schema and the reflection tables for its
 * two message types. All of these are built once, in the static initializer, when the class loads.
 * The descriptor is parsed from the serialized string in descriptorData with an empty dependency
 * array, and the service code reads it through getDescriptor.
 */
package com.zoho.grpc.authorization.authToken;

public final class TokenManagerProto {
  private TokenManagerProto() {}
  /**
   * No extensions are declared, so this has nothing to register; the ExtensionRegistry overload
   * below only widens its argument and calls this one.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_zoho_grpc_authorization_authToken_Token_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_zoho_grpc_authorization_authToken_Token_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_zoho_grpc_authorization_authToken_AuthorizationToken_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_zoho_grpc_authorization_authToken_AuthorizationToken_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    String[] descriptorData = {
      "\n\024token_generate.proto\022%com.zoho.grpc.au" +
      "thorization.authToken\"<\n\005Token\022\r\n\005token\030\001" +
      " \001(\t\022\022\n\nsecretData\030\002 \001(\t\022\020\n\010clientIp\030\003 \001" +
      "(\t\"7\n\022AuthorizationToken\022\021\n\tauthToken\030\001 \001" +
      "(\t\022\016\n\006expiry\030\002 \001(\0032\206\001\n\014TokenManage" +
      "r\022v\n\013getJWTToken\022,.com.zoho.grpc.authoriz" +
      "ation.authToken.Token\0329.com.zoho.grpc.aut" +
      "horization.authToken.AuthorizationTokenB\025" +
      "B\021TokenManagerProtoP\001b\006proto3"
    };
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Message types are picked by position in the schema: index 0 backs Token and index 1 backs
    // AuthorizationToken, so these indexes must follow the declaration order.
    internal_static_com_zoho_grpc_authorization_authToken_Token_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Each name is a camel-cased field name that the table pairs, in field order, with the
    // message's getter and setter methods through reflection.
    internal_static_com_zoho_grpc_authorization_authToken_Token_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zoho_grpc_authorization_authToken_Token_descriptor,
        new String[] { "Token", "SecretData", "ClientIp"});
    internal_static_com_zoho_grpc_authorization_authToken_AuthorizationToken_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_com_zoho_grpc_authorization_authToken_AuthorizationToken_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zoho_grpc_authorization_authToken_AuthorizationToken_descriptor,
        new String[] { "AuthToken", "Expiry"});
  }
}
