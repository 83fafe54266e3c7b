/*
 * Writes access-log lines for a gRPC server call through java.util.logging while passing every
 * listener event on to the delegate. The constructor records the start time and a random call id,
 * then builds a header of timestamp, call id, remote address, method and service; for non-unary
 * calls that header is logged at once. Each incoming message bumps a counter. Client-streaming and
 * bidi messages get their own throttled log line, while other calls append the message's field
 * names to the pending detail. On completion or cancel the header is rebuilt, and elapsed time,
 * message count and status are appended and logged.
 */
package com.zoho.grpc.log;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.zoho.grpc.authorization.ServiceCall;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Grpc;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.Status;

import java.net.SocketAddress;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

/** a class to handle call required for access logs */
public class AccessLogListener<ReqT, RespT> extends ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT> {

  private static final Logger LOGGER = Logger.getLogger(AccessLog.class.getName());
  private static final String SEPERATOR = ", ";
  /**
   * Wraps the timestamp in square brackets, with milliseconds and the zone offset.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("'['dd/MMM/yyyy:HH:mm:ss.SSS Z']'");

  private long startTime = 0;
  private long endTime = 0;
  private StringJoiner logDetail;
  private ServiceCall<ReqT, RespT> call;
  private MethodDescriptor.MethodType methodType;
  private int callId;
  private ZonedDateTime lastLoggedTime;
  private volatile int count = 0;

  protected AccessLogListener(ServerCall.Listener<ReqT> delegate, ServiceCall<ReqT, RespT> call, SplittableRandom random) {
    super(delegate);
    Objects.requireNonNull(call, "Server Call argument cannot be null");
    Objects.requireNonNull(random, "Random object is needed to create requestId");
    startTime = System.currentTimeMillis();
    // The id lies in [0, Integer.MAX_VALUE) and ties per-message lines to the call's start and end
    // lines.
    callId = random.nextInt(0, Integer.MAX_VALUE);
    this.call = call;
    // Must run after call is set, because the header reads the call's attributes and method
    // descriptor.
    initializeLog();
    methodType = call.getMethodDescriptor().getType();
    if (!methodType.equals(MethodDescriptor.MethodType.UNARY)) {
      LOGGER.log(Level.INFO, logDetail.toString());
    }
  }

  @Override
  public void onMessage(ReqT message) {
    super.onMessage(message);
    count++;
    // Only client-streaming, bidi and unknown method types reach this branch.
    if (!methodType.equals(MethodDescriptor.MethodType.UNARY) && !methodType.equals(MethodDescriptor.MethodType.SERVER_STREAMING)) {
      ZonedDateTime currentTime = ZonedDateTime.now();
      StringJoiner messageDetail = new StringJoiner(SEPERATOR);
      String formattedValue = DATE_TIME_FORMATTER.format(currentTime);
      messageDetail.add(formattedValue);
      messageDetail.add(String.valueOf(callId));
      messageDetail.add(fetchParams(message));
      messageDetail.add(String.valueOf(count));
      // Messages are logged at most about once a second, e.g. arrivals at 0, 400 and 1200 ms log
      // the first and third; skipped messages still raise the count shown in the next line.
      if (lastLoggedTime == null || Duration.between(currentTime, lastLoggedTime).abs().toMillis() > 1000) {
        lastLoggedTime = currentTime;
        LOGGER.log(Level.INFO, messageDetail.toString());
      }
    } else {
      logDetail.add(fetchParams(message));
    }
  }

  @Override
  public void onComplete() {
    // Rebuilds the header with a fresh timestamp, so anything appended earlier is replaced.
    initializeLog();
    // Taken before the delegate runs, so the delegate's completion work is not in the response
    // time.
    endTime = System.currentTimeMillis();
    super.onComplete();
    generateCompleteLog();
  }

  @Override
  public void onCancel() {
    initializeLog();
    endTime = System.currentTimeMillis();
    super.onCancel();
    generateCompleteLog();
  }

  private void setRequestedTime() {
    String formattedValue = DATE_TIME_FORMATTER.format(ZonedDateTime.now());
    logDetail.add(formattedValue);
  }

  private void setResponseCode() {
    Status status = call.getStatus();
    // A missing status is logged as UNKNOWN.
    status = status == null ? Status.UNKNOWN : status;
    logDetail.add(status.getCode().name());
  }


  private void setResponseTime() {
    // Wall-clock span from construction, e.g. start 1500 and end 1730 give "230ms".
    long reponseTime = endTime - startTime;
    logDetail.add(reponseTime + "ms");
  }

  private void setRequestAddress() {
    SocketAddress ipAddress = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
    logDetail.add(ipAddress.toString());
  }

  private void setMethodDetails() {
    String fullMethodName = call.getMethodDescriptor().getFullMethodName();
    // A full name such as "pkg.Service/Method" yields "Method" as the last piece and "pkg.Service"
    // as the service.
    String[] methodName = fullMethodName.split("/");
    String serviceName = MethodDescriptor.extractFullServiceName(fullMethodName);
    logDetail.add(methodName[methodName.length - 1]);
    logDetail.add(serviceName);
  }

  private String fetchParams(ReqT message) {
    if (message instanceof Message) {
      Message protobufMessage = (Message) message;
      Map<Descriptors.FieldDescriptor, Object> grpcFields = protobufMessage.getAllFields();
      // Logs only the populated field descriptors, not their values; a message with no set fields
      // gives "[]".
      return grpcFields.keySet().toString();
    }
    return "[Unable to parse message: " + message.toString() + "]";
  }

  private void initializeLog() {
    logDetail = new StringJoiner(SEPERATOR);
    setRequestedTime();
    logDetail.add(String.valueOf(callId));
    setRequestAddress();
    setMethodDetails();
  }

  /**
   * Final line order: header, elapsed time, message count, status code.
   */
  private void generateCompleteLog() {
    setResponseTime();
    logDetail.add(String.valueOf(count));
    setResponseCode();
    LOGGER.log(Level.INFO, logDetail.toString());

  }

}
