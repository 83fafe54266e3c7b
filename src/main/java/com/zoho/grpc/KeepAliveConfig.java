/*
 * Holds client keep-alive settings that ChannelManager copies into each new channel, but only when
 * keepAlive is enabled; the setters apply no checks.
 */
package com.zoho.grpc;

public class KeepAliveConfig {

    private boolean keepAlive = false;
    private boolean noCallKeepAlive = false;
    /**
     * By default there are 50 seconds between keep-alive pings, and 10 seconds to wait for a ping
     * reply before the connection is treated as dead.
     */
    private long requestIntervalMs = 50000L;
    private long requestTimeoutMs = 10000L;
    /**
     * Stored and exposed through its getter, but ChannelManager does not read it when building
     * channels.
     */
    private long keepAliveMinIntervalMs = 30000L;

    public void enableKeepAlive() {
        keepAlive = true;
    }

    public void disableKeepAlive() {
        keepAlive = false;
    }

    public void enableNoCallKeepAlive() {
        noCallKeepAlive = true;
    }

    public void disableNoCallKeepAlive() {
        noCallKeepAlive = false;
    }

    public void setRequestIntervalMs(long requestIntervalMs) {
        this.requestIntervalMs = requestIntervalMs;
    }

    public void setRequestTimeoutMs(long requestTimeoutMs) {
        this.requestTimeoutMs = requestTimeoutMs;
    }

    public void setKeepAliveMinIntervalMs(long keepAliveMinIntervalMs) {
        this.keepAliveMinIntervalMs = keepAliveMinIntervalMs;
    }

    boolean isKeepAliveEnabled() {
        return keepAlive;
    }

    boolean isNoCallKeepAliveEnabled() {
        return noCallKeepAlive;
    }

    long getRequestIntervalMs() {
        return requestIntervalMs;
    }

    long getRequestTimeoutMs() {
        return requestTimeoutMs;
    }

    long getKeepAliveMinIntervalMs() {
        return keepAliveMinIntervalMs;
    }
}
