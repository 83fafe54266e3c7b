/*
 * Keeps the set of IPs allowed to call as one named remote service, taken from the IP entries in
 * the subject alternative names of that service's certificates held in configuration. Each
 * certificate chain must validate against the CA file under the user's home directory, and its
 * organization unit must equal the service name, before its IPs are added. The constructor
 * registers for configuration changes and loads once; later certificate changes rebuild the whole
 * set, and verifyRequest checks a caller against it.
 */
package com.zoho.grpc.authentication;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;

import io.grpc.Attributes;
import io.grpc.Grpc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.sasl.AuthenticationException;

final class TrustedService implements ConfigurationListener {
    private static final Logger LOGGER = Logger.getLogger(TrustedService.class.getName());
    /**
     * Read once at class load from the user.home property; both chain validation and the
     * IOException log message use this path.
     */
    private static final String BULLET_CA_PATH = System.getProperty("user.home") + "/.bullet/ca.crt";

    private static final String SERVICE_CERT_COUNT_KEY_PATTERN = "grpc.service.%s.cert.count";
    private static final String SERVICE_CERT_KEY_PATTERN = "grpc.service.%s.cert";
    private static final String GRPC_CLIENT_ADDR_VERIFICATION_ENABLE_KEY = "grpc.auth.client.addr.enable.%s";
    private static final int DEFAULT_SERVICE_CERT_COUNT = 1;

    private final String name;
    private final String serviceCertCountKey;
    private final String serviceCertKey;
    private final String clientAddressVerificationEnabledKey;

    /**
     * volatile so a value written by valueChanged is seen by threads running verifyRequest.
     */
    private volatile boolean clientAddressVerificationEnabled;

    /**
     * Guarded by this object's lock: load() rebuilds it and verifyRequest reads it, and both are
     * synchronized.
     */
    private final Set<String> trustedIps = new HashSet<>();

    /**
     * With configKeySuffix "x" the keys become grpc.service.x.cert, grpc.service.x.cert.count and
     * grpc.auth.client.addr.enable.x. Address verification starts on only when the configured
     * value (default "true") and the enableClientAddressVerification argument are both true.
     */
    TrustedService(String name, String configKeySuffix, boolean enableClientAddressVerification) {
        this.name = name;
        this.serviceCertKey = String.format(SERVICE_CERT_KEY_PATTERN, configKeySuffix);
        this.serviceCertCountKey = String.format(SERVICE_CERT_COUNT_KEY_PATTERN, configKeySuffix);
        this.clientAddressVerificationEnabledKey = String.format(GRPC_CLIENT_ADDR_VERIFICATION_ENABLE_KEY, configKeySuffix);
        this.clientAddressVerificationEnabled = Configuration.getBoolean(clientAddressVerificationEnabledKey, "true")
                && enableClientAddressVerification;

        Configuration.registerKeyPattern(serviceCertKey + ".*", this);
        Configuration.registerKey(clientAddressVerificationEnabledKey, this);

        load();
    }

    @Override
    public void valueChanged(String key, String newValue) {
        // Any certificate key other than the count key rebuilds the whole set; a change to the
        // count alone does not reload and is only read at the next rebuild. A later change to the
        // verification key sets the flag from the new value alone, without regard to the
        // constructor argument.
        if (key.startsWith(serviceCertKey) && !key.equals(serviceCertCountKey)) {
            load();
        } else if (clientAddressVerificationEnabledKey.equals(key)) {
            clientAddressVerificationEnabled = Boolean.parseBoolean(newValue);
        }
    }

    private synchronized void load() {
        // The set is cleared first, so certificates removed from configuration lose their IPs, and
        // a certificate that fails to load contributes none while the others still load. If every
        // one fails, the set stays empty and verifyRequest rejects every IP.
        trustedIps.clear();
        // With a count of 2 (default 1 when unset) the keys read are the base cert key plus ".0"
        // and ".1".
        int certCount = Configuration.getInteger(serviceCertCountKey, DEFAULT_SERVICE_CERT_COUNT);
        for (int i = 0; i < certCount; i++) {
            String key = serviceCertKey + "." + i;
            load(key);
        }
    }

    /**
     * Called only from the synchronized load(), so it runs under the same lock; the parameter
     * shadows the field and holds a full numbered key. Security and I/O failures are logged and
     * swallowed, leaving no IPs from this key.
     */
    private void load(String serviceCertKey) {
        LOGGER.log(Level.INFO, "Loading the trusted IPs of {0} using key {1}", new Object[]{name, serviceCertKey});
        try {
            String serviceCertPem = Configuration.getString(serviceCertKey);
            if (serviceCertPem == null || serviceCertPem.isEmpty()) {
                LOGGER.log(Level.WARNING, "Trusted IPs of {0} are not configured. gRPC port will not accept request from {0}, "
                        + "if authentication is enabled.", name);
                return;
            }
            Collection<X509Certificate> serviceCertChain = CertificateUtils.generateCertificatesFromByteArray(serviceCertPem.getBytes());
            // The chain is validated before the organization unit check and the IP extraction, so
            // IPs are only added from a certificate that passed both checks.
            verifyValidityAndChainOfTrust(serviceCertChain);
            // The first certificate in the parsed chain is treated as the service certificate
            // whose organization unit and IP entries are checked.
            X509Certificate serviceCert = serviceCertChain.iterator().next();
            verifyRemoteService(serviceCert);
            loadAllowedIps(serviceCert);
            LOGGER.log(Level.INFO, "Loaded the trusted IPs of {0}", name);
        } catch (GeneralSecurityException ce) {
            LOGGER.log(Level.WARNING, String.format("gRPC trusted IPs of %s could not be loaded due to certificate issue. gRPC port will not "
                    + "accept request from any client, if authentication is enabled.", name), ce);
        } catch (IOException ioe) {
            LOGGER.log(Level.WARNING, "gRPC trusted IPs of {0} could not be loaded as Bullet CA is not present in the path {1}. gRPC port will not "
                    + "accept request from any client, if authentication is enabled.", new String[]{name, BULLET_CA_PATH});
        }
    }

    private void loadAllowedIps(X509Certificate serviceCert) throws CertificateParsingException {
        trustedIps.addAll(CertificateUtils.getIpAddressFromSan(serviceCert));
        LOGGER.log(Level.FINE, "Loaded trusted IPs of {0} are {1}", new String[]{name, trustedIps.toString()});
    }

    private void verifyValidityAndChainOfTrust(Collection<X509Certificate> serviceCertChain) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, CertPathValidatorException, CertificateException, IOException {
        Collection<X509Certificate> bulletCaCerts = CertificateUtils.generateCertificatesFromFile(BULLET_CA_PATH);
        new CertificateChainValidator(bulletCaCerts, serviceCertChain).validate();
    }

    private void verifyRemoteService(X509Certificate serviceCert) throws CertificateException {
        String orgUnit = CertificateUtils.getOrganizationUnit(serviceCert);
        // The comparison is exact and case-sensitive, and a null organization unit also fails it.
        if (!this.name.equals(orgUnit)) {
            throw new CertificateException("The certificate does not belong to the trusted service " + name);
        }
    }

    /**
     * When address verification is on, ip must equal the host string of the transport's remote
     * socket address, otherwise a CertificateException is thrown; it must then be in the trusted
     * set, otherwise an AuthenticationException is thrown. Being synchronized, it never reads the
     * set while a rebuild is in progress.
     */
    synchronized void verifyRequest(String ip, Attributes transportAtributes) throws CertificateException, AuthenticationException {
        LOGGER.log(Level.FINE, "Checking if the {0} is allowed for the service {1}", new String[]{ip, name});
        if (clientAddressVerificationEnabled) {
            LOGGER.log(Level.FINE, "Verifying the remote IP against the IP in CN of the provided certificate.");
            InetSocketAddress socketAddress = (InetSocketAddress) transportAtributes.get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
            if (!ip.equals(socketAddress.getHostString())) {
                throw new CertificateException("The IP in the certificate does not match the remote Address.");
            }
        }
        if (!trustedIps.contains(ip)) {
            throw new AuthenticationException(ip + " is not a trusted service IP");
        }
        LOGGER.log(Level.FINE, "Access allowed for {0} from IP {1}", new String[]{name, ip});
    }
}
