package com.dalralin.nat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Makes the native functions ready. {@link NativeDisk} reads disks through java.nio.file.FileStore, so there is no
 * library to load: load() checks once that the file-store API answers for the working folder.
 */
public class NativeLibManager {
    @I18NMessage("Native disk functions ready on {0}")
    public static final String msgLoaded = "nativelib.loaded";

    private static final Logger log = LoggerFactory.getLogger(NativeLibManager.class);
    private static boolean loaded;

    private NativeLibManager() {
    }

    /**
     * @throws IOException when the file store of the working folder cannot be read
     */
    public static synchronized void load() throws IOException {
        if (!loaded) {
            String store = Files.getFileStore(Paths.get("").toAbsolutePath()).name();
            log.info(msgLoaded, store);
            loaded = true;
        }
    }
}
