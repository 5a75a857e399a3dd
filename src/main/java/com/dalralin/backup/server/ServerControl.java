package com.dalralin.backup.server;

import com.dalralin.util.safe.ActivationException;
import com.dalralin.util.safe.RsaKeys;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mazz.i18n.annotation.I18NMessage;

/**
 * Control of the server's own key material.
 */
public class ServerControl {
    @I18NMessage("Could not write the private key file {0}")
    public static final String msgPrivateKeyWriteFailed = "servercontrol.privatekey.write.failed";

    /** The file in the configuration folder that holds the server's private key. */
    public static final String PRIVATE_KEY_FILE_NAME = "private.key";

    private ServerControl() {
    }

    /**
     * Creates the server's private key file in the configuration folder when it is missing, and points the key path
     * property at it so that {@link RsaKeys#loadKeyPairFromProperty()} reads it.
     */
    public static void initializePrivateKeyFile(File configDir) throws ActivationException {
        File keyFile = new File(configDir, PRIVATE_KEY_FILE_NAME);
        if (!keyFile.exists()) {
            String pem = RsaKeys.encodePrivateKeyPem(RsaKeys.generateDefaultKeyPair().getPrivate());
            try {
                configDir.mkdirs();
                Files.write(keyFile.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new ActivationException(e, msgPrivateKeyWriteFailed, keyFile);
            }
        }
        System.setProperty(RsaKeys.KEY_PATH_PROPERTY, keyFile.getAbsolutePath());
    }
}
