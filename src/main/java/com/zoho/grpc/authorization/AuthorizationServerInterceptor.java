/*
 * Server interceptor that admits calls in one of two ways. Calls to the token service's
 * GetJWTToken method are passed to the handler, but each request's secret data must carry a
 * SHA256withECDSA signature checked with the public key of the client's TLS certificate; on
 * failure the call is closed with PERMISSION_DENIED and half-close is not passed on. Every other
 * call needs a grpc-auth-token header that the shared AuthTokenProvider accepts, otherwise it is
 * closed before its handler starts.
 */
package com.zoho.grpc.authorization;

import com.zoho.grpc.authorization.authToken.AuthTokenProvider;
import com.zoho.grpc.authorization.authToken.AuthTokenServiceFactory;
import com.zoho.grpc.authorization.authToken.Token;
import com.zoho.grpc.authorization.authToken.TokenManagerGrpc;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSession;

public class AuthorizationServerInterceptor implements ServerInterceptor {
    private static final Logger LOGGER = Logger.getLogger(AuthorizationServerInterceptor.class.getName());

    private static final Metadata.Key<String> AUTH_TOKEN_GRPC_KEY = Metadata.Key.of("grpc-auth-token", Metadata.ASCII_STRING_MARSHALLER);
    private static final String KEY_ALGORITHM = "EC";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    private static final AuthTokenProvider TOKEN_PROVIDER = AuthTokenServiceFactory.getTokenProvider();

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> serverCall, Metadata metadata, ServerCallHandler<ReqT, RespT> next) {
        // Null when the transport has no TLS session, and verify then returns false.
        SSLSession sslSession = serverCall.getAttributes().get(Grpc.TRANSPORT_ATTR_SSL_SESSION);
        if (serverCall.getMethodDescriptor().getFullMethodName().equals(TokenManagerGrpc.getGetJWTTokenMethod().getFullMethodName())) {
            return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(next.startCall(serverCall, metadata)) {
                // Per-call flag, set when verification fails so that onHalfClose does not tell the
                // handler the client has finished sending.
                private boolean isUnauthorized = false;

                @Override
                public void onMessage(ReqT request) {
                    // The request is cast to Token; this listener is only installed for
                    // GetJWTToken calls.
                    Token protoBuff = (Token) request;
                    try {
                        if (!verify(protoBuff, sslSession)) {
                            isUnauthorized = true;
                            Status status = Status.PERMISSION_DENIED.withDescription(" Server could not verify Auth Token. Therefore request from client is blocked");
                            // The incoming metadata is reused as the trailers of the closing
                            // status.
                            serverCall.close(status, metadata);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Error while Verifying Bullet Key ", e);
                        isUnauthorized = true;
                        Status status = Status.PERMISSION_DENIED.withDescription("Exception occured in Server side, therefore request from client is blocked");
                        serverCall.close(status, metadata);
                    }

                    super.onMessage(request);
                }

                @Override
                public void onHalfClose() {
                    if (isUnauthorized) {
                        LOGGER.log(Level.WARNING, "Closing the request from Client to Server due to Bullet unauthorization");
                        return;
                    }
                    super.onHalfClose();
                }
            };
        }
        String authToken = metadata.get(AUTH_TOKEN_GRPC_KEY);
        // A missing header is rejected; the client interceptor leaves it out when it could not get
        // a token.
        if (authToken == null) {
            LOGGER.log(Level.FINE, "Auth token is not sent by client");
            Status status = Status.PERMISSION_DENIED.withDescription(" Server could not verify Auth Token. Therefore request from client is blocked");
            serverCall.close(status, metadata);
            // An empty listener is returned so that no handler is started for a closed call and
            // later events are ignored.
            return new ServerCall.Listener<ReqT>() {
            };
        }
        try {
            if (!TOKEN_PROVIDER.isTokenValid(authToken)) {
                LOGGER.log(Level.FINE, "Invalid auth token");
                Status status = Status.PERMISSION_DENIED.withDescription(" Server could not verify Auth Token. Therefore request from client is blocked");
                serverCall.close(status, metadata);
                return new ServerCall.Listener<ReqT>() {
                };
            }
        } catch (Exception e) {
            // Provider errors count as a failed check: they are logged at INFO and close the call
            // with PERMISSION_DENIED.
            LOGGER.log(Level.INFO, "Server interceptor exception ", e);
            Status status = Status.PERMISSION_DENIED.withDescription("Exception occured in Server side, therefore request from client is blocked");
            serverCall.close(status, metadata);
            return new ServerCall.Listener<ReqT>() {
            };
        }
        // Only a header accepted by the provider reaches the real handler.
        return next.startCall(serverCall, metadata);
    }

    /**
     * Returns true only when a TLS session exists and the Base64-decoded token verifies as the
     * signature over secretData's bytes under the peer certificate's public key. An unverified
     * peer, bad Base64 or an unsuitable key raises an exception that is wrapped and rethrown,
     * which onMessage turns into PERMISSION_DENIED.
     */
    private boolean verify(Token token, SSLSession sslSession) throws Exception {
        String secretData = token.getSecretData();
        String clientToken = token.getToken();
        if (sslSession != null) {
            try {
                Certificate[] certs = sslSession.getPeerCertificates();
                // The first entry of the peer certificates is the peer's own certificate and the
                // rest are its chain.
                X509Certificate mainCert = (X509Certificate) certs[0];
                PublicKey clienPubKey = mainCert.getPublicKey();
                if (clienPubKey.toString().length() > 0) {
                    Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
                    signature.initVerify(clienPubKey);
                    // secretData is turned into bytes with the platform default charset, so the
                    // client must sign those same bytes.
                    signature.update(secretData.getBytes());
                    return signature.verify(Base64.getDecoder().decode(clientToken));
                }
                return false;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception caught while verifying client", e);
                throw new Exception(e);
            }
        } else {
            LOGGER.log(Level.SEVERE, "SSL session is not created with client");
            return false;
        }
    }
}
