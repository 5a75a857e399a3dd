/*
 * Activates a license and stores the result on disk. activate first makes a probe call to
 * LicenseActivationClient. It then builds a request from the license id as a UUID, every MAC
 * address, the public key from RsaKeys, the user input, a fixed number, a lookup string and the
 * combo index. The returned bytes are written to a file in the config directory under the
 * ServerLicense file lock, and then ClockSource is refreshed. The static lastError is cleared on
 * each call and set only by the catch-all branch. Every text constant is decoded once in the
 * static initializer.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.key.Activation;
import com.dalralin.util.key.KeyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class LicenseActivator {
	private static final Logger logger = LoggerFactory.getLogger(LicenseActivator.class);

	@I18NMessage("Activation Failed.")
	public static final String activationFailedMessage;

	/**
	 * Static, so it is shared by all instances; it holds the describeFailure text of the latest
	 * catch-all failure, or empty.
	 */
	private static String lastError = "";

	public static String getLastError()
	{
		return lastError;
	}

	/**
	 * Probe failures and unexpected exceptions return false. A KeyException, ServerException or
	 * ActivationException from the second phase is rethrown wrapped as ServerException. It returns
	 * true only after the write and the clock refresh.
	 */
	public boolean activate(String licenseId, String userInput, long comboBoxIndex) throws ServerException {
		lastError = "";
		try {
			// A failure here returns false before any license data is built, and lastError stays
			// empty.
			LicenseActivationClient.getInstance().activate();
		} catch (ServerException e) {
			logger.error(e, activationFailedMessage, new Object[0]);
			return false;
		} catch (ActivationException e) {
			logger.error(e, activationFailedMessage, new Object[0]);
			return false;
		}
		// This sits outside both try blocks, so anything the constructor throws reaches the caller
		// unwrapped.
		UUID regUUID = new UUID(licenseId);
		byte[] licenseData = null;
		try {
			LicenseActivationClient client = LicenseActivationClient.getInstance();
			Activation activation = client.activate();
			String macAddress = MacAddressHelper.getAllMacs();

			licenseData = activation.activateV3(regUUID.toString(), macAddress,
					RsaKeys.loadKeyPairFromProperty().getPublic(), userInput, 65792L,
					lookupStrings[0], comboBoxIndex);

			// A null result is skipped silently inside writeLicenseFile, and activation still
			// returns true.
			writeLicenseFile(licenseData);
		} catch (KeyException e) {
			throw new ServerException(e, activationFailedMessage);
		} catch (ServerException e) {
			throw new ServerException(e, activationFailedMessage);
		} catch (ActivationException e) {
			throw new ServerException(e, activationFailedMessage);
		} catch (Exception ex) {
			// The specific catches above come first, so only the remaining exception types reach
			// this branch.
			lastError = describeFailure(ex);
			logger.error(ex, activationFailedMessage, new Object[0]);
			return false;
		}
		ClockSource.getInstance().refresh();
		return true;
	}

	// Walks the cause chain for the first exception whose class name ends with the lookup suffix.
	public static String describeFailure(Throwable ex) {
		if (ex == null)
		{
			return "";
		}
		Throwable current = ex;
		while ((current != null) && (!current.getClass().getName().endsWith(lookupStrings[1]))) {
			current = current.getCause();
		}
		if (current != null) {
			return current.getLocalizedMessage();
		}
		return "";
	}

	/**
	 * Each call overwrites the file. The lock covers both open and write, and it is released in
	 * the finally block even when write throws.
	 */
	public static void writeLicenseFile(byte[] licenseBytes) throws IOException {
		boolean entry = RsaKeys.useAlternatePath;
		if (licenseBytes == null) {
			return;
		}
		File configDir = new File(GlobalUtil.configDir);
		File licenseFile = new File(configDir, lookupStrings[2]);
		OutputStream licenseOutputStream = null;
		try {
			ServerLicense.fileLock.lock();
			licenseOutputStream = new FileOutputStream(licenseFile);
			licenseOutputStream.write(licenseBytes);
		} finally {
			try {
				if ((entry) || (licenseOutputStream != null)) {
					licenseOutputStream.close();
				}
			} catch (IOException e) {
				// ignored, the lock is released below
			}
			ServerLicense.fileLock.unlock();
		}
	}

	/**
	 * Index 0 goes to activateV3, index 1 is the class-name suffix for describeFailure, and index
	 * 2 is the license file name.
	 */
	private static final String[] lookupStrings;
	
	public static boolean activated = false;

	// Decodes a string stored with this class's XOR scheme.
	private static String decode(String value) {
		// Each char is XORed with one of five keys chosen by position mod 5, so position 7 uses
		// the case-2 key. Applying the function twice returns the input.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 35;
					break;
				case 1:
					key = 118;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 87;
					break;
				default:
					key = 29;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	static {
		// Both final fields are assigned only here, before any static method can run.
		activationFailedMessage = decode("");

		lookupStrings = new String[] { decode(""), decode(""), decode("") };
	}
}
