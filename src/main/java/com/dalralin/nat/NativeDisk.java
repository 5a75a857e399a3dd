package com.dalralin.nat;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The device that holds a path, with its free and total bytes as read when this was made.
 */
public class NativeDisk {
    private final String device;
    private final Long freeBytes;
    private final Long capacityBytes;

    /**
     * Reads the file store of the path.
     *
     * @throws IOException when the path does not exist or its store cannot be read
     */
    public NativeDisk(String path) throws IOException {
        FileStore store = Files.getFileStore(Paths.get(path));
        device = store.name();
        freeBytes = store.getUsableSpace();
        capacityBytes = store.getTotalSpace();
    }

    public String getDevice() {
        return device;
    }

    public Long getFreeBytes() {
        return freeBytes;
    }

    public Long getCapacityBytes() {
        return capacityBytes;
    }
}
