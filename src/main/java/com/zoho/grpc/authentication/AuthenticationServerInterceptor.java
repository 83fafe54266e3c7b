/*
 * Authenticates each incoming gRPC call while the grpc.auth.enable setting is true, either by a
 * single-use key from the grpc-authkey header or by the client's TLS certificate. The certificate
 * check requires the certificate's OU to name a configured trusted service and then hands the CN
 * and transport attributes to that service. Any failure closes the call with PERMISSION_DENIED.
 * Success, or the setting being false, starts the call in a Context that carries the client
 * certificate's OU and CN.
 */
package com.zoho.grpc.authentication;

import com.zoho.conf.Configuration;
import com.zoho.grpc.ContextKeys;

import io.grpc.Attributes;
import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.InetSocketAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.sasl.AuthenticationException;

public final class AuthenticationServerInterceptor implements ServerInterceptor {

    private final static Logger LOGGER = Logger.getLogger(AuthenticationServerInterceptor.class.getName());

    private static final String GRPC_AUTHENTICATION_ENABLE_KEY = "grpc.auth.enable";

    private static final String GRPC_AUTHENTICATION_DEFAULT_VALUE = "false";

    private static final String SERVICE_FORMAT = "%s Service";

    private static final Metadata.Key<String> GRPC_ONETIME_KEY = Metadata.Key.of("grpc-authkey", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Entries are keyed by the full "<name> Service" form, which must equal the certificate OU
     * exactly. For trusted service "orders" the key is "orders Service", and the TrustedService
     * also receives "orders". The map is filled once in the constructor and only read afterwards.
     */
    private final Map<String, TrustedService> trustServices = new ConcurrentHashMap<>();

    public AuthenticationServerInterceptor(Set<String> trustedServices, boolean enableClientAddressVerification) {
        LOGGER.log(Level.INFO, "Configuring trusted services {0}", trustedServices);

        // Update the trusted services.
        trustedServices.forEach(service -> {
            String serviceName = String.format(SERVICE_FORMAT, service);
            trustServices.put(serviceName, new TrustedService(serviceName, service.toLowerCase(), enableClientAddressVerification));
        });
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> serverCall, Metadata metadata,
            ServerCallHandler<ReqT, RespT> callHandler) {
        // This stays null on success; each failure branch sets it before the call is closed.
        Status status = null;

        // Flag is read for every request to enable dynamic configuration changes.
        if (!Configuration.getBoolean(GRPC_AUTHENTICATION_ENABLE_KEY, GRPC_AUTHENTICATION_DEFAULT_VALUE)) {
            return startCall(serverCall, metadata, callHandler);
        }

        try {
            String gRPCAuthKey = metadata.get(GRPC_ONETIME_KEY);
            // With no key header the call must present a TLS client certificate. On a plaintext
            // call the missing session leads to an exception that the generic branch catches.
            if (gRPCAuthKey == null) {
                Attributes transportAtributes = serverCall.getAttributes();
                authenticate(transportAtributes);
            } else {
                authenticateKey(serverCall, gRPCAuthKey);
            }
            return startCall(serverCall, metadata, callHandler);
        }  catch (CertificateException | SSLPeerUnverifiedException | AuthenticationException ae) {
            status = Status.PERMISSION_DENIED.withDescription(ae.getMessage());
            LOGGER.log(Level.FINE, "Client authentication failed due to certificate issue.", ae);
        } catch (Exception e) {
            status = Status.PERMISSION_DENIED.withDescription("Authenticity of the client could not be verified.");
            LOGGER.log(Level.FINE, "Client certificate could not be authenticated.", e);
        }

        // Reject the call with the failure status.
        serverCall.close(status, metadata);
        // The call is already closed, so this listener ignores any messages the client still
        // sends.
        return new ServerCall.Listener<ReqT>() { /* Do nothing. */ };
    }

    /**
     * Starts the call in a Context that holds the OU and CN of the leaf client certificate, "" when
     * the call has no TLS session or no client certificate.
     */
    private static <ReqT, RespT> ServerCall.Listener<ReqT> startCall(ServerCall<ReqT, RespT> serverCall, Metadata metadata,
            ServerCallHandler<ReqT, RespT> callHandler) {
        String orgUnit = "";
        String commonName = "";
        SSLSession sslSession = serverCall.getAttributes().get(Grpc.TRANSPORT_ATTR_SSL_SESSION);
        try {
            if (sslSession != null) {
                // Index 0 is the client's own leaf certificate. getPeerCertificates throws
                // SSLPeerUnverifiedException when the client sent none, which leaves both values
                // empty.
                X509Certificate certificate = (X509Certificate) sslSession.getPeerCertificates()[0];
                orgUnit = CertificateUtils.getOrganizationUnit(certificate);
                commonName = CertificateUtils.getCommonName(certificate);
            }
        } catch (SSLPeerUnverifiedException e) {
            LOGGER.log(Level.FINE, "The client sent no certificate.");
        }
        // Handlers further down read these values through ContextKeys.CLIENT_SERVICE and
        // ContextKeys.COMMON_NAME.
        Context context = Context.current().withValues(ContextKeys.CLIENT_SERVICE, orgUnit, ContextKeys.COMMON_NAME, commonName);
        return Contexts.interceptCall(context, serverCall, metadata, callHandler);
    }

    /**
     * An OU that is not trusted throws CertificateException with the OU in its message, and that
     * message becomes the status description.
     */
    private void authenticate(Attributes transportAtributes) throws CertificateException, SSLPeerUnverifiedException, AuthenticationException {
        SSLSession sslSession = transportAtributes.get(Grpc.TRANSPORT_ATTR_SSL_SESSION);
        X509Certificate certificate = (X509Certificate) sslSession.getPeerCertificates()[0];

        String orgUnit = CertificateUtils.getOrganizationUnit(certificate);
        if (!trustServices.containsKey(orgUnit)) {
            throw new CertificateException(orgUnit + " is not a trusted service");
        }

        // The CN is treated as the client's IP and passed to TrustedService.verifyRequest together
        // with the transport attributes.
        String ip = CertificateUtils.getCommonName(certificate);

        // Authenticate service identity and request.
        TrustedService trustedService = this.trustServices.get(orgUnit);
        trustedService.verifyRequest(ip, transportAtributes);
    }

    private <ReqT, RespT> void authenticateKey(ServerCall<ReqT, RespT> serverCall, String grpcAuthKey) throws SSLPeerUnverifiedException, InvalidKeyException {
        // The key is single-use: taking it out in one step lets only one call have it.
        TrustedKey key = TrustedKey.TRUSTED_KEYS.remove(grpcAuthKey);
        if (key == null) {
            throw new InvalidKeyException(grpcAuthKey + " is not a trusted key");
        }

        Attributes transportAttr = serverCall.getAttributes();
        InetSocketAddress socketAddress = (InetSocketAddress) transportAttr.get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
        MethodDescriptor<ReqT, RespT> methodDesc = serverCall.getMethodDescriptor();
        // The key checks the remote host name, the called service and the bare method name, and
        // any exception it throws rejects the call. The key has already been removed above, so it
        // is spent even when this check fails.
        key.validateToken(socketAddress.getHostName(), methodDesc.getServiceName(), methodDesc.getBareMethodName());
    }

}
