/*
 * Validates each request message before the handler sees it. It flattens the protobuf message with
 * MessageParser and runs ConfigurationValidator, then either audits and forwards the message or
 * closes the call with PERMISSION_DENIED. A rejection sets a blocked flag that later suppresses
 * the half-close, so the handler is not driven on a call that is already closed. Auditing is best
 * effort and cannot block a request.
 */
package com.zoho.grpc.authorization;

import com.google.protobuf.Message;
import com.zoho.grpc.GrpcAuditImpl;
import com.zoho.grpc.authorization.audit.GrpcAuditInfo;
import com.zoho.grpc.authorization.audit.GrpcAuditProvider;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.Status;

import java.net.SocketAddress;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <h3> ServiceCallListener </h3>
 * This class is used to Listen the incoming server request messages on the gPRC request.
 *
 */
public class ServiceCallListener<ReqT, RespT> extends ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT> {
  
  private static final Logger LOGGER = Logger.getLogger(ServiceCallListener.class.getName());
  /**
   * Set on a rejection or a validation error and never cleared, so it covers the rest of the call.
   */
  private boolean isBlocked = false;
  private ServerCall.Listener<ReqT> listener;
  private ServerCall<ReqT, RespT> serverCall;
  private Metadata metadata;
  private GrpcAuditProvider auditProvider;

  /**
   * Only the delegate is set; serverCall, metadata and auditProvider stay null.
   */
  protected ServiceCallListener(ServerCall.Listener<ReqT> listener) {
    super(listener);
    this.listener = listener;
  }

  protected ServiceCallListener(ServerCall.Listener<ReqT> listener, ServerCall<ReqT, RespT> serverCall,
                                Metadata metadata, GrpcAuditProvider auditProvider) {
    super(listener);
    this.listener = listener;
    this.serverCall = serverCall;
    this.metadata = metadata;
    this.auditProvider = auditProvider;
  }

  @Override
  public void onMessage(ReqT message) {
    // Assumes request messages are protobuf messages; the cast sits outside the try, so a
    // non-protobuf request throws before any validation runs.
    Message protobufMessage = (Message)message;
    String methodName = this.serverCall.getMethodDescriptor().getFullMethodName();
    try {
      // Parsing failures, such as nesting beyond the configured level limit, fall into the catch
      // below and reject the call.
      Map<String, Object> fieldVsValue = MessageParser.parseMessageToMap(protobufMessage);
      if (new ConfigurationValidator(fieldVsValue, methodName, this.metadata).isValidServiceCall()) {
          // The audit runs before forwarding, so an accepted request is audited even if the
          // handler later fails.
          auditRequest(methodName, fieldVsValue);
          super.onMessage(message);
          return;
      }
      this.isBlocked = true;
      // The rejection reason is read back from the request metadata under VALIDATION_RESULT_KEY;
      // it is null if nothing was stored there.
      String description = metadata.get(Metadata.Key.of(ConfigurationValidator.VALIDATION_RESULT_KEY, Metadata.ASCII_STRING_MARSHALLER));
      // The message is not forwarded, so the handler never receives it; the request metadata is
      // sent back as the trailers.
      this.serverCall.close(Status.PERMISSION_DENIED.withDescription(description), this.metadata);
    } catch (Exception e) {
      this.isBlocked = true;
      String errMsg = "Exception occurred while validating service: " + methodName
                 + " Reason: " + e.getMessage();
      LOGGER.log(Level.WARNING, errMsg, e);
      this.serverCall.close(Status.PERMISSION_DENIED.withDescription(errMsg), this.metadata);
    }

  }

  @Override
  public void onHalfClose() {
    // Forwarding the half-close after closing would let the handler act on a call that has already
    // been closed.
    if (this.isBlocked) {
      LOGGER.log(Level.FINE, "Swallowing halfClose as security error has closed the connection");
      return;
    }
    super.onHalfClose();
  }

  private void auditRequest(String fullMethodName, Map<String, Object> grpcFields) {
    try {
      // For "pkg.Svc/Get", the service name is "pkg.Svc", and the last split part, "Get", is the
      // method name used for the audit lookups.
      String serviceName = MethodDescriptor.extractFullServiceName(fullMethodName);
      String[] methodName = fullMethodName.split("/");
      String method = methodName[methodName.length-1];
      // A missing remote address makes toString throw, which the catch turns into a log entry
      // instead of a failed request.
      SocketAddress ipAddress = serverCall.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
      GrpcAuditInfo serverAudit = new GrpcAuditInfo();
      serverAudit.setUserIp(ipAddress.toString());
      serverAudit.setServiceName(serviceName);
      serverAudit.setMethodName(method);
      serverAudit.setModule(auditProvider.getModule(method));
      serverAudit.setOperation(auditProvider.getProperty(method));
      serverAudit.setDescription(auditProvider.getGrpcDescription(method, grpcFields));
      GrpcAuditImpl auditImpl = new GrpcAuditImpl();
      auditImpl.addApiAudit(serverAudit);
    } catch (Exception e) {
      LOGGER.info("Exception occured while audit client call "+e);
    }

  }
}
