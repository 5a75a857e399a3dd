/*
 * Trust manager that accepts a server chain only when CertificateVerifier.verifyCertificate
 * confirms its first certificate against the single public key given to the constructor. This
 * check replaces the parent's flag-based server check. Client chains still go through the parent's
 * flag check, using the trust level passed in.
 */
package com.dalralin.util.safe;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class PublicKeyTrustManager extends CertificateTrustManager {

    PublicKey publicKey;

    public static int instanceCount = 0;
    private static final String errorMessage = decode("");

    public PublicKeyTrustManager(int trustLevel, PublicKey publicKey) {
        super(trustLevel, TRUST_NONE);
        this.publicKey = publicKey;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        X509Certificate cert = chain[0];
        if (!CertificateVerifier.verifyCertificate(cert, publicKey))
            throw new CertificateException(errorMessage);
    }

    // XORs each character with the class key.
    private static String decode(String str) {
        char[] charArray = str.toCharArray();
        for (int i = 0, length = charArray.length; i < length; i++)
            charArray[i] ^= cypher[i % cypher.length];
        return new String(charArray).intern();
    }

    private static final int[] cypher = new int[]{87, 36, 27, 52, 27};
}
