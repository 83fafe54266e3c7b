/*
 * Starts real gRPC servers on free local ports and checks, through the library's builders and
 * channel manager, that calls succeed over plaintext, TLS and mutual TLS. Each test builds a
 * Server and a ChannelManager, makes calls through the test-support helpers, and stops both in a
 * finally block so ports and threads are released even when an assertion fails. The tests cover
 * restarting a server and reopening channels, supplying services through a
 * BindableServiceProvider, and the order in which caller-supplied interceptors and transport
 * filters run. One test needs no server and only checks that RejectionHandler runs work a full
 * pool turns away.
 */
package com.zoho.grpc;

import static com.zoho.grpc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zoho.grpc.authentication.Key;
import com.zoho.grpc.authentication.TrustKeyManagerGrpc;
import com.zoho.grpc.authentication.TrustMetaInfo;
import com.zoho.grpc.authentication.TrustedKeyGenerator;
import com.zoho.grpc.authentication.TrustedKeyProvider;

import io.grpc.Attributes;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerInterceptor;
import io.grpc.ServerTransportFilter;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TransportTest {

    @Test
    void plaintextServerRestartsAndChannelsReopen() throws Exception {
        int port = freePort();
        Server server = ServerBuilder.newSimpleServerBuilder(port).enableTrustKeyAuth().build();
        server.start();
        ChannelManager channels = ChannelManagerBuilder.newSimpleChannelManagerBuilder().build();
        try {
            ManagedChannel channel = (ManagedChannel) channels.getChannel(HOST, port);
            // The generator returns an Optional, so a key that was issued shows up as present.
            assertTrue(new TrustedKeyGenerator(channel, "127.0.0.1", "generate", TrustKeyManagerGrpc.SERVICE_NAME).generate().isPresent());

            server.stop();
            server.start();
            // The same channel is reused across the restart, so this shows it reconnects to the
            // new listener on its own.
            assertFalse(generate(channel).getValue().isEmpty());
            // A second server on the port that is still held by the first must fail at start with
            // an IOException.
            assertThrows(IOException.class, ServerBuilder.newSimpleServerBuilder(port).build()::start);

            // Closing a single host and port shuts down only that channel, and the next getChannel
            // for the same address builds a new one rather than returning the closed instance.
            channels.close(HOST, port);
            assertTrue(channel.isShutdown());
            Channel reopened = channels.getChannel(HOST, port);
            assertNotSame(channel, reopened);
            assertFalse(generate(reopened).getValue().isEmpty());
        } finally {
            channels.close();
            server.stop();
        }
        // Each start's listener and worker threads end when the server stops or fails to start.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by name prefix with the port in it, so only this test's threads
            // are checked. Each is given up to 10 seconds to end after its server stops, including
            // the one whose second start failed.
            if (thread.getName().startsWith("grpc-listener-" + port + "-") || thread.getName().startsWith("grpc-server-worker-" + port + "-")) {
                thread.join(TimeUnit.SECONDS.toMillis(10));
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    @Test
    void servicesComeFromServiceLoaderOrTheCallersProvider() throws Exception {
        int port = freePort();
        Server loaded = ServerBuilder.newSimpleServerBuilder(port).build();
        loaded.start();
        ChannelManager channels = ChannelManagerBuilder.newSimpleChannelManagerBuilder().build();
        try {
            assertFalse(generate(channels.getChannel(HOST, port)).getValue().isEmpty());
        } finally {
            loaded.stop();
        }

        // This provider returns its own TrustedKeyProvider, whose generate always answers "from
        // provider". Seeing that value proves the provider's service replaced the default.
        BindableServiceProvider provider = new BindableServiceProvider() {
            @Override
            public List<io.grpc.BindableService> getServices() {
                return List.of(new TrustedKeyProvider() {
                    @Override
                    public void generate(TrustMetaInfo request, StreamObserver<Key> responseObserver) {
                        responseObserver.onNext(Key.newBuilder().setValue("from provider").build());
                        responseObserver.onCompleted();
                    }
                });
            }

            @Override
            public List<com.zoho.grpc.authorization.audit.GrpcAudit> getProviders() {
                return List.of();
            }
        };
        Server provided = ServerBuilder.newSimpleServerBuilder(port).setBindableServiceProvider(provider).build();
        provided.start();
        try {
            assertEquals("from provider", generate(channels.getChannel(HOST, port)).getValue());
        } finally {
            channels.close();
            provided.stop();
        }
    }

    @Test
    void callersOptionsSeeAndRunTheCall() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        AtomicInteger serverRuns = new AtomicInteger();
        AtomicInteger clientRuns = new AtomicInteger();
        KeepAliveConfig keepAlive = new KeepAliveConfig();
        keepAlive.enableKeepAlive();
        keepAlive.enableNoCallKeepAlive();
        // Keep-alive pings are sent every 20000 ms with a 5000 ms timeout. The server accepts
        // pings no more often than every 10000 ms, which is shorter than the client's interval, so
        // the client's pings are within what the server allows.
        keepAlive.setRequestIntervalMs(20000);
        keepAlive.setRequestTimeoutMs(5000);
        keepAlive.setKeepAliveMinIntervalMs(10000);

        int port = freePort();
        Server server = ServerBuilder.newSimpleServerBuilder(port)
                .setInterceptors(new ArrayList<>(List.of(serverInterceptor("server A", seen), serverInterceptor("server B", seen))))
                .setTransportFilters(List.of(new ServerTransportFilter() {
                    @Override
                    public Attributes transportReady(Attributes transportAttrs) {
                        seen.add("transport");
                        return transportAttrs;
                    }
                }))
                .setKeepAliveConfig(keepAlive)
                .setWorkerCount(3)
                .setGrpcCallExecutor(counting(serverRuns))
                .build();
        server.start();
        ChannelManager channels = ChannelManagerBuilder.newSimpleChannelManagerBuilder()
                .setInterceptors(new ArrayList<>(List.of(clientInterceptor("client A", seen), clientInterceptor("client B", seen))))
                .setKeepAliveConfig(keepAlive)
                .setWorkerCount(3)
                .setGrpcCallExecutor(counting(clientRuns))
                .build();
        try {
            Key key = TrustKeyManagerGrpc.newFutureStub(channels.getChannel(HOST, port)).generate(request("127.0.0.1", "generate")).get(10, TimeUnit.SECONDS);
            assertFalse(key.getValue().isEmpty());
            // The expected order: both client interceptors run in list order when the call is
            // made, then the transport filter once the connection is ready, then the server
            // interceptors in list order when the call arrives.
            assertEquals(List.of("client A", "client B", "transport", "server A", "server B"), seen);
            assertTrue(serverRuns.get() > 0);
            assertTrue(clientRuns.get() > 0);
        } finally {
            channels.close();
            server.stop();
        }
    }

    @Test
    void defaultCallExecutorHandsOverflowToRejectionHandler() throws Exception {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), new RejectionHandler());
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch overflowRan = new CountDownLatch(1);
        try {
            executor.execute(() -> awaitQuietly(release));
            executor.execute(overflowRan::countDown);
            assertTrue(overflowRan.await(10, TimeUnit.SECONDS));
        } finally {
            // Releasing the latch lets the first task finish, so shutdown can end the pool's only
            // thread.
            release.countDown();
            executor.shutdown();
        }
    }

    @Test
    void tlsServersServeChannelsThatTrustTheirCa() throws Exception {
        int port = freePort();
        int reloadingPort = freePort();
        Server server = ServerBuilder.newSecureServerBuilder(port, SERVER_CERT, SERVER_KEY).build();
        Server reloading = ServerBuilder.newSecureServerBuilder(reloadingPort, SERVER_CERT, SERVER_KEY, 1).build();
        server.start();
        reloading.start();
        ChannelManager caFile = ChannelManagerBuilder.newSecureChannelManagerBuilder(CA).build();
        ChannelManager trustManagers = ChannelManagerBuilder.newSecureChannelManagerBuilder(trustManagers()).build();
        try {
            assertFalse(generate(caFile.getChannel(HOST, port)).getValue().isEmpty());
            assertFalse(generate(trustManagers.getChannel(HOST, port)).getValue().isEmpty());
            assertFalse(generate(caFile.getChannel(HOST, reloadingPort)).getValue().isEmpty());
        } finally {
            caFile.close();
            trustManagers.close();
            server.stop();
            reloading.stop();
        }
    }

    @Test
    void mutualTlsServersCheckClientCertificates() throws Exception {
        int requiredPort = freePort();
        int optionalPort = freePort();
        int reloadingPort = freePort();
        Server required = ServerBuilder.newMutualSecureServerBuilder(requiredPort, SERVER_CERT, SERVER_KEY, CA, false).build();
        Server optional = ServerBuilder.newMutualSecureServerBuilder(optionalPort, SERVER_CERT, SERVER_KEY, CA, true).build();
        Server reloading = ServerBuilder.newMutualSecureServerBuilder(reloadingPort, SERVER_CERT, SERVER_KEY, CA, false, 1).build();
        required.start();
        optional.start();
        reloading.start();
        ChannelManager withoutCertificate = ChannelManagerBuilder.newSecureChannelManagerBuilder(CA).build();
        ChannelManager withCaFile = ChannelManagerBuilder.newMutualSecureChannelManagerBuilder(CLIENT_CERT, CLIENT_KEY, CA).build();
        ChannelManager withTrustManagers = ChannelManagerBuilder.newMutualSecureChannelManagerBuilder(CLIENT_CERT, CLIENT_KEY, trustManagers()).build();
        try {
            StatusRuntimeException refused = assertThrows(StatusRuntimeException.class,
                    () -> generate(withoutCertificate.getChannel(HOST, requiredPort)));
            // The failed handshake reaches the caller as UNAVAILABLE rather than as an
            // authentication status.
            assertEquals(Status.Code.UNAVAILABLE, refused.getStatus().getCode());
            assertFalse(generate(withCaFile.getChannel(HOST, requiredPort)).getValue().isEmpty());
            assertFalse(generate(withoutCertificate.getChannel(HOST, optionalPort)).getValue().isEmpty());
            assertFalse(generate(withTrustManagers.getChannel(HOST, reloadingPort)).getValue().isEmpty());
        } finally {
            withoutCertificate.close();
            withCaFile.close();
            withTrustManagers.close();
            required.stop();
            optional.stop();
            reloading.stop();
        }
    }

    private static ServerInterceptor serverInterceptor(String name, List<String> seen) {
        // Records its name when a call arrives and then passes the call on unchanged, so the list
        // shows the order in which interceptors ran.
        return new ServerInterceptor() {
            @Override
            public <ReqT, RespT> io.grpc.ServerCall.Listener<ReqT> interceptCall(io.grpc.ServerCall<ReqT, RespT> call,
                    io.grpc.Metadata headers, io.grpc.ServerCallHandler<ReqT, RespT> next) {
                seen.add(name);
                return next.startCall(call, headers);
            }
        };
    }

    private static ClientInterceptor clientInterceptor(String name, List<String> seen) {
        // Records its name when a call is made and then creates the call on the next channel
        // unchanged.
        return new ClientInterceptor() {
            @Override
            public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                    CallOptions callOptions, Channel next) {
                seen.add(name);
                return next.newCall(method, callOptions);
            }
        };
    }

    private static Executor counting(AtomicInteger runs) {
        // Counts each task and then runs it on the calling thread. A count above zero shows the
        // builder passed the executor through.
        return command -> {
            runs.incrementAndGet();
            command.run();
        };
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the pool thread still sees it after the wait is cut
            // short.
            Thread.currentThread().interrupt();
        }
    }
}
