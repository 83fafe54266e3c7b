package com.zoho.grpc.log;

import com.zoho.grpc.authorization.ServiceCall;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.util.SplittableRandom;

/**
 * An interceptor which logs each request.
 * Logs the following 
 * request time, client address, method name, service name, response time(milli seconds) and grpc status code.
 *
 */
public class AccessLog implements ServerInterceptor {

	private final SplittableRandom random = new SplittableRandom();

	@Override
	public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> serverCall, Metadata metadata,
			ServerCallHandler<ReqT, RespT> serverCallHandler) {
		// The handler is started with this wrapper so that the status and attributes later read
		// through call belong to the same call.
		ServiceCall<ReqT, RespT> call = new ServiceCall<ReqT, RespT>(serverCall);
		return new AccessLogListener<ReqT, RespT>(serverCallHandler.startCall(call, metadata), call, random);
	}
}
