/*
 * Parses X.509 certificates from PEM text and reads identity data out of them. The static helpers
 * find each certificate block in a string or file, check each certificate's validity window
 * against the current clock, and list the IP addresses in its subject alternative names. An
 * instance holds the organizational unit and common name that parseCertificate copies from a
 * certificate's subject. The getters return null, or values from an earlier certificate, until
 * parseCertificate has run on the one you want.
 */
package com.zoho.grpc;

import com.google.common.net.InetAddresses;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

public class CertificateUtils {

    private static final String END_CERTIFICATE_LITERAL = "-----END CERTIFICATE-----";
    private static final String BEGIN_CERTIFICATE_LITERAL = "-----BEGIN CERTIFICATE-----";
    /**
     * Tag that getSubjectAlternativeNames puts first in each entry that holds an IP address name;
     * entries with any other tag are skipped.
     */
    private static final int GENERAL_NAME_IPADDRESS = 7;
    private static final String ORGANIZATION_UNIT_IDENTIFIER = "OU=";
    private static final String COMMON_NAME_IDENTIFIER = "CN=";
    private static final String CERTIFCATE_TYPE = "X509";

    private String organizationalUnit;
    private String commonName;

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    /**
     * Checks certificates in iteration order and throws at the first failure, so the ones after it
     * go unchecked; an empty collection passes.
     */
    static void verifyValidity(Collection<X509Certificate> certificates) throws CertificateExpiredException, CertificateNotYetValidException {
        for (X509Certificate certificate : certificates) {
            verifyValidity(certificate);
        }
    }

    static void verifyValidity(X509Certificate certificate) throws CertificateExpiredException, CertificateNotYetValidException {
        // Both bounds are compared with a single clock reading. Because before and after are
        // strict, an instant exactly equal to notBefore or notAfter counts as valid.
        Date now = new Date();
        if (now.before(certificate.getNotBefore())) {
            throw new CertificateNotYetValidException("The certificate is not valid yet.");
        }
        if (now.after(certificate.getNotAfter())) {
            throw new CertificateExpiredException("The certificate is expired.");
        }
    }

    public static List<String> getIpAddressFromSan(X509Certificate certificate) throws CertificateParsingException, UnknownHostException {
        List<String> ips = new ArrayList<>();
        // Null when the certificate has no alternative-name extension, and then the result is an
        // empty list.
        Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
        if (altNames != null) {
            for (List<?> entry : altNames) {
                // Element 0 of each entry is the tag; for IP entries, element 1 is the address as
                // a string.
                if (Integer.compare(GENERAL_NAME_IPADDRESS, (Integer) entry.get(0)) == 0) {
                    String ip = (String) entry.get(1);
                    String shortenedIp = InetAddresses.toAddrString(InetAddress.getByName(ip));
                    ips.add(shortenedIp);
                }
            }
        }
        return Collections.unmodifiableList(ips);
    }

    public void parseCertificate(X509Certificate certificate) {

        X500Principal subjectPrincipal = certificate.getSubjectX500Principal();
        // RFC 1779 form joins attribute=value pairs with ", ", as in "CN=host, OU=billing,
        // O=Example", and each piece is matched by its prefix. If OU or CN appears more than once,
        // the last one wins. If an attribute is absent, its field keeps its previous value.
        for ( String name : subjectPrincipal.getName(X500Principal.RFC1779).split(", ")) {

            if (name.startsWith(ORGANIZATION_UNIT_IDENTIFIER)) {
                setOrganizationalUnit(name.substring(ORGANIZATION_UNIT_IDENTIFIER.length()));
            }

            if (name.startsWith(COMMON_NAME_IDENTIFIER)) {
                setCommonName(name.substring(COMMON_NAME_IDENTIFIER.length()));
            }
        }
    }

    public static Collection<X509Certificate> generateCertificates(String x509Certificate) throws CertificateException, IOException {
        ArrayList<X509Certificate> certs = new ArrayList<>();
        // The lazy body stops at the nearest END marker, so concatenated certificates match one at
        // a time. The body cannot contain '<', and text outside the markers is ignored.
        Pattern p = Pattern.compile(Pattern.quote(BEGIN_CERTIFICATE_LITERAL) + "([^<]*?)" + Pattern.quote(END_CERTIFICATE_LITERAL));
        Matcher m = p.matcher(x509Certificate);
        while (m.find()) {
            // Rebuilds a single PEM block around the captured base64 body, so the factory parses
            // exactly one certificate per match.
            String cert = new StringJoiner("\n").add(BEGIN_CERTIFICATE_LITERAL).add(m.group(1)).add(END_CERTIFICATE_LITERAL).toString();
            // A block that fails to parse throws and drops the certificates already read. Input
            // with no marker pair gives an empty list.
            X509Certificate c = (X509Certificate)CertificateFactory.getInstance(CERTIFCATE_TYPE).generateCertificate(new ByteArrayInputStream(cert.getBytes()));
            certs.add(c);
        }

        return certs;
    }

    public static Collection<X509Certificate> generateCertificatesFromFile(String filePath) throws CertificateException, FileNotFoundException, IOException {
        // Reads the whole file into memory and decodes it with the platform default charset before
        // the pattern search.
        String x509Certificate = new String(Files.readAllBytes(Paths.get(filePath)));
        return generateCertificates(x509Certificate);
    }
}
