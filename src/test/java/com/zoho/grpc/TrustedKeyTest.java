/*
 * Checks one-time trusted keys end to end: a key is issued for a method, sent in the grpc-authkey
 * header by a client interceptor, and checked by the server once grpc.auth.enable is set as a
 * system property. Each test gets a fresh server and channel from the BeforeEach method, and the
 * AfterEach method clears the property and closes both.
 */
package com.zoho.grpc;

import static com.zoho.grpc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zoho.grpc.authentication.TrustKeyManagerGrpc;
import com.zoho.grpc.authentication.TrustedKeyGenerator;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrustedKeyTest {

    private static final Metadata.Key<String> AUTH_KEY = Metadata.Key.of("grpc-authkey", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * It is volatile because the interceptor reads it through the supplier on each call, which may
     * run on a thread other than the test's.
     */
    private volatile String keyToSend;
    private Server server;
    private ChannelManager channels;
    private ManagedChannel channel;

    @BeforeEach
    void start() throws Exception {
        int port = freePort();
        server = ServerBuilder.newSimpleServerBuilder(port).enableTrustKeyAuth().build();
        server.start();
        channels = ChannelManagerBuilder.newSimpleChannelManagerBuilder().setInterceptors(new ArrayList<>(List.of(sendHeader(AUTH_KEY, () -> keyToSend)))).build();
        channel = (ManagedChannel) channels.getChannel(HOST, port);
    }

    @AfterEach
    void stop() throws Exception {
        // Clearing the property keeps checking off for tests that don't set it.
        System.clearProperty("grpc.auth.enable");
        channels.close();
        server.stop();
    }

    @Test
    void keyLetsInOneCallToItsMethod() {
        // The key is issued before checking is switched on, so the issuing call itself needs no
        // key.
        keyToSend = issue("generate");
        System.setProperty("grpc.auth.enable", "true");

        assertFalse(generate(channel).getValue().isEmpty());
        // The same key is sent again and must now be refused, so each key admits one call only.
        assertDenied();
    }

    @Test
    void unknownKeyIsRefused() {
        System.setProperty("grpc.auth.enable", "true");
        keyToSend = "unknown";
        assertDenied();
    }

    @Test
    void keyForAnotherMethodIsRefused() {
        // A key issued for otherMethod must not admit a call to generate.
        keyToSend = issue("otherMethod");
        System.setProperty("grpc.auth.enable", "true");
        assertDenied();
    }

    private String issue(String method) {
        return new TrustedKeyGenerator(channel, "127.0.0.1", method, TrustKeyManagerGrpc.SERVICE_NAME).generate().orElseThrow();
    }

    private void assertDenied() {
        StatusRuntimeException denied = assertThrows(StatusRuntimeException.class, () -> generate(channel));
        assertEquals(Status.Code.PERMISSION_DENIED, denied.getStatus().getCode());
    }
}
