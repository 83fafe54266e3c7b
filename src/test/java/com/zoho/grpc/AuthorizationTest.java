/*
 * Runs one mutual-TLS server with authorization on for all tests and points the client token
 * settings at it, so the same server issues tokens through its TokenManager and checks them on
 * later calls. A recording interceptor counts the grpc-auth-token values on each call. The tests
 * cover an authorized channel sending one accepted token, the refusal of missing, mismatched or
 * forged tokens, and the refusal of a token request whose signature was not made with the client
 * key.
 */
package com.zoho.grpc;

import static com.zoho.grpc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zoho.grpc.authorization.authToken.AuthTokenServiceFactory;
import com.zoho.grpc.authorization.authToken.Token;
import com.zoho.grpc.authorization.authToken.TokenManagerGrpc;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthorizationTest {

    private static final Metadata.Key<String> AUTH_TOKEN = Metadata.Key.of("grpc-auth-token", Metadata.ASCII_STRING_MARSHALLER);
    /** The number of grpc-auth-token values on each call that the server accepted. */
    private static final List<Integer> ACCEPTED_TOKEN_COUNTS = new CopyOnWriteArrayList<>();

    private static int port;
    private static Server server;

    @BeforeAll
    static void start() throws Exception {
        port = freePort();
        // AuthTokenImpl reads its token port, client certificate and client key under these keys,
        // so token requests go to this server's own port and use the test client's files.
        System.setProperty("grpc.auth.token.port", String.valueOf(port));
        System.setProperty("grpc.auth.client.cert", CLIENT_CERT.getPath());
        System.setProperty("grpc.auth.client.key", CLIENT_KEY.getPath());
        ServerInterceptor recordToken = new ServerInterceptor() {
            @Override
            public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                    ServerCallHandler<ReqT, RespT> next) {
                Iterable<String> tokens = headers.getAll(AUTH_TOKEN);
                // Calls without the header add nothing, so the list counts only calls that carried
                // a token.
                if (tokens != null) {
                    ACCEPTED_TOKEN_COUNTS.add((int) StreamSupport.stream(tokens.spliterator(), false).count());
                }
                return next.startCall(call, headers);
            }
        };
        server = ServerBuilder.newMutualSecureServerBuilder(port, SERVER_CERT, SERVER_KEY, CA, false)
                .setInterceptors(new ArrayList<>(List.of(recordToken)))
                .enableAuthorization()
                .build();
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void eachAuthorizedChannelSendsOneTokenThatTheServerAccepts() throws Exception {
        ChannelManager channels = ChannelManagerBuilder.newMutualSecureChannelManagerBuilder(CLIENT_CERT, CLIENT_KEY, CA)
                .enableAuthorization().build();
        try {
            // Two host names give two channels, and each call must carry exactly one token value,
            // which gives [1, 1].
            assertFalse(generate(channels.getChannel("127.0.0.1", port)).getValue().isEmpty());
            assertFalse(generate(channels.getChannel(HOST, port)).getValue().isEmpty());
            assertEquals(List.of(1, 1), ACCEPTED_TOKEN_COUNTS);
        } finally {
            channels.close();
        }
    }

    @Test
    void missingAlteredOrForgedTokensAreRefused() throws Exception {
        String jwt = AuthTokenServiceFactory.getTokenProvider().getClientToken("data", HOST, "127.0.0.1").getAuthToken();
        String otherIp = Base64.getEncoder().encodeToString("127.0.0.2".getBytes());
        String[] parts = jwt.split("\\.");
        // Keeps the genuine header and payload but replaces the signature with 32 bytes, the
        // length of an HMAC-SHA256 signature, that the server never computed.
        String forged = parts[0] + "." + parts[1] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]);

        // A null supplier value means the call sends no header at all.
        assertDenied(callWithToken(null));
        assertDenied(callWithToken(otherIp + "." + jwt));
        assertDenied(callWithToken(Base64.getEncoder().encodeToString("127.0.0.1".getBytes()) + "." + forged));
    }

    @Test
    void tokenRequestWithAnotherSignatureIsRefused() throws Exception {
        ChannelManager channels = ChannelManagerBuilder.newMutualSecureChannelManagerBuilder(CLIENT_CERT, CLIENT_KEY, CA).build();
        try {
            // The token field holds 64 bytes that are not a signature of "data" by the client key,
            // and this channel has no authorization of its own.
            Token token = Token.newBuilder().setSecretData("data").setClientIp("127.0.0.1")
                    .setToken(Base64.getEncoder().encodeToString(new byte[64])).build();
            assertDenied(() -> TokenManagerGrpc.newBlockingStub(channels.getChannel(HOST, port))
                    .withDeadlineAfter(10, TimeUnit.SECONDS).getJWTToken(token));
        } finally {
            channels.close();
        }
    }

    private static org.junit.jupiter.api.function.Executable callWithToken(String authToken) {
        return () -> {
            // Each call gets a new channel whose only interceptor sends the given value as
            // grpc-auth-token, and the channel is closed once the call ends.
            ChannelManager channels = ChannelManagerBuilder.newMutualSecureChannelManagerBuilder(CLIENT_CERT, CLIENT_KEY, CA)
                    .setInterceptors(new ArrayList<>(List.of(sendHeader(AUTH_TOKEN, () -> authToken)))).build();
            try {
                generate(channels.getChannel(HOST, port));
            } finally {
                channels.close();
            }
        };
    }

    private static void assertDenied(org.junit.jupiter.api.function.Executable call) {
        StatusRuntimeException denied = assertThrows(StatusRuntimeException.class, call);
        assertEquals(Status.Code.PERMISSION_DENIED, denied.getStatus().getCode());
    }
}
