/*
 * Manages a marker file at a fixed path in the config directory. createMarkerFile writes a single
 * byte only when the file is absent. isMarkerPresent reports on that file, with its answer
 * depending on RsaKeys.useAlternatePath. A lazily created singleton can also hold a ClockSource
 * once initConfig is called.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MarkerFile {
	public static boolean enabled;
	/**
	 * The path is fixed at class load from the config directory plus a decoded name.
	 */
	public static final String filePath = GlobalUtil.configDir + "" + decode("");

	ClockSource configManager = null;

	/**
	 * The JVM creates the instance on the first getInstance call, guarded by class-initialization
	 * locking.
	 */
	private static class InstanceHolder {
		private static final MarkerFile instance = new MarkerFile();
	}

	public static MarkerFile getInstance() {
		return InstanceHolder.instance;
	}

	public void initConfig() {
		configManager = ClockSource.getInstance();
	}

	/**
	 * When useAlternatePath is false, it returns false if the file exists and true otherwise. When
	 * it is true, it returns whether the file exists.
	 */
	public static boolean isMarkerPresent() {
		boolean entry = RsaKeys.useAlternatePath;
		boolean flag = new File(filePath).exists();
		if (!entry) {
			if (flag)
				return false;
			flag = true;
		}
		return flag;
	}

	public static void createMarkerFile() {
		boolean entry = RsaKeys.useAlternatePath;
		FileOutputStream fos = null;

		File file = new File(filePath);
		// An existing file is never rewritten.
		if (file.exists()) {
			return;
		}
		try {
			fos = new FileOutputStream(filePath);
			// Only the low byte of 999 is written: 999 = 3*256 + 231, so the byte is 231 unsigned,
			// or -25 signed.
			fos.write(new Integer(999).byteValue());
		} catch (FileNotFoundException e) {
			// Errors are printed, not rethrown, so the caller gets no signal of failure.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if ((entry) || (fos != null))
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Decodes a string stored with this class's XOR scheme.
	private static String decode(String value) {
		// Same five-key positional cycle as the other classes, with different keys.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 90;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 30;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
