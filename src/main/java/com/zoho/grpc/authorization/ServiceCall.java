/*
 * Wraps a server call, forwarding every operation to the wrapped call while also remembering the
 * status passed to close.
 */
package com.zoho.grpc.authorization;

import io.grpc.Attributes;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.SecurityLevel;
import io.grpc.ServerCall;
import io.grpc.Status;

/**
 * <h3> ServiceCall </h3>
 * This is a class that receive incoming server calls and sends outgoing
 * responses.
 *
 */
public class ServiceCall<ReqT, RespT> extends ServerCall<ReqT, RespT> {
  ServerCall<ReqT, RespT> delegate;
  /**
   * Stays null until close is called on this wrapper; a close made directly on the delegate is not
   * recorded.
   */
  Status status;


  public ServiceCall(ServerCall<ReqT, RespT> serverCall) {
    this.delegate = serverCall;
  }

  @Override
  public void close(Status status, Metadata metadata) {
    // Recorded before delegating, so getStatus reflects the attempted status even if the
    // delegate's close throws.
    this.status = status;
    this.delegate.close(status, metadata);
  }

  @Override
  public MethodDescriptor<ReqT, RespT> getMethodDescriptor() {
    return delegate.getMethodDescriptor();
  }

  @Override
  public boolean isCancelled() {
    return delegate.isCancelled();
  }

  @Override
  public void request(int numMessages) {
    delegate.request(numMessages);
  }

  @Override
  public void sendHeaders(Metadata metadata) {
    delegate.sendHeaders(metadata);
  }

  @Override
  public void sendMessage(RespT message) {
    delegate.sendMessage(message);
  }

  @Override
  public Attributes getAttributes() {
    return delegate.getAttributes();
  }

  @Override
  public String getAuthority() {
    return delegate.getAuthority();
  }

  @Override
  public SecurityLevel getSecurityLevel() {
    return delegate.getSecurityLevel();
  }

  @Override
  public boolean isReady() {
    return delegate.isReady();
  }

  @Override
  public void setCompression(String compressor) {
    delegate.setCompression(compressor);
  }

  @Override
  public void setMessageCompression(boolean enabled) {
    delegate.setMessageCompression(enabled);
  }

  /**
   * Returns null for a call that has not been closed through this wrapper.
   */
  public Status getStatus() {
    return status;
  }
}
