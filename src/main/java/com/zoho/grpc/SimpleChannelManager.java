/*
 * Gives the channel manager Netty channel builders for the target that use plaintext, without TLS.
 */
package com.zoho.grpc;

import io.grpc.netty.NettyChannelBuilder;

class SimpleChannelManager extends ChannelManager {

    @Override
    NettyChannelBuilder getBuilder(String authority) {
        NettyChannelBuilder channelBuilder = NettyChannelBuilder.forTarget(authority);
        channelBuilder.usePlaintext();
        return channelBuilder;
    }
}
