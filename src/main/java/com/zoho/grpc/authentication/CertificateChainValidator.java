/*
 * Holds a collection of trusted root certificates and a certificate chain; validate checks whether
 * the chain leads to one of those roots.
 */
package com.zoho.grpc.authentication;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/* Validates the certificate chain against the trusted CA certificates using PKIX, without revocation checks. */
class CertificateChainValidator {

    private final Collection<X509Certificate> rootCaCerts;
    private final Collection<X509Certificate> certificateChain;

    CertificateChainValidator(Collection<X509Certificate> trustedCaCerts, Collection<X509Certificate> certificateChain) {
        this.rootCaCerts = trustedCaCerts;
        this.certificateChain = certificateChain;
    }

    /**
     * Each root becomes a trust anchor with no name constraints. The chain is used in the
     * collection's iteration order, and PKIX expects the leaf first and the certificate issued by
     * an anchor last. An empty root collection makes the PKIXParameters constructor throw
     * InvalidAlgorithmParameterException, and a chain that fails to verify throws
     * CertPathValidatorException.
     */
    void validate() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertificateException, CertPathValidatorException {
        Set<TrustAnchor> caCerts = new HashSet<>();
        for (X509Certificate certificate : rootCaCerts) {
            caCerts.add(new TrustAnchor(certificate, null));
        }

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        CertPath certPath = cf.generateCertPath(new ArrayList<>(certificateChain));
        PKIXParameters params = new PKIXParameters(caCerts);
        params.setRevocationEnabled(false);

        CertPathValidator validator = CertPathValidator.getInstance("PKIX");
        validator.validate(certPath,params);
    }
}
