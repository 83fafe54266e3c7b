package com.zoho.grpc;

import static com.zoho.grpc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zoho.grpc.authentication.TrustKeyManagerGrpc;
import com.zoho.grpc.authentication.TrustedKeyGenerator;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrustedKeyTest {

    private static final Metadata.Key<String> AUTH_KEY = Metadata.Key.of("grpc-authkey", Metadata.ASCII_STRING_MARSHALLER);

    private volatile String keyToSend;
    private Server server;
    private ChannelManager channels;
    private ManagedChannel channel;

    @BeforeEach
    void start() throws Exception {
        int port = freePort();
        server = ServerBuilder.newSimpleServerBuilder(port).enableTrustKeyAuth().build();
        server.start();
        ClientInterceptor sendKey = new ClientInterceptor() {
            @Override
            public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                    CallOptions callOptions, Channel next) {
                return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
                    @Override
                    public void start(Listener<RespT> responseListener, Metadata headers) {
                        if (keyToSend != null) {
                            headers.put(AUTH_KEY, keyToSend);
                        }
                        super.start(responseListener, headers);
                    }
                };
            }
        };
        channels = ChannelManagerBuilder.newSimpleChannelManagerBuilder().setInterceptors(new ArrayList<>(List.of(sendKey))).build();
        channel = (ManagedChannel) channels.getChannel(HOST, port);
    }

    @AfterEach
    void stop() throws Exception {
        System.clearProperty("grpc.auth.enable");
        channels.close();
        server.stop();
    }

    @Test
    void keyLetsInOneCallToItsMethod() {
        keyToSend = issue("generate");
        System.setProperty("grpc.auth.enable", "true");

        assertFalse(generate(channel).getValue().isEmpty());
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
