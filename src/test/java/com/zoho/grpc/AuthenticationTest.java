/*
 * Runs a mutual-TLS server with authentication on and one trusted service name, then calls it with
 * the test client certificate, whose OU is "orders Service" and whose CN is 127.0.0.1. A call
 * passes only when the trusted name matches and a certificate for it is configured under
 * grpc.service.orders.cert.0. The echo service then returns the identity that the interceptor
 * published. A last test reads a two-certificate PEM bundle with CertificateUtils.
 */
package com.zoho.grpc;

import static com.zoho.grpc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zoho.grpc.authentication.Key;
import com.zoho.grpc.authentication.TrustMetaInfo;
import com.zoho.grpc.authentication.TrustedKeyProvider;
import com.zoho.grpc.authorization.audit.GrpcAudit;

import io.grpc.BindableService;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthenticationTest {

    private static final String ORDERS_CERT_KEY = "grpc.service.orders.cert.0";

    /** Answers with the OU and CN that the authentication interceptor published. */
    private static final BindableServiceProvider CONTEXT_ECHO = new BindableServiceProvider() {
        @Override
        public List<BindableService> getServices() {
            return List.of(new TrustedKeyProvider() {
                @Override
                public void generate(TrustMetaInfo request, StreamObserver<Key> responseObserver) {
                    // Reads the values that the authentication interceptor stored in the gRPC
                    // context for this call, so the reply shows what the server concluded about
                    // the caller.
                    String identity = ContextKeys.CLIENT_SERVICE.get() + "|" + ContextKeys.COMMON_NAME.get();
                    responseObserver.onNext(Key.newBuilder().setValue(identity).build());
                    responseObserver.onCompleted();
                }
            });
        }

        @Override
        public List<GrpcAudit> getProviders() {
            return List.of();
        }
    };

    @AfterEach
    void clear() {
        // System properties are JVM-wide, so each test starts with authentication off and with no
        // orders certificate configured.
        System.clearProperty("grpc.auth.enable");
        System.clearProperty(ORDERS_CERT_KEY);
    }

    @Test
    void trustedServiceIsLetInAndSeesItsIdentity() throws Exception {
        // The configured certificate is the PEM text of the same file that the client presents.
        System.setProperty(ORDERS_CERT_KEY, Files.readString(CLIENT_CERT.toPath()));
        assertEquals("orders Service|127.0.0.1", callAs("orders"));
    }

    @Test
    void untrustedServiceIsRefused() throws Exception {
        System.setProperty(ORDERS_CERT_KEY, Files.readString(CLIENT_CERT.toPath()));
        // The certificate is configured for orders, but the server trusts only billing, so the
        // caller is refused.
        assertDenied("billing");
    }

    @Test
    void serviceWithoutConfiguredCertificateIsRefused() {
        assertDenied("orders");
    }

    @Test
    void certificateUtilsReadPemBundlesSubjectsAndIpSans(@TempDir Path dir) throws Exception {
        Path bundle = dir.resolve("bundle.pem");
        Files.writeString(bundle, Files.readString(CLIENT_CERT.toPath()) + Files.readString(CA.toPath()));
        // The bundle holds the client certificate followed by the CA certificate, and the list
        // keeps that order.
        List<X509Certificate> certificates = new ArrayList<>(CertificateUtils.generateCertificatesFromFile(bundle.toString()));

        assertEquals(2, certificates.size());
        CertificateUtils subject = new CertificateUtils();
        // parseCertificate overwrites the subject fields of the same instance, so the second call
        // replaces the client's values with the CA's.
        subject.parseCertificate(certificates.get(0));
        assertEquals("orders Service", subject.getOrganizationalUnit());
        assertEquals("127.0.0.1", subject.getCommonName());
        assertEquals(List.of("127.0.0.1"), CertificateUtils.getIpAddressFromSan(certificates.get(0)));
        subject.parseCertificate(certificates.get(1));
        assertEquals("Test CA", subject.getCommonName());
        // The CA certificate has no IP SANs, so the result is an empty list.
        assertEquals(List.of(), CertificateUtils.getIpAddressFromSan(certificates.get(1)));
    }

    private static String callAs(String trustedService) throws Exception {
        System.setProperty("grpc.auth.enable", "true");
        int port = freePort();
        // Each call builds a fresh server on a new port with the given trusted service, and the
        // finally block stops it together with the channel.
        Server server = ServerBuilder.newMutualSecureServerBuilder(port, SERVER_CERT, SERVER_KEY, CA, false)
                .setBindableServiceProvider(CONTEXT_ECHO)
                .addTrustedService(trustedService)
                .enableClientAddressVerification()
                .build();
        server.start();
        ChannelManager channels = ChannelManagerBuilder.newMutualSecureChannelManagerBuilder(CLIENT_CERT, CLIENT_KEY, CA).build();
        try {
            return generate(channels.getChannel(HOST, port)).getValue();
        } finally {
            channels.close();
            server.stop();
        }
    }

    private static void assertDenied(String trustedService) {
        StatusRuntimeException denied = assertThrows(StatusRuntimeException.class, () -> callAs(trustedService));
        assertEquals(Status.Code.PERMISSION_DENIED, denied.getStatus().getCode());
    }
}
