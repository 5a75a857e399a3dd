/*
 * Checks that VolumeCache.update adds up the sizes of all files below a volume's path, subfolders
 * included. It also checks that a later update picks up a newly written file.
 */
package com.dalralin.backup.server.cache;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.om.entity.Volume;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class VolumeCacheTest {

    @Test
    public void updateCountsTheBytesOfTheFilesUnderTheVolume() throws Exception {
        File dir = new File("target/test-volume-cache");
        new File(dir, "sub").mkdirs();
        // Removing sub/c first lets a rerun in the same folder start again at 300 + 700 = 1000
        // bytes.
        new File(dir, "sub/c").delete();
        Files.write(new File(dir, "a").toPath(), new byte[300]);
        Files.write(new File(dir, "sub/b").toPath(), new byte[700]);
        Volume volume = new Volume("v", dir.getPath(), Volume.VolumeQuotaType.ON_DISK_SIZE, 10d, 20d);
        VolumeCacheEntry entry = (VolumeCacheEntry) VolumeCache.getInstance().getCacheEntry(volume);

        VolumeCache.getInstance().update();
        assertEquals(Long.valueOf(1000), entry.getOnDiskSize());

        Files.write(new File(dir, "sub/c").toPath(), new byte[234]);
        // Adding 234 bytes in sub/c must give 1000 + 234 = 1234 on the next update.
        VolumeCache.getInstance().update();
        assertEquals(Long.valueOf(1234), entry.getOnDiskSize());
    }
}
