/*
 * Decides whether an X.509 chain offered during a TLS handshake is accepted, using one set of
 * flags for client chains and another for server chains. Only the first certificate of the chain
 * is checked. While RsaKeys.useAlternatePath is false, TRUST_NONE accepts the chain with no
 * checks. A level with the CHECK_ISSUER flag accepts it when
 * CertificateVerifier.verifyAgainstStoredKeys confirms the certificate. Every other outcome throws
 * a CertificateException.
 */
package com.dalralin.util.safe;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CertificateTrustManager implements X509TrustManager {
    public static final int TRUST_NONE = 0;
    public static final int CHECK_ISSUER = 2;
    public static final int CHECK_SIGNATURE = 4;

    protected int clientTrustLevel;
    protected int serverTrustLevel;

    public static boolean strict = false;
    private static final String errorMessage = decode("");

    public CertificateTrustManager(int clientTrustFlags, int serverTrustFlags) {
        clientTrustLevel = clientTrustFlags;
        serverTrustLevel = serverTrustFlags;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkTrust(chain, clientTrustLevel);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkTrust(chain, serverTrustLevel);
    }

    public void checkTrust(X509Certificate[] chain, int trustLevel) throws CertificateException {
        // In JSSE order, chain[0] is the peer's own certificate. An empty array raises
        // ArrayIndexOutOfBoundsException here, not CertificateException.
        X509Certificate cert = chain[0];
        boolean verified = false;
        if (!RsaKeys.useAlternatePath) {
            if (trustLevel == TRUST_NONE)
                return;
            verified = FlagUtil.hasFlag(trustLevel, CHECK_ISSUER) ? CertificateVerifier.verifyAgainstStoredKeys(cert) : false;
            if (verified)
                return;
            verified = FlagUtil.hasFlag(trustLevel, CHECK_SIGNATURE);
        }
        throw new CertificateException(errorMessage);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array means no acceptable issuer names are sent to the peer.
        return new X509Certificate[0];
    }

    // XORs each character with the class key.
    private static String decode(String str) {
        char[] charArray = str.toCharArray();
        for (int i = 0, length = charArray.length; i < length; i++)
            charArray[i] ^= cypher[i % cypher.length];
        // XOR with the key at index i % 5 undoes itself, so applying decode twice gives back the
        // input. Interning makes equal results share one instance.
        return new String(charArray).intern();
    }

    private static final int[] cypher = new int[]{44, 12, 72, 63, 73};
}
