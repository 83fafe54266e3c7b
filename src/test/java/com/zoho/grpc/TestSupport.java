package com.zoho.grpc;

import com.zoho.grpc.authentication.Key;
import com.zoho.grpc.authentication.TrustKeyManagerGrpc;
import com.zoho.grpc.authentication.TrustMetaInfo;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/** Certificates, ports and the TrustKeyManager call that the tests share. */
final class TestSupport {

    static final String HOST = "localhost";
    /**
     * AuthTokenImpl uses the same path for its CA, so the tests need the CA certificate under the
     * home directory of the user who runs them.
     */
    static final File CA = new File(System.getProperty("user.home"), ".bullet/ca.crt");
    static final File SERVER_CERT = new File("src/test/resources/certs/server.crt");
    static final File SERVER_KEY = new File("src/test/resources/certs/server.key");
    static final File CLIENT_CERT = new File("src/test/resources/certs/client.crt");
    static final File CLIENT_KEY = new File("src/test/resources/certs/client.key");

    private TestSupport() {
    }

    static int freePort() throws Exception {
        // Binding port 0 on loopback lets the system choose a free port, which is read and then
        // released when the socket closes; the number is free when checked but is not held for the
        // caller.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static TrustMetaInfo request(String clientIp, String method) {
        return TrustMetaInfo.newBuilder().setClientIp(clientIp).setMethod(method).setService(TrustKeyManagerGrpc.SERVICE_NAME).build();
    }

    static Key generate(Channel channel, TrustMetaInfo request) {
        return TrustKeyManagerGrpc.newBlockingStub(channel).withDeadlineAfter(10, TimeUnit.SECONDS).generate(request);
    }

    static Key generate(Channel channel) {
        return generate(channel, request("127.0.0.1", "generate"));
    }

    /** A client interceptor that sends the supplied value, when there is one, under key. */
    static ClientInterceptor sendHeader(Metadata.Key<String> key, Supplier<String> value) {
        return new ClientInterceptor() {
            @Override
            public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                    CallOptions callOptions, Channel next) {
                return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
                    @Override
                    public void start(Listener<RespT> responseListener, Metadata headers) {
                        // The supplier is asked at the start of each call, so one interceptor can
                        // send different values over time; a null value sends no header.
                        String header = value.get();
                        if (header != null) {
                            headers.put(key, header);
                        }
                        super.start(responseListener, headers);
                    }
                };
            }
        };
    }

    static TrustManager[] trustManagers() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null makes an empty in-memory store, and only the first certificate in the
        // CA file is added as its one trusted entry.
        store.load(null, null);
        store.setCertificateEntry("ca", CertificateUtils.generateCertificatesFromFile(CA.getPath()).iterator().next());
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        return factory.getTrustManagers();
    }
}
