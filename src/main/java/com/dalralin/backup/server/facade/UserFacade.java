package com.dalralin.backup.server.facade;

import com.dalralin.util.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Operations on the server's users.
 */
public class UserFacade {

    private static final String HASH_ALGORITHM = "SHA-256";

    private UserFacade() {
    }

    /**
     * @return the SHA-256 digest of the password's UTF-8 bytes, in hex, as users store it
     */
    public static String hashPassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            return Util.toHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }
}
