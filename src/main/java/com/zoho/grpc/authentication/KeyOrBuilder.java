/*
 * Read accessors for a protobuf message holding one string value, as text or as bytes.
 */
package com.zoho.grpc.authentication;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface KeyOrBuilder extends MessageOrBuilder {

    String getValue();

    ByteString getValueBytes();
}
