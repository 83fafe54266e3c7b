/*
 * A server variant that listens on its port over plain connections, without TLS.
 */
package com.zoho.grpc;

import io.grpc.netty.NettyServerBuilder;

class SimpleServer extends Server {

    SimpleServer(int port) {
        super(port);
    }

    @Override
    protected NettyServerBuilder getServerBuilder() {
        return NettyServerBuilder.forPort(port);
    }
}
