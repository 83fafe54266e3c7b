package com.zoho.grpc;

import com.zoho.grpc.authentication.Key;
import com.zoho.grpc.authentication.TrustKeyManagerGrpc;
import com.zoho.grpc.authentication.TrustMetaInfo;

import io.grpc.Channel;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/** Certificates, ports and the TrustKeyManager call that the tests share. */
final class TestSupport {

    static final String HOST = "localhost";
    static final File CA = new File(System.getProperty("user.home"), ".bullet/ca.crt");
    static final File SERVER_CERT = new File("src/test/resources/certs/server.crt");
    static final File SERVER_KEY = new File("src/test/resources/certs/server.key");
    static final File CLIENT_CERT = new File("src/test/resources/certs/client.crt");
    static final File CLIENT_KEY = new File("src/test/resources/certs/client.key");

    private TestSupport() {
    }

    static int freePort() throws Exception {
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

    static TrustManager[] trustManagers() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("ca", CertificateUtils.generateCertificatesFromFile(CA.getPath()).iterator().next());
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        return factory.getTrustManagers();
    }
}
