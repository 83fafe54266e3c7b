/*
 * Static X.509 helpers for the authentication code. They check validity dates, read OU and CN from
 * a subject name, collect IP addresses from subject alternative names, and parse certificates from
 * bytes or a file.
 */
package com.zoho.grpc.authentication;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

class CertificateUtils {

    private static final int GENERAL_NAME_IPADDRESS = 7; // iPAddress GeneralName type, as defined in RFC 5280.

    private static final String ORGANIZATION_UNIT_IDENTIFIER = "OU=";
    private static final String COMMON_NAME_IDENTIFIER = "CN=";
    private static final String CERTIFCATE_TYPE = "X509";

    /**
     * Stops at the first certificate outside its validity dates and throws that exception; an
     * empty collection passes.
     */
    static void verifyValidity(Collection<X509Certificate> certificates) throws CertificateExpiredException, CertificateNotYetValidException {
        for (X509Certificate certificate : certificates) {
            verifyValidity(certificate);
        }
    }

    /**
     * Both ends are inclusive. before and after are strict comparisons, so a certificate is
     * accepted at exactly its notBefore or notAfter instant.
     */
    static void verifyValidity(X509Certificate certificate) throws CertificateExpiredException, CertificateNotYetValidException {
        Date now = new Date();
        if (now.before(certificate.getNotBefore())) {
            throw new CertificateNotYetValidException("The certificate is not valid yet.");
        }
        if (now.after(certificate.getNotAfter())) {
            throw new CertificateExpiredException("The certificate is expired.");
        }
    }

    // Collects all IP address entries of the subject alternative names.
    static List<String> getIpAddressFromSan(X509Certificate certificate) throws CertificateParsingException {
        List<String> ips = new ArrayList<>();
        Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
        if (altNames != null) {
            for (List<?> entry : altNames) {
                // Each entry is a list holding the name type as an Integer, followed by the value;
                // for IP entries the value is the address as a string.
                if (Integer.compare(GENERAL_NAME_IPADDRESS, (int) entry.get(0)) == 0) {
                    ips.add((String) entry.get(1));
                }
            }
        }
        // The result is empty, not null, when the certificate has no alternative names or none of
        // the IP type; callers cannot modify it.
        return Collections.unmodifiableList(ips);
    }

    static String getOrganizationUnit(X509Certificate certificate) {
        return getSubjectAttribute(certificate, ORGANIZATION_UNIT_IDENTIFIER);
    }

    static String getCommonName(X509Certificate certificate) {
        return getSubjectAttribute(certificate,COMMON_NAME_IDENTIFIER);
    }

    private static String getSubjectAttribute(X509Certificate certificate, String identifier) {
        String value = "";

        // Get subject name as principal.
        X500Principal subjectPrincipal = certificate.getSubjectX500Principal();

        // Get subject name as string in RFC1779 format.
        // Note: The order of the name/value pairs in the distinguished name may be different.
        String subjectAttributes = subjectPrincipal.getName(X500Principal.RFC1779);

        for (String name: subjectAttributes.split(", ")) {
            if (name.startsWith(identifier)) {
                value = name.substring(identifier.length());
                break;
            }
        }
        return value;
    }

    /**
     * Both parsers return every certificate in the stream, so a chain yields all of its
     * certificates in order, and try-with-resources closes the stream.
     */
    static Collection<X509Certificate> generateCertificatesFromByteArray(byte[] x509Certificate) throws CertificateException, IOException {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(x509Certificate)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(CERTIFCATE_TYPE);
            return (Collection<X509Certificate>)certificateFactory.generateCertificates(inputStream);
        }
    }

    static Collection<X509Certificate> generateCertificatesFromFile(String filePath) throws CertificateException,
            FileNotFoundException, IOException {
        try (FileInputStream is = new FileInputStream(filePath)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(CERTIFCATE_TYPE);
            return (Collection<X509Certificate>) certificateFactory.generateCertificates(is);
        }
    }
}
