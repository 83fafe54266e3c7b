package com.zoho.grpc.log;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.zoho.grpc.authorization.ServiceCall;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.net.SocketAddress;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An interceptor which logs each request.
 * Logs the following 
 * request time, client address, method name, service name, response time(milli seconds) and grpc status code.
 *
 */
public class AccessLog implements ServerInterceptor {

	private static final Logger LOGGER = Logger.getLogger(AccessLog.class.getName());

	private static final String SEPERATOR = ", ";
	/**
	 * Writes the request time in brackets as day/abbreviated
	 * month/year:hours:minutes:seconds.millis, then the zone offset.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter
			.ofPattern("'['dd/MMM/yyyy:HH:mm:ss.SSS Z']'");
	
	long startTime =0;
	long endTime =0;

	
	@Override
	public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> serverCall, Metadata metadata,
			ServerCallHandler<ReqT, RespT> serverCallHandler) {
		
		// One buffer per call builds the whole line: time, address, method and service on onReady,
		// then duration and status on completion or cancel.
		StringBuilder sb = new StringBuilder(300);
		ZonedDateTime dateTime = ZonedDateTime.now();
		// The handler is started with this wrapper so that the status and attributes later read
		// through call belong to the same call.
		ServiceCall<ReqT, RespT> call = new ServiceCall<ReqT, RespT>(serverCall);
		return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(serverCallHandler.startCall(call, metadata)) {

			@Override
			public void onMessage(ReqT message) {
				Message  protobufMessage = ((Message) message);
				super.onMessage(message);
			}

			@Override
			public void onComplete() {
				// Taken before delegating, so the handler's own completion work is not counted in
				// the duration.
				endTime = System.currentTimeMillis();
				super.onComplete();
				generateCompleteLog();
			}

			@Override
			public void onCancel() {
				// Cancelled calls also produce a log line.
				endTime = System.currentTimeMillis();
				super.onCancel();
				generateCompleteLog();
			}

			@Override
			public void onReady() {
				// Duration is measured from this point, not from dateTime when the request
				// arrived.
				startTime = System.currentTimeMillis();
				generateLog();
				super.onReady();
			}

			
			/**
			 * Log time at which request received.
			 */
			private void setRequestedTime() {
				String formattedValue = DATE_TIME_FORMATTER.format(dateTime);
				sb.append(formattedValue);
				sb.append(SEPERATOR);
			}

			/**
			 * Log grpc status code of the request.
			 */
			private void setResponseCode()
			{
				sb.append(call.getStatus().getCode());
			}
			
			/**
			 *Log the response time of the request.
			 */
			private void setResponseTime()
			{
				// Both times are in milliseconds; 1500 at onReady and 1620 at completion logs
				// "120ms".
				long reponseTime = endTime - startTime;
				sb.append(reponseTime+"ms");
				sb.append(SEPERATOR);
			}
			
			/**
			 * Log requested client's IP address.
			 */
			private void setRequestAddress() {
				SocketAddress ipAddress = (SocketAddress) call.getAttributes()
						.get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
				sb.append(ipAddress.toString());
				sb.append(SEPERATOR);
			}

			/**
			 * Log requested method descriptor.
			 */
			private void setMethodDetails() {

				String fullMethodName = call.getMethodDescriptor().getFullMethodName();
				// For "demo.Greeter/SayHello" the last segment "SayHello" is the method, and
				// extractFullServiceName gives "demo.Greeter".
				String[] methodName = fullMethodName.split("/");
				call.getMethodDescriptor();
				String serviceName = MethodDescriptor.extractFullServiceName(fullMethodName);
				sb.append(methodName[methodName.length - 1]);
				sb.append(SEPERATOR);
				sb.append(serviceName);
				sb.append(SEPERATOR);
			}

			/**
			 * Logs method parameters passed in the method.
			 * @param protobufMessage
			 */
			private void setMethodParams(Message  protobufMessage)
			{
				Map<Descriptors.FieldDescriptor, Object> grpcFields = protobufMessage.getAllFields();
				sb.append(grpcFields.toString());
				sb.append(SEPERATOR);
				
			}
			
			/**
			 * Method generates request related logs
			 */
			private void generateLog()
			{
				setRequestedTime();
				setRequestAddress();
				setMethodDetails();
			}
		
			
			/**
			 * Methods generates response related logs
			 */
			private void generateCompleteLog()
			{
				setResponseTime();
				setResponseCode();
				LOGGER.log(Level.INFO,sb.toString());
			}
		};
	}

	
}
