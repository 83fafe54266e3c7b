/*
 * Server interceptor that loads the security file once, at construction, and wraps each incoming
 * call so that its request messages are validated before they reach the handler.
 */
package com.zoho.grpc.authorization;

import com.zoho.grpc.authorization.audit.GrpcAuditProvider;
import com.zoho.grpc.authorization.parser.SecurityFileParser;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * <h3> SecurityInterceptor </h3>
 * This is a class that is used to intercept the gRPC request and validate it accordingly.
 *
 */
public class SecurityInterceptor implements ServerInterceptor {
  /**
   * Static, so every interceptor instance and the validation rules read the same service and regex
   * settings; constructing a second interceptor parses into this same object.
   */
  static final SecurityProperties PROPS = new SecurityProperties();
  private String confPath;
  private GrpcAuditProvider auditProvider;

  public SecurityInterceptor(String confPath) {
    this.confPath = confPath;

    SecurityFileParser parser = new SecurityFileParser(PROPS, confPath);
    parser.parse();
    this.auditProvider = GrpcAuditProvider.getInstance(confPath);
    
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> serverCall, Metadata metadata, ServerCallHandler<ReqT, RespT> serverCallHandler) {
    // The call is wrapped before startCall so that the handler and the listener share the wrapper
    // that records the closing status.
    ServiceCall<ReqT, RespT> call = new ServiceCall<ReqT, RespT>(serverCall);
    ServerCall.Listener<ReqT> listener = serverCallHandler.startCall(call, metadata);
    return new ServiceCallListener<ReqT, RespT>(listener, call, metadata, auditProvider);

  }

}
