/*
 * Tests separate pieces of the license code: base64 signature storage on a license key, kind id
 * and name lookup, the counter's near-limit and exceeded flags, a trust manager pinned to one
 * public key, the verbose XML-RPC proxy and a failed keystore creation. Each test builds its own
 * objects and shares no state with the others, and the helper at the end makes short-lived signed
 * certificates.
 */
package com.dalralin.util.safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Test;

public class LicenseFilePartsTest {

    @Test
    public void signatureSurvivesBase64AndTypesAreKnown() {
        byte[] sig = new byte[100];
        for (int i = 0; i < sig.length; i++) {
            sig[i] = (byte) (i * 7);
        }
        LicenseKey key = new LicenseKey(3974881763L, null);
        key.setSignature(sig);
        // 100 bytes give 136 base64 characters, more than one 76-character MIME line, so the
        // stored text must hold a line break; the bytes must still decode unchanged.
        assertTrue(key.getSignature().contains("\n"));
        assertArrayEquals(sig, key.getSignatureBytes());
        // Of these two neighbouring ids, the lower must be a known type and the higher must not.
        assertTrue(LicenseKey.isKnownType(3974881764L));
        assertFalse(LicenseKey.isKnownType(3974881765L));
    }

    @Test
    public void headerKindIdsAndNames() {
        // An unknown name maps to -1, an id with no name falls back to its decimal text (42 gives
        // "42"), and a real kind survives the round trip.
        assertEquals(-1L, SafeHeader.idOf("not a kind"));
        assertEquals("42", SafeHeader.kindName(42L));
        assertEquals(SafeHeader.idOf(SafeHeader.kindName(3974885627L)), 3974885627L);
    }

    @Test
    public void limitCounterRules() {
        LimitCounter counter = new LimitCounter(3, 2, "test.counter");
        counter.reset();
        counter.consume();
        assertFalse(counter.isNearLimit());
        counter.consume();
        // With these constructor values the second consume reaches the near-limit mark, and
        // disabling the counter then hides that flag.
        assertTrue(counter.isNearLimit());
        counter.setEnabled(false);
        assertFalse(counter.isNearLimit());

        counter.increment();
        counter.increment();
        assertFalse(counter.isExceeded());
        counter.increment();
        // Only the third increment exceeds; reset clears it, and markExceeded sets it without
        // counting.
        assertTrue(counter.isExceeded());
        counter.reset();
        assertFalse(counter.isExceeded());
        counter.markExceeded();
        assertTrue(counter.isExceeded());
    }

    @Test
    public void trustManagerAcceptsOnlyCertificatesSignedByItsKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair trusted = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        PublicKeyTrustManager manager = new PublicKeyTrustManager(0, trusted.getPublic());

        // A certificate for the other key signed by the trusted key passes, while the same key
        // signed by itself must throw CertificateException.
        manager.checkServerTrusted(new X509Certificate[] {certificate(other, trusted)}, "RSA");
        try {
            manager.checkServerTrusted(new X509Certificate[] {certificate(other, other)}, "RSA");
            fail("a certificate signed by another key was accepted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void verboseProxyAnswersObjectMethodsLocally() {
        XmlRpcProxyFactory factory = new XmlRpcProxyFactory(new XmlRpcClient());
        factory.setVerbose(true);
        Object proxy = factory.newProxy(Runnable.class);
        assertFalse(proxy.toString().isEmpty());
    }

    @Test
    public void failedKeyStoreCreationIsReported() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        try {
            // The parent folder does not exist, so the keystore cannot be written and creation
            // must throw instead of returning.
            CertificateKeyStore.createKeyStore("key", "target/no-such-folder/keystore", generator.generateKeyPair(), "secret");
            fail("a keystore that was not written was reported as created");
        } catch (IllegalStateException expected) {
        }
    }

    @SuppressWarnings("deprecation")
    private static X509Certificate certificate(KeyPair subject, KeyPair signer) throws Exception {
        X509V1CertificateGenerator generator = new X509V1CertificateGenerator();
        X500Principal name = new X500Principal("CN=test");
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        // Validity runs from one minute before now to one hour after, so the certificate is
        // current when checked; issuer and subject share one name.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(subject.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(signer.getPrivate());
    }
}
