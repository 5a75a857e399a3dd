package com.dalralin.util.safe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

import org.apache.derby.iapi.services.io.ArrayUtil;
import org.apache.log4j.Logger;

public final class MacAddressHelper {

	private static Logger logger = Logger.getLogger(MacAddressHelper.class.getName());

	@I18NMessage("Could not find any network interface with a MAC address")
	public static final String noMacAddressMessage;

	private static final String[] strings;

	public final static List<int[]> macPrefixFilters = new ArrayList<int[]>();
	public static final List<String> blockedAddresses;

	public static boolean enabled;

	static {
		noMacAddressMessage = decodeString(toXorChars(""));

		// decode the obfuscated message strings
		String[] s = new String[24];
		for (int i = 0; i < s.length; i++) {
			s[i] = decodeString(toXorChars(""));
		}
		strings = s;

		// interfaces whose MAC starts with one of these prefixes are skipped
		macPrefixFilters.add(new int[] { 0, 5, 105 });
		macPrefixFilters.add(new int[] { 0, 28, 20 });
		macPrefixFilters.add(new int[] { 0, 80, 86 });
		macPrefixFilters.add(new int[] { 0, 12, 41 });
		macPrefixFilters.add(new int[] { 0, 15, 75 });
		macPrefixFilters.add(new int[] { 0, 22, 62 });
		macPrefixFilters.add(new int[] { 0, 3, 255 });
		macPrefixFilters.add(new int[] { 2, 0 });

		blockedAddresses = new ArrayList<String>();
		blockedAddresses.add(decodeString(toXorChars("")));
	}

	public static boolean startsWithPrefix(byte[] mac, int[] prefix) {
		boolean prefixBlocked = false;
		if (mac == null || prefix == null)
			return false;
		if (mac.length == 0 || prefix.length == 0)
			return false;
		if (prefix.length > mac.length)
			return false;
		for (int i = 0; i < prefix.length; i++) {
			if ((mac[i] & 255) != (prefix[i] & 255)) {
				return false;
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace(toMacString(mac) + strings[2] + ArrayUtil.toString(prefix));
		}
		prefixBlocked = true;
		return prefixBlocked;
	}

	public static boolean matchesKnownPrefix(NetworkInterface iface) {
		if (hasMacAddress(iface)) {
			for (int[] prefix : macPrefixFilters) {
				if (startsWithPrefix(getMacBytes(iface), prefix)) {
					if (logger.isTraceEnabled()) {
						logger.trace(strings[15] + getMacString(iface) + strings[14]);
					}
					return true;
				}
			}
			return false;
		} else
			return false;
	}

	public static boolean hasInterfaceAddresses(NetworkInterface iface) {
		List<InterfaceAddress> interfaceAddresses = iface.getInterfaceAddresses();
		if (interfaceAddresses == null) {
			return false;
		} else if (interfaceAddresses.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	public static byte[] getMacBytes(NetworkInterface iface) {
		byte[] data = null;
		if (iface == null) {
			return null;
		}
		try {
			data = iface.getHardwareAddress();
			if (data.length > 0) {
				return data;
			}
		} catch (Exception e) {
			return data;
		}
		return null;

	}

	public static boolean hasMacAddress(NetworkInterface iface) {
		return (getMacBytes(iface) != null);
	}

	public static String toMacString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append("");
			}
			sb.append(String.format(strings[1], data[i]));
		}
		return sb.toString();
	}

	public static String getMacString(NetworkInterface iface) {
		return toMacString(getMacBytes(iface));
	}

	public static boolean isInterfaceUp(NetworkInterface iface) {
		try {
			return iface.isUp();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isNotLoopback(NetworkInterface iface) {
		try {
			if (iface.isLoopback()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isValidInterface(NetworkInterface iface) {
		boolean valid = true;
		if (logger.isTraceEnabled()) {
			logger.trace(strings[11] + iface);
		}
		if (iface == null) {
			valid = false;
		}
		if (valid) {
			if (logger.isTraceEnabled()) {
				logger.trace(strings[13]);
			}
			valid = hasMacAddress(iface);
		}
		if (valid) {
			if (logger.isTraceEnabled()) {
				logger.trace(strings[9] + getMacString(iface));
			}
			valid = isInterfaceUp(iface);
		}
		if (valid) {
			if (logger.isTraceEnabled()) {
				logger.trace(strings[12]);
			}
			valid = hasInterfaceAddresses(iface);
		}

		if (valid) {
			if (logger.isTraceEnabled()) {
				logger.trace(strings[10]);
			}
		}
		return valid;
	}

	public static boolean isUsableInterface(NetworkInterface iface) {
		if (!isValidInterface(iface)) {
			return false;
		}
		if (matchesKnownPrefix(iface)) {
			return false;
		}
		if (logger.isTraceEnabled()) {
			logger.trace(strings[23]);
		}
		return true;
	}

	private static String getLocalMacAddress() {
		String mac = null;
		InetAddress localHostAddress = null;
		boolean interfaceExists = false;
		try {
			localHostAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
		}
		if (localHostAddress != null) {
			NetworkInterface iface = null;
			try {
				iface = NetworkInterface.getByInetAddress(localHostAddress);
			} catch (Exception e) {
			}

			interfaceExists = isUsableInterface(iface);
			if (interfaceExists) {
				mac = getMacString(iface);
			}
		}
		if (logger.isDebugEnabled() && (mac == null)) {
			logger.debug(strings[0]
					+ interfaceExists + "");
		}
		if (logger.isDebugEnabled()) {
			if (mac != null) {
				logger.debug(strings[0]
						+ mac + "");
			}
		}
		return mac;
	}

	private static String getFirstUsableMac() throws IOException {
		String mac = null;
		boolean interfaceExists = false;

		List<NetworkInterface> interfaces = Collections.list(NetworkInterface
				.getNetworkInterfaces());
		for (NetworkInterface iface : interfaces) {
			interfaceExists = isUsableInterface(iface);
			if (logger.isTraceEnabled()) {
				if (iface != null) {
					logger.debug(strings[21]
							+ iface.getDisplayName() + strings[8]
							+ interfaceExists + "");
				}
			}
			if (interfaceExists) {
				mac = getMacString(iface);
				break;
			}
		}
		if (logger.isDebugEnabled() && (mac == null)) {
			logger.debug(strings[22]
					+ interfaceExists + "");
		}
		if (logger.isDebugEnabled()) {
			if (mac != null) {
				logger.debug(strings[22]
						+ mac + "");
			}
		}
		return mac;
	}

	private static String getFirstValidMac() throws IOException {
		String mac = null;
		boolean interfaceExists = false;

		List<NetworkInterface> interfaces = Collections.list(NetworkInterface
				.getNetworkInterfaces());
		for (NetworkInterface iface : interfaces) {
			interfaceExists = isValidInterface(iface);
			if (logger.isTraceEnabled()) {
				if (iface != null) {
					logger.debug(strings[20]
							+ iface.getDisplayName() + strings[8]
							+ interfaceExists + "");
				}
			}
			if (interfaceExists) {
				mac = getMacString(iface);
				break;
			}
		}
		if (logger.isDebugEnabled() && (mac == null)) {
			logger.debug(strings[19]
					+ interfaceExists + "");
		}
		if (logger.isDebugEnabled()) {
			if (mac != null) {
				logger.debug(strings[19]
						+ mac + "");
			}
		}
		return mac;
	}

	private static String getLocalHostMac() {
		String mac = null;
		boolean interfaceExists = false;
		InetAddress localHostAddress = null;
		try {
			localHostAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
		}

		if (localHostAddress != null) {
			NetworkInterface iface = null;
			try {
				iface = NetworkInterface.getByInetAddress(localHostAddress);
			} catch (Exception e) {
			}

			if (iface != null) {

				interfaceExists = hasMacAddress(iface);
			}
			if (interfaceExists) {
				mac = getMacString(iface);
			}
		}
		if (logger.isDebugEnabled() && (mac == null)) {
			logger.debug(strings[16]
					+ interfaceExists + "");
		}
		if (logger.isDebugEnabled()) {
			if (mac != null) {
				logger.debug(strings[16]
						+ mac + "");
			}
		}
		return mac;
	}

	private static String getFirstUpMac() throws IOException {
		String mac = null;
		boolean interfaceExists = false;
		Enumeration<NetworkInterface> interfaces = NetworkInterface
				.getNetworkInterfaces();
		List<NetworkInterface> ilist = Collections.list(interfaces);
		for (NetworkInterface iface : ilist) {

			if (iface != null) {
				if (hasMacAddress(iface)) {
					if (isInterfaceUp(iface)) {
						interfaceExists = true;
					}
				}
			}
			if (logger.isTraceEnabled()) {
				if (iface != null) {
					logger.debug(strings[18]
							+ iface.getDisplayName() + strings[8]
							+ interfaceExists + "");
				}
			}
			if (interfaceExists) {
				mac = getMacString(iface);
				break;
			}
		}
		if (logger.isDebugEnabled() && (mac == null)) {
			logger.debug(strings[17]
					+ interfaceExists + "");
		}
		if (logger.isDebugEnabled()) {
			if (mac != null) {
				logger.debug(strings[17]
						+ mac + "");
			}
		}
		return mac;
	}

	private static String getFirstAnyMac() throws IOException {
		String mac = null;
		boolean interfaceExists = false;

		List<NetworkInterface> interfaces = Collections.list(NetworkInterface
				.getNetworkInterfaces());
		for (NetworkInterface iface : interfaces) {

			if (iface != null) {
				interfaceExists = hasMacAddress(iface);
			}

			if (logger.isTraceEnabled()) {
				if (iface != null) {
					logger.debug(strings[6]
							+ iface.getDisplayName() + strings[8]
							+ interfaceExists + "");
				}
			}
			if (interfaceExists) {
				mac = getMacString(iface);
				break;
			}
		}
		if (logger.isDebugEnabled() && (mac == null)) {
			logger.debug(strings[7]
					+ interfaceExists + "");
		}
		if (logger.isDebugEnabled()) {
			if (mac != null) {
				logger.debug(strings[7]
						+ mac + "");
			}
		}
		return mac;
	}

	public static String getAllMacs() throws IOException {
		boolean interfaceExists = false;
		String macs = "";
		List<NetworkInterface> interfaces = Collections.list(NetworkInterface
				.getNetworkInterfaces());
		for (Iterator<NetworkInterface> i = interfaces.iterator(); i.hasNext();) {
			NetworkInterface iface = i.next();

			if (iface != null) {
				interfaceExists = hasMacAddress(iface);
			}

			if (interfaceExists) {
				String mac = getMacString(iface);
				if (mac != null) {
					if (mac.trim().length() > 0) {
						if (!blockedAddresses.contains(mac)) {
							macs += mac + strings[4];
						}
					}
				}
			}
		}
		if (logger.isDebugEnabled()) {
			if (macs.length() > 0) {
				logger.debug(strings[3] + macs);
			}
		}
		if (logger.isDebugEnabled()) {
			if (macs != null) {
				logger.debug(strings[5]);
			}
		}
		return macs;
	}

	public static final String getMacAddress() throws IOException {

		String mac = null;

		if (mac == null) {
			mac = getLocalMacAddress();
		}
		if (mac == null) {
			mac = getFirstUsableMac();
		}

		if (mac == null) {
			mac = getFirstValidMac();
		}

		if (mac == null) {
			mac = getLocalHostMac();
		}
		if (mac == null) {
			mac = getFirstUpMac();
		}

		if (mac == null) {
			mac = getFirstAnyMac();
		}

		if (mac == null) {
			throw new IOException(noMacAddressMessage);
		}
		return mac;
	}

	public static final boolean isLocalMac(String mac) throws IOException {
		if (mac == null) {
			return false;
		} else if (mac.trim().length() == 0) {
			return false;
		}
		List<NetworkInterface> interfaces = Collections.list(NetworkInterface
				.getNetworkInterfaces());
		for (NetworkInterface iface : interfaces) {
			if (iface == null) {
				continue;
			}
			if (hasMacAddress(iface)) {
				if (mac.contains(getMacString(iface))) {
					return true;
				}
			}
		}

		return false;
	}

	public static void printMacAddresses(String[] args) throws IOException {
		System.out.println(getAllMacs());
	}

	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] = (char) (11 ^ c[0]);
		}
		return c;
	}

	private static String decodeString(char[] encoded) {
		char[] chars = encoded;
		int l = chars.length;
		int m = 0;
		while (l > m) {
			char c = chars[m];
			int key;
			switch (m % 5) {
			case 0:
				key = 123;
				break;
			case 1:
				key = 36;
				break;
			case 2:
				key = 11;
				break;
			case 3:
				key = 10;
				break;
			default:
				key = 11;
			}
			chars[m] = (char) (c ^ key);
			m++;
		}
		return (new String(chars)).intern();
	}

}
