/*
 * Client side of the TrustKeyManager generate call: it packs the stored client IP, method and
 * service into a TrustMetaInfo request, sends it over the given channel with a blocking stub, and
 * returns the key string that comes back, or an empty Optional on any failure.
 */
package com.zoho.grpc.authentication;

import io.grpc.Deadline;
import io.grpc.ManagedChannel;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrustedKeyGenerator {

    private static final Logger LOGGER = Logger.getLogger(TrustedKeyGenerator.class.getName());
    private final ManagedChannel channel;
    private final String remoteIp;
    private final String method;
    private final String service;

    public TrustedKeyGenerator(ManagedChannel channel, String remoteIp, String method, String service) {
        this.channel = channel;
        this.remoteIp = remoteIp;
        this.method = method;
        this.service = service;
    }

    public Optional<String> generate() {
        try {
            // A fresh stub with a 30-second deadline is built for each call, so a slow or
            // unreachable server ends in an exception here instead of blocking indefinitely.
            TrustKeyManagerGrpc.TrustKeyManagerBlockingStub stub = TrustKeyManagerGrpc.newBlockingStub(channel)
                    .withDeadline(Deadline.after(30L, TimeUnit.SECONDS));
            TrustMetaInfo metaInfo = TrustMetaInfo.newBuilder().setClientIp(remoteIp).setMethod(method).setService(service).build();
            Key key = stub.generate(metaInfo);
            return Optional.of(key.getValue());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to generate trusted key for " + remoteIp, e);
            return Optional.empty();
        }
    }
}
