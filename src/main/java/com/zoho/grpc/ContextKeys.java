package com.zoho.grpc;

import io.grpc.Context;

/**
 * Keys under which the authentication interceptor publishes client identity. Both hold "" when the
 * call has no TLS session.
 */
public class ContextKeys {
    /**
     * A context key to retrieve the organizational unit of the requesting client. This will be
     * present only for mutual authentication enabled gRPC servers.
     */
    public static final Context.Key<String> CLIENT_SERVICE = Context.key("clientService");

    /**
     * A context key to retrieve the Common Name of the requesting client. This will be
     * present only for mutual authentication enabled gRPC servers.
     */
    public static final Context.Key<String> COMMON_NAME = Context.key("commonName");
}
