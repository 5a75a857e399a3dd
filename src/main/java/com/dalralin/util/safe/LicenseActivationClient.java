/*
 * Builds an XML-RPC proxy for the Activation interface over SSL, after making sure a client
 * keystore exists at the configuration path. verifySslCertificate loads that keystore and
 * regenerates it from a built-in key pair when loading fails. It then loads the keystore again to
 * report the outcome. activate runs that check and pins the server to the key from getPublicKey.
 * It then creates a client for getHost and getPort. One instance is created lazily through
 * InstanceHolder.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Activation;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.net.ssl.SSLSocketFactory;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class LicenseActivationClient {
    protected static Logger log = LoggerFactory.getLogger(LicenseActivationClient.class);

    public static final String keyAlgorithm;

    /**
     * Default RPC server address.
     */
    public static final String defaultHost;

    /**
     * Default RPC server port.
     */
    public static final int defaultPort = 443;

    /**
     * Used both when creating the keystore and when the SSL socket factory reads it.
     */
    private static final String password;

    /**
     * File name of the keystore within the configuration directory.
     */
    public static final String configFileName;

    /**
     * Alias to use inside the keystore.
     */
    public static final String alias;

    @I18NMessage("License Activation Client: SSL Certificate verification was successful")
    public static final String successMessage;
    @I18NMessage("License Activation Client: SSL Certificate verification failed: Certificate and Private Key do not match")
    public static final String mismatchMessage;
    @I18NMessage("License Activation Client: Error loading SSL Certificate")
    public static final String loadErrorMessage;
    @I18NMessage("License Activation Client: Generating Self-Signed SSL Certificate")
    public static final String generatingMessage;
    @I18NMessage("License Activation Client: Error initializing SSL Certificate")
    public static final String initErrorMessage;

    /**
     * Source of the key pair for the self-signed certificate.
     */
    private static final String selfSignedAlias;

    private static LicenseActivationClient instance;

    /**
     * On the default path this is set before any keystore work, so later calls return at once even
     * if that work failed.
     */
    private static volatile boolean initialized;

    public static int counter;

    static {
        initialized = false;
        defaultHost = "".intern();
        password = "".intern();
        selfSignedAlias = "".intern();
        configFileName = "".intern();
        alias = "".intern();
        keyAlgorithm = "".intern();
        mismatchMessage = "".intern();
        loadErrorMessage = "".intern();
        successMessage = "".intern();
        generatingMessage = "".intern();
        initErrorMessage = "".intern();
    }

    private LicenseActivationClient() {
    }

    /**
     * Builds the secure RPC client.
     * 
     * @return activation interface
     */
    public Activation activate() throws ServerException, ActivationException {
        // The keystore must exist before createSslSocketFactory reads it from getConfigPath.
        verifySslCertificate();
        PublicKeyTrustManager trustManager;
        SSLSocketFactory sslFactory;
        XmlRpcProxyFactory factory;

        trustManager = new PublicKeyTrustManager(0, getPublicKey());
        sslFactory = SecureRpcClientFactory.createSslSocketFactory(trustManager, getConfigPath(), password);
        factory = new XmlRpcProxyFactory(SecureRpcClientFactory.createSecureClient(getHost(), getPort(), strings[1], sslFactory));
        factory.setMaxRetries(1);
        return (Activation) factory.newProxy(Activation.class);
    }

    public static void verifySslCertificate() {
        boolean loaded;
        // Here loaded means the keystore is to be regenerated. On the alternate path every call
        // does the keystore work and regenerates whenever initialized is already true. On the
        // default path only the first call proceeds, starting without regeneration.
        if (RsaKeys.useAlternatePath) {
            loaded = initialized;
        } else {
            if (initialized) {
                return;
            }
            initialized = true;
            loaded = false;
        }

        try {
            CertificateKeyStore.loadKeyStore(alias, getConfigPath(), password);
        } catch (Exception e) {
            // A failed first load is logged with the mismatch text and forces regeneration below.
            log.warn(e, mismatchMessage);
            loaded = true;
        }
        if (loaded) {
            try {
                log.warn(generatingMessage);
                // The key pair is parsed from selfSignedAlias and written as a new keystore under
                // alias. A failure is only logged, and the final load reports the result.
                KeyPair keys = RsaKeys.parsePkcs8KeyPair(selfSignedAlias);
                CertificateKeyStore.createKeyStore(alias, getConfigPath(), keys, password);
            } catch (Exception e) {
                log.error(e, initErrorMessage);
            }
        }

        // The second load confirms the keystore. A SignatureException is reported as a mismatch
        // and any other failure as a load error, so no exception leaves this method.
        try {
            CertificateKeyStore.loadKeyStore(alias, getConfigPath(), password);
            log.info(successMessage);
        } catch (SignatureException e) {
            log.error(mismatchMessage);
        } catch (Exception e) {
            log.error(e, loadErrorMessage);
        }
    }

    /**
     * Gets the activation server host name, overridable by a system property.
     * 
     * @return host name/address
     */
    public static String getHost() {
        return System.getProperty(strings[2], LicenseActivationClient.defaultHost);
    }

    /**
     * Gets the activation server port, overridable by a system property.
     * 
     * @return host port
     */
    public static int getPort() {
        // An unset or non-numeric property falls back to 443.
        return Integer.getInteger(strings[3], LicenseActivationClient.defaultPort);
    }

    /**
     * Loads the public key used to verify the activation server.
     * 
     * @return public key
     */
    public static PublicKey getPublicKey() throws ActivationException {
        return RsaKeys.parseX509PublicKey(strings[0]);
    }

    /**
     * Class initialization runs once, when getInstance first touches this class, so the instance
     * is built lazily and only once.
     */
    public static class InstanceHolder {
        public static LicenseActivationClient instance;
        static {
            instance = new LicenseActivationClient();
        }

        public static boolean loaded;
    }

    public static LicenseActivationClient getInstance() {
        return InstanceHolder.instance;
    }

    public static String getConfigPath() {
        // Plain concatenation, so configDir must end with a separator for the file to land inside
        // it.
        return GlobalUtil.configDir + configFileName;
    }

    static {
        strings = new String[] { "".intern(), "".intern(), "".intern(), "".intern() };
    }

    private static final String[] strings;
}
