/*
 * Checks certificates against public keys stored in a directory named by a system property.
 * getDirectoryPath reads the property, and getDirectory returns a File only when that path exists
 * and is a directory. When it returns null, containsFile and verifyAgainstStoredKeys answer false.
 * verifyAgainstStoredKeys tries each file's key through readPublicKey. verifyCertificate checks
 * against one given key.
 */
package com.dalralin.util.safe;

import java.io.File;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class CertificateVerifier {
    private static Logger log = Logger.getLogger(CertificateVerifier.class.getName());

    public static final String dirPropertyName = "".intern();
    public static int counter;

    /**
     * Compares fileName exactly, case included, with the names of the entries directly inside the
     * key directory.
     */
    public static boolean containsFile(String fileName) {
        File directory = getDirectory();
        if (directory == null) {
            return false;
        }
        String[] fileList = directory.list();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].equals(fileName)) {
                if (log.isDebugEnabled()) {
                    log.debug(strings[1] + fileName + strings[0]);
                }
                return true;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(strings[1] + fileName + strings[2]);
        }
        return false;
    }

    public static boolean verifyAgainstStoredKeys(Certificate certificate) {
        File directory = getDirectory();
        if (directory == null) {
            return false;
        }

        File[] keyFiles = directory.listFiles();
        boolean verified = false;
        PublicKey publicKey = null;
        // Files that are not readable keys give null and are skipped. An X509Certificate that is
        // expired or not yet valid throws from checkValidity, which moves on to the next key just
        // as a failed signature does. The first key that passes ends the loop.
        for (int i = 0; i < keyFiles.length; i++) {
            publicKey = readPublicKey(keyFiles[i]);
            if (publicKey != null) {
                try {
                    if (certificate instanceof X509Certificate) {
                        ((X509Certificate) certificate).checkValidity();
                    }
                    certificate.verify(publicKey);
                    verified = true;
                    if (log.isDebugEnabled()) {
                        log.debug(strings[4]);
                    }
                    break;
                } catch (Exception e) {
                }
            }
        }

        if (log.isDebugEnabled()) {
            // strings[5] is inserted between strings[6] and strings[7] only when no key verified
            // the certificate.
            log.debug(strings[6] + (verified ? "" : strings[5]) + strings[7]);
        }
        return verified;
    }

    public static boolean verifyCertificate(X509Certificate certificate, PublicKey publicKey) {

        // Any exception from verify, such as a signature mismatch or an unsuitable key, gives
        // false rather than propagating.
        try {
            certificate.verify(publicKey);
            if (log.isDebugEnabled()) {
                log.debug(strings[8]);
            }
            return true;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(strings[9]);
            }
        }
        return false;
    }

    public static PublicKey loadPublicKey(String filename) {
        // When getDirectory returns null, the File is resolved from filename alone, relative to
        // the working directory.
        File keyFile = new File(getDirectory(), filename);
        return readPublicKey(keyFile);
    }

    public static PublicKey readPublicKey(File file) {
        PublicKey publicKey = null;
        if (!file.exists()) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        // A parse failure is logged and becomes a null return, so callers need only a null check.
        try {
            publicKey = RsaKeys.readPublicKeyFile(file.getAbsolutePath());
        } catch (Exception e) {
            log.error(strings[3], e);
        }
        return publicKey;
    }

    public static File getDirectory() {
        String path = getDirectoryPath();
        File directory = path == null ? null : new File(path);
        if (directory != null) {
            if (!directory.exists()) {
                directory = null;
            } else {
                if (!directory.isDirectory()) {
                    directory = null;
                }
            }
        }
        return directory;
    }

    public static String getDirectoryPath() {
        return System.getProperty(dirPropertyName);
    }

    static {
        strings = new String[] { "".intern(), "".intern(), "".intern(), "".intern(), "".intern(), "".intern(), "".intern(),
                "".intern(), "".intern(), "".intern() };
    }

    private static final String[] strings;
}
