package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Holds the server license state loaded from the license key file.
 */
public final class ServerLicense implements HeaderSource, SafeInfo {

    private static final Logger logger =
            LoggerFactory.getLogger(ServerLicense.class);

    public static Lock fileLock = new ReentrantLock();

    @I18NMessage("Starting CDP Server {0}")
    public final static String msgStarting = decode("");

    @I18NMessage("Configuration dir is null.")
    public final static String msgConfigDirNull = decode("");

    @I18NMessage("License Key file ({0}) found but is not a regular file.")
    public final static String msgNotRegularFile = decode("");

    @I18NMessage("Failed to open file {0}.")
    public final static String msgOpenFailed = decode("");

    @I18NMessage("Error reading key from file {0}.")
    public final static String msgKeyReadError = decode("");

    @I18NMessage("Error reading key from file {0}.")
    public final static String msgKeyReadIoError = decode("");

    @I18NMessage("Failed to close output stream.")
    public final static String msgCloseFailed = decode("");

    @I18NMessage("Error reading license key from byte array.")
    public final static String msgKeyBytesError = decode("");

    @I18NMessage("Your hardware/system configuration has changed (0x {0}).  License key re-activation required.")
    public final static String msgHardwareChanged = decode("");

    @I18NMessage("Your hardware/system configuration appeared to have changed (0x {0}).  License key re-activation required.")
    public final static String msgHardwareAppeared = decode("");

    @I18NMessage("Error getting license attribute from local system")
    public final static String msgAttributeError = decode("");

    @I18NMessage("License key file not found {0}")
    public final static String msgKeyFileMissing = decode("");

    @I18NMessage("Server startup failed: access denied  {0}")
    public final static String msgAccessDenied = decode("");

    private static final String[] strings = {
            decode(""),
            decode(""),
            decode("")
    };

    private static ServerLicense instance = null;

    private boolean valid = false;

    public static boolean active = true;

    private boolean loaded = false;

    /**
     * Reset.
     */
    public void reset() {
        valid = false;
        loaded = false;
        hardwareMismatch = false;
        fileFound = false;
        licenseData = null;
        if (entriesById != null) {
            entriesById.clear();
        }
        if (featuresById != null) {
            featuresById.clear();
        }
        expiryLimit = -1L;
        if (tags != null) {
            tags.clear();
        }
        trial = false;
        suspended = false;
        offline = false;
        uuid = null;
        size = 0L;
        statusMessage = null;
    }


    /**
     * Gets the loaded.
     *
     * @return the loaded
     */
    public boolean getLoaded() {
        return loaded;
    }


    /**
     * Sets the loaded.
     *
     * @param value new value
     */
    public void setLoaded(boolean value) {
        loaded = value;
    }


    private boolean hardwareMismatch = false;

    private boolean fileFound = false;

    private SafeHeader licenseData = null;

    private Hashtable<Long, LicenseKey> entriesById = null;

    private Hashtable<Long, CDP3Feature> featuresById = null;

    private long expiryLimit = -1L;

    private boolean trial = false;

    private boolean suspended = false;


    /**
     * Gets the suspended.
     *
     * @return the suspended flag
     */
    public boolean getSuspended() {
        return suspended;
    }


    /**
     * Sets the suspended.
     *
     * @param value new suspended
     */
    public void setSuspended(boolean value) {
        suspended = value;
    }


    /**
     * Gets the trial.
     *
     * @return the trial flag
     */
    public boolean getTrial() {
        return trial;
    }


    /**
     * Sets the trial.
     *
     * @param value new trial
     */
    public void setTrial(boolean value) {
        trial = value;
        if (value) {
            valid = false;
        }
    }


    private boolean offline = false;


    /**
     * Gets the offline.
     *
     * @return the offline flag
     */
    public boolean getOffline() {
        return offline;
    }


    /**
     * Sets the offline.
     *
     * @param value new offline
     */
    public void setOffline(boolean value) {
        offline = value;
        if (value) {
            valid = false;
        }
    }


    private UUID uuid = null;

    private long size = 0L;

    private String statusMessage = null;

    private List<String> tags;

    public static String configDir = null;

    public static int serverPort = 0;


    /**
     * Reverses the XOR masking applied to the string literals of this class.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 76;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 22;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }


    /**
     * Private constructor.
     */
    private ServerLicense() {
        entriesById = new Hashtable<Long, LicenseKey>();
        featuresById = new Hashtable<Long, CDP3Feature>();
        try {
            load();
        } catch (Throwable t) {
            logger.error(strings[0], t);
        }
    }

    private static class InstanceHolder {

        private static final ServerLicense instance = new ServerLicense();

    }


    /**
     * Sets the configuration dir and returns the configured instance.
     *
     * @param newConfigDir the configuration dir
     * @return Instance or null
     */
    public static synchronized ServerLicense getInstance(String newConfigDir) {
        if (newConfigDir == null)
            return null;
        configDir = newConfigDir;
        return InstanceHolder.instance;
    }


    /**
     * Gets a configured instance, or null when not yet configured
     *
     * @return Instance or null
     */
    public static synchronized ServerLicense getConfiguredInstance() {
        if (configDir == null)
            return null;
        return InstanceHolder.instance;
    }


    /**
     * Checks if the local license is enabled. A valid
     * license enables use of the server.
     *
     * @return boolean
     */
    @Override
    public boolean isEnabled() {
        if (!isEvaluation()) {
            return ClockSource.getDefault().isValid();
        }

        if (isExpired()) {
            return false;
        }

        if (getSuspended()) {
            return false;
        }

        return valid;
    }


    /**
     * Check if a safekey was found in the server configuration directory.
     *
     * @return true if found
     */
    public boolean isFileFound() {
        return fileFound;
    }


    /**
     * Check if the safekey was issued to a different hardware configuration.
     *
     * @return true if the safekey was issued to a different hardware configuration
     */
    public boolean isHardwareMismatch() {
        return hardwareMismatch;
    }


    /**
     * Converts expiry value in CDP3 to system date.
     *
     * @return The date when the license will expire.
     */
    public static Date hoursToDate(long h) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(h * (3600L * 1000L)));
        return cal.getTime();
    }


    /**
     * Gets the expiry date of the license.
     *
     * @return The date when the license will expire.
     */
    public Date getExpiryDate() {
        if (!isEvaluation()) {
            ClockSource cs = ClockSource.getDefault();
            if (cs.isAvailable()) {
                return ClockSource.getDefault().currentDate();
            }
        }
        return hoursToDate(this.size);
    }


    /**
     * Checks whether a trial or evaluation license has expired, and returns
     * true if the license has expired.
     *
     * @return true if the license has expired.
     */
    public boolean isExpired() {
        if (!isEvaluation() && ClockSource.getDefault().isAvailable()) {
            return ClockSource.getDefault().isExpiredNow();
        }
        if (0 == this.size) {
            return false;
        }
        return getExpiryDate().compareTo(new Date()) < 0;
    }


    /**
     * Tells the server to run through its startup sequence again, in case the LicenseKey has been changed.
     */
    public void reload() {
        load();
    }


    /**
     * Loads the license key file from the configuration directory.
     */
    private void load() {
        active = true;
        byte[] rawSafeKey = null;
        FileInputStream instream = null;
        clearStatus();
        loaded = false;
        valid = false;
        hardwareMismatch = false;
        fileFound = false;
        File configItemDir;
        try {
            configItemDir = new File(configDir);
        } catch (NullPointerException npe) {
            logger.error(npe, msgConfigDirNull);
            return;
        }
        final File keyFile = new File(configItemDir, strings[1]);
        try {
            if (keyFile.exists()) {
                fileFound = true;
            } else {
                logger.warn(msgKeyFileMissing, keyFile.getAbsolutePath());
                return;
            }
            if (!keyFile.isFile()) {
                logger.error(msgNotRegularFile, keyFile.getAbsolutePath());
                return;
            }
            try {
                fileLock.lock();
                try {
                    instream = new FileInputStream(keyFile);
                } catch (FileNotFoundException fnfe) {
                    logger.error(fnfe, msgOpenFailed, keyFile.getAbsolutePath());
                    return;
                } catch (SecurityException se) {
                    logger.error(se, msgOpenFailed, keyFile.getAbsolutePath());
                    return;
                }
                try {
                    rawSafeKey = new byte[instream.available()];
                    instream.read(rawSafeKey);
                } catch (IOException ioe) {
                    logger.error(ioe, msgKeyReadIoError);
                    return;
                }
            } finally {
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException ioe) {
                        logger.error(ioe, msgCloseFailed);
                    }
                }
                fileLock.unlock();
            }
            try {
                licenseData = new SafeHeader(rawSafeKey, 0, rawSafeKey.length);
            } catch (Exception ex) {
                if (hasCauseMessage(ex, strings[2])) {
                    active = false;
                    return;
                }
                logger.error(ex, msgKeyBytesError);
                return;
            }
            tags = licenseData.getWarnings();
            uuid = licenseData.getUuid();
            size = licenseData.getLength();
            expiryLimit = licenseData.getKind();
            entriesById.clear();
            for (final LicenseKey entry : licenseData.getEntries()) {
                entriesById.put(new Long(entry.getTypeCode()), entry);
            }
            featuresById.clear();
            for (final CDP3Feature feature : licenseData.getFeatures()) {
                featuresById.put(new Long(feature.getFeature()), feature);
            }
            final LicenseKey macAddress = entriesById.get(new Long(3974881762L));
            if (macAddress != null) {
                try {
                    if (!MacAddressHelper.isLocalMac(macAddress.getSignature())) {
                        hardwareMismatch = true;
                        logger.error(msgHardwareAppeared,
                                Long.toHexString(3974881762L).toUpperCase());
                        return;
                    }
                } catch (Exception ex) {
                    logger.error(ex, msgAttributeError);
                    return;
                }
            }
            final LicenseKey macTime = entriesById.get(new Long(3974881763L));
            if (macTime != null) {
                byte[] digestPublicKey;
                try {
                    digestPublicKey = RsaKeys.digestPublicKey(RsaKeys.loadKeyPairFromProperty().getPublic());
                } catch (Exception ex) {
                    logger.error(ex, msgAttributeError);
                    return;
                }
                if (!Arrays.equals(digestPublicKey, macTime.getSignatureBytes())) {
                    logger.error(msgHardwareAppeared,
                            Long.toHexString(3974881763L).toUpperCase());
                    return;
                }
            }
            valid = true;
            loaded = true;
        } catch (SecurityException se) {
            logger.error(msgAccessDenied, keyFile.getAbsolutePath());
        }
    }


    /**
     * Searches the exception and all its explicit cause exception(s)
     * if the specified message is detected.
     *
     * @param ex  the exception to search
     * @param msg the message to look for
     * @return true if the message was found
     */
    public static boolean hasCauseMessage(Throwable ex, String msg) {
        if (ex == null)
            return false;
        if (msg == null || msg.trim().length() == 0)
            return false;
        msg = msg.trim();
        Throwable cause = ex;
        do {
            if (cause.getMessage() != null) {
                if (cause.getMessage().contains(msg))
                    return true;
            }
            cause = cause.getCause();
        } while (cause != null);
        return false;
    }


    /**
     * Returns the feature with the specified type code.
     *
     * @param typeCode The type to search for.
     * @return The feature or null
     */
    @Override
    public CDP3Feature getFeature(long typeCode) {
        return featuresById.get(new Long(typeCode));
    }


    @Override
    public long getId() {
        return expiryLimit;
    }

    /**
     * Gets the UUID of the license.
     */
    @Override
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Gets the size of the license.
     */
    @Override
    public long getSize() {
        return size;
    }


    @Override
    public boolean isActive() {
        return getSize() > 0;
    }


    /**
     * Checks if the license is locked.
     */
    @Override
    public boolean isLocked() {
        return CDP3Feature.booleanValue(getFeature(3974883048L));
    }


    /**
     * Checks if the license is read only.
     */
    @Override
    public boolean isReadOnly() {
        return CDP3Feature.booleanValue(getFeature(3974883056L));
    }


    /**
     * Checks if this license caps the size of a recovery point
     *
     * @return true when recovery point capacity is capped.
     */
    public boolean isCapped() {
        return SafeCommandTool.isProductCodeA(getId());
    }


    /**
     * Checks if this license restricts recovery point size when soft limit was reached
     *
     * @return true when recovery point size gets restricted when soft limit was reached
     */
    public boolean isWarned() {
        return SafeCommandTool.isProductCodeB(getId());
    }


    /**
     * Checks if this license restricts recovery point size with a hard limit.
     *
     * @return true when recovery point size is restricted to a hard limit.
     */
    public boolean isBlocked() {
        return SafeCommandTool.isProductCodeC(getId());
    }


    /**
     * Checks if this license prevents recovery point size growth
     * when soft limit was reached.
     */
    public boolean isRestricted() {
        return SafeCommandTool.isProductCodeD(getId());
    }


    /**
     * Checks if this license is limited to an evaluation period.
     *
     * @return true when this license is limited to an evaluation period.
     */
    public boolean isEvaluation() {
        CDP3Feature feature = getFeature(3974883058L);
        if (feature == null)
            return false;
        return feature.getValueAsBoolean();
    }


    /**
     * Checks the license key count.
     *
     * @return Number of items this license key is allowed to process.
     */
    public int getLicensedCount() {
        final CDP3Feature feature = getFeature(3974883057L);
        return feature == null ? 0 : (int) feature.getValue();
    }


    /**
     * Returns warnings about this license.
     *
     * @return List.
     */
    public List<String> getTags() {
        return tags;
    }


    /**
     * Clear status.
     */
    private synchronized void clearStatus() {
        statusMessage = null;
    }


}
