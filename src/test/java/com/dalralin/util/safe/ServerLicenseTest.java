/*
 * Checks that a license loaded from a config folder with no key stays disabled, and that the clock
 * source then offers nothing.
 */
package com.dalralin.util.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Test;

public class ServerLicenseTest {

    @Test
    public void configFolderWithoutKeyLeavesLicenseDisabled() {
        File dir = new File("target/test-conf-nokey");
        dir.mkdirs();
        // The instance made for this folder must be the one later returned as the configured
        // instance.
        ServerLicense license = ServerLicense.getInstance(dir.getPath());
        assertSame(license, ServerLicense.getConfiguredInstance());

        // The refresh runs before the checks, so availability and the remaining count of 0 are
        // read after an update.
        ClockSource.getInstance().refresh();
        assertFalse(license.isEnabled());
        assertFalse(license.isCapped());
        assertFalse(license.isExpired());
        assertFalse(ClockSource.getDefault().isAvailable());
        assertEquals(0, ClockSource.getInstance().getRemaining());
    }
}
