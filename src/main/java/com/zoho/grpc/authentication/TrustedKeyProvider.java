/*
 * Server side of the TrustKeyManager generate call: it takes the client IP, service and method
 * from the request, builds a TrustedKey from them, and answers with that key's token wrapped in a
 * Key message. Any exception is logged and sent to the client as an INTERNAL status that names the
 * three request values, which a blocking stub on the caller's side raises as an exception.
 */
package com.zoho.grpc.authentication;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TrustedKeyProvider extends TrustKeyManagerGrpc.TrustKeyManagerImplBase {

    private static final Logger LOGGER = Logger.getLogger(TrustedKeyProvider.class.getName());

    @Override
    public void generate(TrustMetaInfo request, StreamObserver<Key> responseObserver) {
        String remoteIp = request.getClientIp();
        String service = request.getService();
        String method = request.getMethod();
        try {
            TrustedKey key = new TrustedKey(remoteIp, service, method);
            String grpcToken = key.generateToken();
            Key grpcKey = Key.newBuilder().setValue(grpcToken).build();
            // onNext is followed by onCompleted so the unary call ends with its single response.
            responseObserver.onNext(grpcKey);
            responseObserver.onCompleted();
        } catch (Exception e) {
            String errMsg = "Failed to generate trusted key for IP:" + remoteIp
                    + ", Service:" + service + ", Method:" + method;
            LOGGER.log(Level.WARNING, errMsg, e);
            responseObserver.onError(Status.INTERNAL.withDescription(errMsg).asRuntimeException());
        }
    }
}
