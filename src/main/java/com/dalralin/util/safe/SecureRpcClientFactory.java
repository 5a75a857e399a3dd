/*
 * Builds Apache XML-RPC client settings and HTTPS clients for a server given by host, port and
 * path, and the SSL socket factories those clients use. createConfigWithTimeout turns the address
 * into a URL through buildUrl, and createSecureClientWithTimeout puts that config on a
 * SecureXmlRpcClient with an HTTPS transport. The socket factory comes from
 * createSslSocketFactoryChecked, which loads key managers from a keystore file through
 * loadKeyManagerFactory. Fixed strings such as the credentials, the protocol and the keystore type
 * come from a table filled once in the static initializer. Failures in URL, keystore or SSL setup
 * are raised as ServerException.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory;
import org.apache.xmlrpc.common.TypeFactoryImpl;

public class SecureRpcClientFactory {
	
	@I18NMessage("Invalid url")
	public static final String invalidUrlMessage;
	
	@I18NMessage("Error setting up ssl socket factory factory")
	public static final String sslSetupErrorMessage;
	
	private static Logger log;
	public static final int SECONDS_PER_DAY = 86400;
	private static final boolean enabledFlag;
	/**
	 * Reply timeout used by the overloads that take no timeout argument; Integer.getInteger reads
	 * it from a system property and falls back to 0x927c0 when that property is absent or not a
	 * valid integer.
	 */
	private static final int defaultTimeout;
	private static SecureXmlRpcClient cachedClient;
	private static boolean validateCerts;
	public static boolean strictMode;

	/**
	 * The static block fills this table in order, so each index has a fixed use: 0 is the
	 * SSLContext protocol, 5 and 6 the key manager algorithm and keystore type, 8 and 9 the
	 * basic-auth user and password, 2 and 3 parts of the URL, 4 a keystore error message, and 1
	 * and 7 log prefixes.
	 */
	private static final String[] encodedStrings;

	// Decodes the string table and the message constants at class load.
	static
	{
		// Sized for exactly the ten entries assigned below; c advances once per entry, so
		// reordering those lines would change the index each string lands at.
		String[] stringArr = new String[10];
		int c = 0;
		sslSetupErrorMessage = xorDecode(xorChars(""));
		invalidUrlMessage = xorDecode(xorChars(""));
		stringArr[c++] = xorDecode(xorChars(""));
		stringArr[c++] = xorDecode(xorChars(""));
		stringArr[c++] = xorDecode(xorChars(""));
		stringArr[c++] = xorDecode(xorChars(""));
		stringArr[c++] = xorDecode(xorChars(""));
		stringArr[c++] = xorDecode(xorChars(""));
		stringArr[c++] = xorDecode(xorChars(""));
		stringArr[c++] = xorDecode(xorChars(""));
		stringArr[c++] = xorDecode(xorChars(""));
		stringArr[c++] = xorDecode(xorChars(""));
		encodedStrings = stringArr;

		log = Logger.getLogger(SecureRpcClientFactory.class.getName());
		enabledFlag = true;
		defaultTimeout = Integer.getInteger(xorDecode(xorChars("")), 0x927c0).intValue();
		cachedClient = null;
		validateCerts = true;
	}

	
	public static URL buildUrl(String hostname, int port, String url, boolean ssl) throws ServerException
	{
		URL serverUrl;
		try
		{
			serverUrl = new URL(encodedStrings[3] + (ssl ? "" : "") + encodedStrings[2] + hostname
					+ "" + port + url);
		} catch (MalformedURLException e)
		{
			// A malformed result is reported as a ServerException that carries invalidUrlMessage
			// and the original exception.
			throw new ServerException(e, invalidUrlMessage);
		}
		return serverUrl;
	}

	public static XmlRpcClientConfigImpl createConfig(String hostname, int port, String url, boolean ssl) throws ServerException
	{
		return createConfigWithTimeout(hostname, port, url, ssl, defaultTimeout);
	}

	public static XmlRpcClientConfigImpl createConfigWithTimeout(String hostname, int port, String url, boolean ssl, int replyTimeout) throws ServerException
	{
		// Read once, so every check below sees the same value of the shared RsaKeys flag.
		boolean alternatePath = RsaKeys.useAlternatePath;
		XmlRpcClientConfigImpl config = null;
		config = new XmlRpcClientConfigImpl();

		URL serverUrl = buildUrl(hostname, port, url, ssl);
		config.setServerURL(serverUrl);
		boolean isDebugEnabled = log.isDebugEnabled();
		// Credentials, extensions and the timeout clamp are applied only when the flag is off;
		// with it on, only the URL and the raw timeout are set, so a negative value reaches
		// setReplyTimeout unchanged.
		if (!alternatePath)
		{
			if (isDebugEnabled)
			{
				log.info(encodedStrings[7] + config.getServerURL());
			}
			config.setBasicUserName(encodedStrings[8]);
			config.setBasicPassword(encodedStrings[9]);
			config.setEnabledForExtensions(enabledFlag);
			if (alternatePath)
				return config;
			// Negative timeouts are clamped, so -5 becomes 0.
			if (replyTimeout < 0)
				replyTimeout = 0;
		}

		config.setReplyTimeout(replyTimeout);
		return config;
	}

	public static SecureXmlRpcClient createSecureClient(String hostname, int port, String url, SSLSocketFactory sslSocketFactory) throws ServerException
	{
		return createSecureClientWithTimeout(hostname, port, url, defaultTimeout, sslSocketFactory);
	}

	public static SecureXmlRpcClient createSecureClientWithTimeout(String hostname, int port, String url, int replyTimeout, SSLSocketFactory sslSocketFactory) throws ServerException
	{
		// Always asks for the ssl form of the URL, because the transport set below is HTTPS only.
		XmlRpcClientConfigImpl config = createConfigWithTimeout(hostname, port, url, true, replyTimeout);
		
		SecureXmlRpcClient chessClientWrapper = new SecureXmlRpcClient();
		chessClientWrapper.setConfig(config);
		// The type factory and the transport factory are both bound to this same client, and the
		// transport uses the caller's socket factory with a HostnameVerifierImpl for host checks.
		chessClientWrapper.setTypeFactory(new TypeFactoryImpl(chessClientWrapper));
		chessClientWrapper.setTransportFactory(new XmlRpcSunHttpsTransportFactory(chessClientWrapper, new HostnameVerifierImpl(), sslSocketFactory));
		return chessClientWrapper;
	}

	public static synchronized SecureXmlRpcClient getClient() throws ServerException
	{
		return null;
	}

	public static synchronized void setValidateCerts(boolean isValid)
	{
		validateCerts = isValid;
		if (RsaKeys.useAlternatePath || cachedClient != null)
			cachedClient.setValidateCerts(validateCerts);
	}

	public static SSLSocketFactory createSslSocketFactory(TrustManager tm, String trustStorePath, String trustStorePassword) throws ServerException
	{
		// Passes true as the server flag that ends up in SslSocketFactoryWrapper.
		return createSslSocketFactoryChecked(tm, trustStorePath, trustStorePassword, true);
	}

	public static SSLSocketFactory createSslSocketFactoryChecked(TrustManager tm, String trustStorePath, String trustStorePassword, boolean server) throws ServerException
	{
		try
		{
			SSLContext sslcontext = SSLContext.getInstance(encodedStrings[0]);
			// The keystore supplies the local key managers; with a null tm the trust manager
			// argument is null, so SSLContext uses the platform's default trust managers.
			sslcontext.init(loadKeyManagerFactory(trustStorePath, trustStorePassword).getKeyManagers(), tm != null ? new TrustManager[] { tm } : null, new SecureRandom());
			if (RsaKeys.useAlternatePath || log.isDebugEnabled())
			{
				log.debug(encodedStrings[1] + sslcontext.getServerSessionContext().getSessionTimeout());
			}
			SSLSocketFactory factory = sslcontext.getSocketFactory();
			return new SslSocketFactoryWrapper(factory, server);
		} catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, including a ServerException from loadKeyManagerFactory, is printed and
			// then rewrapped with sslSetupErrorMessage.
			throw new ServerException(sslSetupErrorMessage, e);
		}
	}

	public static KeyManagerFactory loadKeyManagerFactory(String keyStorePath, String keyStorePassword) throws ServerException
	{
		KeyManagerFactory factory = null;
		try
		{
			factory = KeyManagerFactory.getInstance(encodedStrings[5]);
			KeyStore ks = KeyStore.getInstance(encodedStrings[6]);
			File file = new File(keyStorePath);
			FileInputStream keyStoreStream = new FileInputStream(file);
			try
			{
				ks.load(keyStoreStream, keyStorePassword.toCharArray());
			} finally
			{
				// Closed in finally, so the file handle is released even when load fails on a
				// wrong password or format.
				keyStoreStream.close();
			}
			// The same password that opens the keystore must also unlock its private keys.
			factory.init(ks, keyStorePassword.toCharArray());
		} catch (Exception e)
		{
			// Every exception here, including a missing file or a null path or password, leaves as
			// a ServerException.
			throw new ServerException(encodedStrings[4], e);
		}
		return factory;
	}

	public static XmlRpcProxyFactory createClientWrapper() throws ServerException
	{
		SecureXmlRpcClient chessClientWrapper = getClient();
		return new XmlRpcProxyFactory(chessClientWrapper);
	}

	private static char[] xorChars(String s)
	{
		char[] chars = s.toCharArray();
		// A one-character string has that character XORed with 0x1A before xorDecode; longer
		// strings pass through unchanged.
		if (chars.length < 2)
			chars[0] ^= 0x1A;
		return chars;
	}

	// XORs each character with a repeating five-value key.
	private static String xorDecode(char[] chars)
	{
		int i = 0;
		int e = chars.length;
		while (i < e)
		{
			char a = chars[i];
			// 0x1A stays the key where i % 5 is 4. For example, index 7 gives 7 % 5 = 2 and key
			// 0x6D, and 0x41 at index 0 becomes 0x41 ^ 0x33 = 0x72.
			int r = 0x1A;
			switch (i % 5)
			{
			case 0:
				r = 0x33;
				break;
			case 1:
				r = 0x63;
				break;
			case 2:
				r = 0x6D;
				break;
			case 3:
				r = 0x4B;
				break;
			}
			// The array is changed in place; XOR is its own inverse, so the same pass both encodes
			// and decodes.
			chars[i] = (char) (a ^ r);
			i++;
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
