/*
 * Handles the RSA keys and ciphers behind licence activation: it generates key pairs and converts
 * keys between key objects, PEM text, and X.509 or PKCS#8 bytes. It also encrypts a private key's
 * PEM under a passphrase and loads keys and session key data from files. Algorithm names, PEM
 * markers and message keys are unmasked by decode in the static initializer, which Java runs
 * before any method here. Every parser goes through extractBase64Block. A private key's public
 * half is always rebuilt from its modulus and public exponent. Shared state is cachedKeyPair and
 * the switch useAlternatePath.
 */
package com.dalralin.util.safe;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import mazz.i18n.annotation.I18NMessage;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;


public class RsaKeys {
	public static final int KEY_SIZE_ZERO = 0x0;
	public static final int MODE_ONE = 0x1;
	public static final int LENGTH_16 = 0x10;
	public static final int LENGTH_20 = 0x14;
	public static final int KEY_SIZE_1024 = 0x400;
	public static final int LENGTH_64 = 0x40;
	public static final int LENGTH_32 = 0x20;
	public static final int MAX_BLOWFISH_KEY_BITS = 0x1c0;
	public static final int CIPHER_MODE_EIGHT = 0x8;
	public static final String SPARE_TEXT_1;
	public static final String SPARE_TEXT_2;
	public static final String KEY_PATH_PROPERTY;
	public static final String PBE_ALGORITHM;
	public static final String SPARE_TEXT_3;
	public static final String SPARE_TEXT_4;
	public static final String KEY_ALGORITHM;
	public static final String DIGEST_ALGORITHM;
	public static final String SPARE_TEXT_5;
	public static final String CIPHER_TRANSFORMATION;
	public static final String PUBLIC_KEY_LABEL;
	public static final String PRIVATE_KEY_LABEL;
	public static final String SPARE_TEXT_6;
	public static final String SPARE_TEXT_7;
	public static final String SPARE_TEXT_8;
	public static final String PEM_BEGIN_PREFIX;
	public static final String PEM_DASHES;
	public static final String PEM_END_PREFIX;
	public static final String RSA_PRIVATE_HEADER;
	public static final String RSA_PRIVATE_FOOTER;
	/**
	 * Set only by loadKeyPairFromProperty after a successful parse; later calls return it without
	 * reading the property or file again, so a changed file or property is not picked up.
	 */
	private static KeyPair cachedKeyPair;
	@I18NMessage("Error generating new key pair: key size ({0}) invalid.")
	public static final String MSG_KEY_SIZE_INVALID;
	@I18NMessage("Internal error generating new key pair.")
	public static final String MSG_KEYPAIR_GENERATION_FAILED;
	@I18NMessage("Invalid key, failed decoding. Invalid header.")
	public static final String MSG_INVALID_HEADER;
	@I18NMessage("Invalid key, failed decoding. Invalid footer.")
	public static final String MSG_INVALID_FOOTER;
	@I18NMessage("Invalid key, failed decoding.")
	public static final String MSG_KEY_DECODE_FAILED;
	@I18NMessage("Internal error decoding key.")
	public static final String MSG_KEY_FACTORY_INTERNAL;
	@I18NMessage("Invalid key, failed pkcs8 decoding.")
	public static final String MSG_PKCS8_DECODE_FAILED;
	@I18NMessage("Invalid key, failed PEM decoding.")
	public static final String MSG_PEM_DECODE_FAILED;
	@I18NMessage("Internal error encoding key.")
	public static final String MSG_KEY_ENCODE_INTERNAL;
	@I18NMessage("Internal error encrypting bytes.")
	public static final String MSG_ENCRYPT_FAILED;
	@I18NMessage("Internal error decrypting bytes.")
	public static final String MSG_DECRYPT_FAILED;
	@I18NMessage("Failed passphrase.")
	public static final String MSG_PASSPHRASE_FAILED;
	@I18NMessage("Key path ({0}) not found.")
	public static final String MSG_KEY_PATH_NOT_FOUND;
	@I18NMessage("File name is null.")
	public static final String MSG_FILE_NAME_NULL;
	@I18NMessage("Failed to open ({0}).")
	public static final String MSG_FILE_OPEN_FAILED;
	@I18NMessage("Error reading key from file ({0}).")
	public static final String MSG_KEY_READ_FAILED;
	@I18NMessage("Error reading key msg from file ({0}).")
	public static final String MSG_KEY_MSG_READ_FAILED;
	@I18NMessage("Internal error initializing blowfish cipher.")
	public static final String MSG_CIPHER_INIT_FAILED;
	@I18NMessage("Internal error getting RSA key.")
	public static final String MSG_RSA_KEY_FAILED;
	@I18NMessage("Encryption type unknown.")
	public static final String MSG_ENCRYPTION_TYPE_UNKNOWN;
	@I18NMessage("Error generating public key from private key")
	public static final String MSG_PUBLIC_FROM_PRIVATE_FAILED;
	@I18NMessage("Unsupported Private Key Format")
	public static final String MSG_UNSUPPORTED_KEY_FORMAT;
	@I18NMessage("Invalid key, failed traditional RSA decoding")
	public static final String MSG_TRADITIONAL_RSA_FAILED;
	@I18NMessage("Internal error generating key.")
	public static final String MSG_KEY_GENERATION_INTERNAL;
	public static final byte[] PBE_SALT;
	/**
	 * Encryption and decryption both build their PBEParameterSpec from this count and PBE_SALT, so
	 * changing either one makes data encrypted earlier undecryptable.
	 */
	public static final int PBE_ITERATION_COUNT = 25;
	/**
	 * Selects the other branch in createCipher, checkCipherMode and parsePrivateKey; it starts
	 * false and is changed only by code outside this class.
	 */
	public static boolean useAlternatePath;
	/**
	 * Index 0 is the prefix that parsePrivateKey tests for the PKCS#8 form; indexes 1 and 2 are
	 * the PEM public keys that loadPublicKey chooses between.
	 */
	private static final String[] stringTable;

	static {
		// Each constant is unmasked once, at class load, so every method below sees only the
		// unmasked text.
		MSG_KEY_ENCODE_INTERNAL = decode("");
		SPARE_TEXT_5 = decode("");
		MSG_KEY_FACTORY_INTERNAL = decode("");
		PEM_END_PREFIX = decode("");
		SPARE_TEXT_8 = decode("");
		KEY_ALGORITHM = decode("");
		SPARE_TEXT_6 = decode("");
		MSG_KEY_PATH_NOT_FOUND = decode("");
		MSG_KEYPAIR_GENERATION_FAILED = decode("");
		MSG_KEY_DECODE_FAILED = decode("");
		SPARE_TEXT_2 = decode("");
		SPARE_TEXT_1 = decode("");
		RSA_PRIVATE_HEADER = decode("");
		PEM_BEGIN_PREFIX = decode("");
		MSG_CIPHER_INIT_FAILED = decode("");
		SPARE_TEXT_7 = decode("");
		PRIVATE_KEY_LABEL = decode("");
		MSG_PUBLIC_FROM_PRIVATE_FAILED = decode("");
		MSG_FILE_NAME_NULL = decode("");
		MSG_FILE_OPEN_FAILED = decode("");
		MSG_PKCS8_DECODE_FAILED = decode("");
		CIPHER_TRANSFORMATION = decode("");
		MSG_ENCRYPT_FAILED = decode("");
		MSG_KEY_GENERATION_INTERNAL = decode("");
		MSG_INVALID_HEADER = decode("");
		PUBLIC_KEY_LABEL = decode("");
		PBE_ALGORITHM = decode("");
		MSG_RSA_KEY_FAILED = decode("");
		SPARE_TEXT_3 = decode("");
		KEY_PATH_PROPERTY = decode("");
		SPARE_TEXT_4 = decode("");
		MSG_PEM_DECODE_FAILED = decode("");
		MSG_TRADITIONAL_RSA_FAILED = decode("");
		RSA_PRIVATE_FOOTER = decode("");
		MSG_DECRYPT_FAILED = decode("");
		PEM_DASHES = decode("");
		DIGEST_ALGORITHM = decode("");
		MSG_UNSUPPORTED_KEY_FORMAT = decode("");
		MSG_KEY_READ_FAILED = decode("");
		MSG_KEY_SIZE_INVALID = decode("");
		MSG_KEY_MSG_READ_FAILED = decode("");
		MSG_ENCRYPTION_TYPE_UNKNOWN = decode("");
		MSG_PASSPHRASE_FAILED = decode("");
		MSG_INVALID_FOOTER = decode("");
		String[] table = new String[3];
		table[0] = decode("");
		table[1] = decode("");
		table[2] = decode("");
		stringTable = table;
		cachedKeyPair = null;
		PBE_SALT = new byte[] { };
	}
	
	// Removes the XOR mask from a stored string constant
	private static String decode(String masked) {
		// Works on a copy of the characters, so the argument itself is left unchanged.
		char[] c = masked.toCharArray();
		for(int i = 0; i < c.length; i++) {
			int mask;
			// The mask cycles by position with period five, so character 7 gets the same mask as
			// character 2, and character 5 the same as character 0.
			switch(i % 5) {
			case 0: mask = 104; break;
			case 1: mask = 99; break;
			case 2: mask = 72; break;
			case 3: mask = 4; break;
			default: mask = 82; break;
			}
			// XOR is its own inverse, so applying the same cycle again would give back the masked
			// text.
			c[i] = (char) (c[i] ^ mask);
		}
		// Interned, so equal constants share one String instance.
		return (new String(c)).intern();
	}
	
	/**
	 * Provider lookup failure and a rejected size are reported separately; initialize throws
	 * InvalidParameterException for a size the provider refuses, and that becomes
	 * MSG_KEY_SIZE_INVALID with keyBits as its argument.
	 */
	public static KeyPair generateKeyPair(int keyBits) throws ActivationException {
		KeyPairGenerator keyGen = null;
		try { keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM); } catch(NoSuchAlgorithmException ex) { throw new ActivationException(ex, MSG_KEYPAIR_GENERATION_FAILED); }
		try { keyGen.initialize(keyBits); } catch(InvalidParameterException ex) { throw new ActivationException(ex, MSG_KEY_SIZE_INVALID, keyBits); }
		return keyGen.generateKeyPair();
	}
	
	/**
	 * Always asks for 1024-bit keys.
	 */
	public static KeyPair generateDefaultKeyPair() throws ActivationException { return generateKeyPair(RsaKeys.KEY_SIZE_1024); }
	
	/**
	 * Returns the decoded bytes between the first startsWith marker and the first endsWith marker
	 * after it; any text before the header or after the footer is ignored.
	 */
	private static byte[] extractBase64Block(String input, String startsWith, String endsWith) throws ActivationException {
		BASE64Decoder decoder = new BASE64Decoder();
		
		// Extract actual key
		int start = input.indexOf(startsWith);
		// Thrown when the header appears nowhere in the input.
		if(start < 0) throw new ActivationException(MSG_INVALID_HEADER);
		start += startsWith.length();
		
		int end = input.indexOf(endsWith, start);
		// end is -1 when the footer is missing and equals start when the footer directly follows
		// the header, so an empty body is rejected as a footer error too.
		if(end <= start) throw new ActivationException(MSG_INVALID_FOOTER);
		
		// Only the text strictly between the markers is decoded; a decoding IOException becomes
		// MSG_KEY_DECODE_FAILED with its cause attached.
		try { return decoder.decodeBuffer(input.substring(start, end)); } catch(IOException ex) { throw  new ActivationException(ex, MSG_KEY_DECODE_FAILED);}
	}
	
	/**
	 * Expects PEM text under the private key label and returns a pair whose public half is derived
	 * from the private key rather than read from the input.
	 */
	public static KeyPair parsePkcs8KeyPair(String input) throws ActivationException {
		byte[] pkcs8;
		PKCS8EncodedKeySpec pkcsSpec;
		RSAPrivateCrtKeySpec privateSpec;
		KeyFactory keyFactory = null;
		PrivateKey privateKey = null;
		PublicKey pubKey = null;
		RSAPublicKeySpec pubSpec;
		KeyPair pair;
		StringBuffer buffer = new StringBuffer();
		StringBuffer buffer2 = new StringBuffer();
		
		// Craft key headers
		buffer.append(PEM_BEGIN_PREFIX).append(PRIVATE_KEY_LABEL).append(PEM_DASHES);
		buffer2.append(PEM_END_PREFIX).append(PRIVATE_KEY_LABEL).append(PEM_DASHES);
		
		pkcs8 = extractBase64Block(input, buffer.toString(), buffer2.toString());
		
		// The public key is rebuilt from the private key's modulus and public exponent
		pkcsSpec = new PKCS8EncodedKeySpec(pkcs8);
		try { keyFactory = KeyFactory.getInstance(KEY_ALGORITHM); } catch(NoSuchAlgorithmException ex) { throw new ActivationException(ex, MSG_KEY_FACTORY_INTERNAL); }
		try {
			privateKey = keyFactory.generatePrivate(pkcsSpec);
			// Converting to RSAPrivateCrtKeySpec needs a key that carries its CRT fields; a key
			// without them fails here and is reported as a PKCS#8 decoding error.
			privateSpec = keyFactory.getKeySpec(privateKey, RSAPrivateCrtKeySpec.class);
			pubSpec = new RSAPublicKeySpec(privateSpec.getModulus(), privateSpec.getPublicExponent());
			pubKey = keyFactory.generatePublic(pubSpec);
		} catch(InvalidKeySpecException ex) {  throw new ActivationException(ex, MSG_PKCS8_DECODE_FAILED); }
		pair = new KeyPair(pubKey, privateKey);
		return pair;
	}
	
	/**
	 * Uses the same extraction as the private form, but with the public label, and decodes the
	 * bytes as an X.509 public key.
	 */
	public static PublicKey parseX509PublicKey(String input) throws ActivationException {
		KeyFactory keyFactory;
		PublicKey pubKey;
		byte[] pubRaw;
		StringBuffer buffer = new StringBuffer();
		StringBuffer buffer2 = new StringBuffer();
		
		buffer.append(PEM_BEGIN_PREFIX).append(PUBLIC_KEY_LABEL).append(PEM_DASHES);
		buffer2.append(PEM_END_PREFIX).append(PUBLIC_KEY_LABEL).append(PEM_DASHES);
		
		pubRaw = extractBase64Block(input, buffer.toString(), buffer2.toString());
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubRaw);
		try { keyFactory = KeyFactory.getInstance(KEY_ALGORITHM); } catch(NoSuchAlgorithmException ex) { throw new ActivationException(ex, MSG_KEY_FACTORY_INTERNAL); }
		// Bytes that decode as base64 but are not a valid X.509 key end here as
		// MSG_PEM_DECODE_FAILED.
		try { pubKey = keyFactory.generatePublic(pubKeySpec); } catch(InvalidKeySpecException ex) { throw new ActivationException(ex, MSG_PEM_DECODE_FAILED); }
		return pubKey;
	}
	
	public static String base64Encode(byte[] data) {
		BASE64Encoder encoder = new BASE64Encoder();
		return encoder.encode(data);
	}
	
	/**
	 * Puts each label on its own line around the encoded text; the result ends with endLabel and
	 * has no trailing newline.
	 */
	public static String wrapPem(byte[] data, String beginLabel, String endLabel) {
		StringBuffer buffer = new StringBuffer();
		String encoded = base64Encode(data);
		buffer.append(beginLabel).append("\n");
		buffer.append(encoded);
		buffer.append("\n").append(endLabel);
		return buffer.toString();
	}
	
	/**
	 * Writes the same header and footer that parsePkcs8KeyPair looks for, so its output parses
	 * back into the same private key.
	 */
	public static String encodePrivateKeyPem(PrivateKey key) throws ActivationException {
		StringBuffer buffer = new StringBuffer();
		StringBuffer buffer2 = new StringBuffer();
		
		buffer.append(PEM_BEGIN_PREFIX).append(PRIVATE_KEY_LABEL).append(PEM_DASHES);
		buffer2.append(PEM_END_PREFIX).append(PRIVATE_KEY_LABEL).append(PEM_DASHES);
		
		KeyFactory factory = null;
		PKCS8EncodedKeySpec pkcs8Spec = null;
		try { factory = KeyFactory.getInstance(KEY_ALGORITHM); } catch(NoSuchAlgorithmException ex) { throw new ActivationException(ex, MSG_KEY_ENCODE_INTERNAL); }
		// Provider lookup and spec conversion failures both map to the one encode message, with
		// the cause kept.
		try { pkcs8Spec = factory.getKeySpec(key, PKCS8EncodedKeySpec.class); } catch(InvalidKeySpecException ex) { throw new ActivationException(ex, MSG_KEY_ENCODE_INTERNAL); }
		return wrapPem(pkcs8Spec.getEncoded(), buffer.toString(), buffer2.toString());
	}
	
	/**
	 * Returns bare base64 with no header or footer, so parseX509PublicKey cannot read this back;
	 * encodePublicKeyPem gives the form it reads.
	 */
	public static String base64EncodePublicKey(PublicKey key) throws ActivationException {
		return base64Encode(encodePublicKeyX509(key));
	}
	
	/**
	 * Returns the X.509 bytes that parseX509PublicKey expects to find after base64 decoding.
	 */
	public static byte[] encodePublicKeyX509(PublicKey key) throws ActivationException {
		KeyFactory factory = null;
		X509EncodedKeySpec x509Spec = null;
		try { factory = KeyFactory.getInstance(KEY_ALGORITHM); } catch(NoSuchAlgorithmException ex) { throw new ActivationException(ex, MSG_KEY_ENCODE_INTERNAL); }
		try { x509Spec = factory.getKeySpec(key, X509EncodedKeySpec.class); } catch(InvalidKeySpecException ex) { throw new ActivationException(ex, MSG_KEY_ENCODE_INTERNAL); }
		return x509Spec.getEncoded();
	}
	
	/**
	 * Wraps the X.509 bytes between the public label's header and footer, the exact markers
	 * parseX509PublicKey searches for.
	 */
	public static String encodePublicKeyPem(PublicKey key) throws ActivationException {
		StringBuffer buffer = new StringBuffer();
		StringBuffer buffer2 = new StringBuffer();
		
		buffer.append(PEM_BEGIN_PREFIX).append(PUBLIC_KEY_LABEL).append(PEM_DASHES);
		buffer2.append(PEM_END_PREFIX).append(PUBLIC_KEY_LABEL).append(PEM_DASHES);
		
		return wrapPem(encodePublicKeyX509(key), buffer.toString(), buffer2.toString());
	}
	
	/**
	 * Derives a secret key from pass with PBE_ALGORITHM, PBE_SALT and PBE_ITERATION_COUNT, then
	 * encrypts the string's bytes; only decryptWithPassphrase with the same passphrase reverses
	 * it.
	 */
	public static byte[] encryptWithPassphrase(String input, char[] pass) throws ActivationException {
		byte[] result = null;
		Cipher cipher = null;
		
		PBEParameterSpec pbeSpec = new PBEParameterSpec(RsaKeys.PBE_SALT, RsaKeys.PBE_ITERATION_COUNT);
		try {
			PBEKeySpec keySpec = new PBEKeySpec(pass);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
			SecretKey key = keyFactory.generateSecret(keySpec);
			cipher = Cipher.getInstance(PBE_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key, pbeSpec);
			// getBytes here and new String in decryptWithPassphrase both use the platform default
			// charset, so encrypting and decrypting sides must share it for non-ASCII text to
			// round-trip.
			result = cipher.doFinal(input.getBytes());
		} catch(GeneralSecurityException ex) { throw new ActivationException(ex, MSG_ENCRYPT_FAILED); }
		return result;
	}
	
	/**
	 * Rebuilds the same key and parameters as encryptWithPassphrase, and splits failures into two
	 * kinds: setup problems and a failed decryption.
	 */
	public static String decryptWithPassphrase(byte[] encryptedData, char[] pass) throws ActivationException {
		Cipher cipher = null;
		String plainText = null;
		PBEParameterSpec pbeSpec = new PBEParameterSpec(RsaKeys.PBE_SALT, PBE_ITERATION_COUNT);
		try {
			PBEKeySpec keySpec = new PBEKeySpec(pass);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(PBE_ALGORITHM);
			SecretKey key = keyFactory.generateSecret(keySpec);
			cipher = Cipher.getInstance(PBE_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key, pbeSpec);
		} catch(GeneralSecurityException ex) { throw new ActivationException(ex, MSG_DECRYPT_FAILED); }
		// A failure in doFinal, such as bad padding from a wrong passphrase, becomes
		// MSG_PASSPHRASE_FAILED, and the cause is not attached.
		try { plainText = new String(cipher.doFinal(encryptedData)); } catch(GeneralSecurityException ex) { throw new ActivationException(MSG_PASSPHRASE_FAILED); }
		return plainText;
	}
	
	/**
	 * Encrypts the PEM text, not raw DER bytes; decryptKeyPair reverses both steps.
	 */
	public static byte[] encryptPrivateKey(PrivateKey key, char[] pass) throws ActivationException {
		return encryptWithPassphrase(encodePrivateKeyPem(key), pass);
	}
	
	/**
	 * Decrypts first and then parses as PKCS#8 PEM, so a wrong passphrase fails before any
	 * parsing.
	 */
	public static KeyPair decryptKeyPair(byte[] encryptedData, char[] pass) throws ActivationException {
		return parsePkcs8KeyPair(decryptWithPassphrase(encryptedData, pass));
	}
	
	/**
	 * Reads a PKCS#8 PEM key pair from the file named by the system property KEY_PATH_PROPERTY,
	 * caching the first pair that parses.
	 */
	public static KeyPair loadKeyPairFromProperty() throws ActivationException {
		FileInputStream fileStream = null;
		int fileSize;
		String fileContents = null;
		
		if(cachedKeyPair != null) return cachedKeyPair;
		
		// If the property is unset, the error carries the property's name as its argument, so the
		// message shows which property to set.
		String keyPath = System.getProperty(KEY_PATH_PROPERTY);
		if(keyPath == null) throw new ActivationException(MSG_KEY_PATH_NOT_FOUND, KEY_PATH_PROPERTY);
		File keyFile;
		try { keyFile = new File(keyPath); } catch(NullPointerException ex) { throw new ActivationException(ex, MSG_FILE_NAME_NULL); }
		try {
			try { fileStream = new FileInputStream(keyFile); } 
			catch(FileNotFoundException ex) { throw new ActivationException(ex, MSG_FILE_OPEN_FAILED, keyPath); } 
			catch(SecurityException ex) { throw new ActivationException(ex, MSG_FILE_OPEN_FAILED, keyPath); }
			
			try {
				// The buffer is sized by available() and filled by a single read call.
				fileSize = fileStream.available();
				byte[] keyData = new byte[fileSize];
				fileStream.read(keyData);
				fileContents = new String(keyData);
			} catch(IOException ex) { throw new ActivationException(ex, MSG_KEY_READ_FAILED, keyPath); }
			// The cache is set only when parsing succeeds; a parse failure throws and leaves the
			// cache null, so the next call tries the file again.
			cachedKeyPair = parsePkcs8KeyPair(fileContents);
			
		} finally { Util.closeStream(fileStream); }
		return cachedKeyPair;
	}
	
	/**
	 * Reads the whole file, with no caching, and hands its bytes to SessionKey together with the
	 * pair's private key.
	 */
	public static SessionKey loadEncryptedKeyData(KeyPair pair, String path) throws ActivationException {
		File encFile;
		byte[] encKeyData;
		SessionKey sessKey;
		FileInputStream fileStream = null;
		
		try { encFile = new File(path); } catch(NullPointerException ex) { throw new ActivationException(ex, MSG_FILE_NAME_NULL); }
		try {
			try { fileStream = new FileInputStream(encFile); } 
			catch(FileNotFoundException ex) { throw new ActivationException(ex, MSG_FILE_OPEN_FAILED, path); } 
			catch(SecurityException ex) { throw new ActivationException(ex, MSG_FILE_OPEN_FAILED, path); }
			try {
				encKeyData = new byte[fileStream.available()];
				fileStream.read(encKeyData);
			} catch(IOException ex) { throw new ActivationException(ex, MSG_KEY_MSG_READ_FAILED, path); }
		} finally { Util.closeStream(fileStream); }
		// Offset 0 and the full length pass every byte read from the file.
		sessKey = new SessionKey(pair.getPrivate(), encKeyData, 0x0, encKeyData.length);
		return sessKey;
	}
	
	/**
	 * Builds a cipher for CIPHER_TRANSFORMATION from the session key's secret key and IV; any
	 * setup failure becomes MSG_CIPHER_INIT_FAILED.
	 */
	public static Cipher createCipher(SessionKey key, boolean encrypt) throws ActivationException {
		Cipher cipher = null;
		IvParameterSpec ivSpec;
		
		try {
			cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			ivSpec = new IvParameterSpec(key.getIv());
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : (useAlternatePath ? 0 : Cipher.DECRYPT_MODE), key.getSecretKey(), ivSpec);
		} catch(GeneralSecurityException ex) { throw new ActivationException(ex, MSG_CIPHER_INIT_FAILED); }
		return cipher;
	}
	
	/**
	 * Exposes the modulus and public exponent; buildPublicKey(RSAPublicKeySpec) turns such a spec
	 * back into a key.
	 */
	public static RSAPublicKeySpec getPublicKeySpec(PublicKey key) throws ActivationException {
		RSAPublicKeySpec pubKeySpec;
		KeyFactory keyFactory = null;
		
		try { keyFactory = KeyFactory.getInstance(KEY_ALGORITHM); } catch(NoSuchAlgorithmException ex) { throw new ActivationException(ex, MSG_KEY_FACTORY_INTERNAL); }
		try { pubKeySpec = keyFactory.getKeySpec(key, RSAPublicKeySpec.class); } catch(InvalidKeySpecException ex) { throw new ActivationException(ex, MSG_RSA_KEY_FAILED); }
		return pubKeySpec;
	}
	
	public static PublicKey buildPublicKey(RSAPublicKeySpec spec) throws ActivationException {
		KeyFactory keyFactory = null;
		PublicKey key;
		try { keyFactory = KeyFactory.getInstance(KEY_ALGORITHM); } catch(NoSuchAlgorithmException ex) { throw new ActivationException(ex, MSG_KEY_FACTORY_INTERNAL); }
		try { key = keyFactory.generatePublic(spec); } catch(InvalidKeySpecException ex) { throw new ActivationException(ex, MSG_RSA_KEY_FAILED); }
		return key;
	}
	
	/**
	 * Example: an exponent of 65537 becomes BigInteger 65537, paired with the given modulus.
	 */
	public static PublicKey buildPublicKey(BigInteger mod, long exponent) throws ActivationException {
		RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(mod, BigInteger.valueOf(exponent));
		return buildPublicKey(pubSpec);
	}
	
	/**
	 * With useAlternatePath false, mode 0 returns 0, mode 1 returns 8, and any other mode throws
	 * InvalidArgumentException; with it true, every mode is returned unchanged.
	 */
	public static final int checkCipherMode(int mode) throws InvalidArgumentException {
		if(!useAlternatePath && mode == 0) return 0;
		if(!useAlternatePath && mode != 1) throw new InvalidArgumentException(MSG_ENCRYPTION_TYPE_UNKNOWN);
		return useAlternatePath ? mode : 8;
	}
	
	/**
	 * Rebuilds the public key from the private key's modulus and public exponent, like
	 * parsePkcs8KeyPair; a key without CRT fields fails with MSG_PUBLIC_FROM_PRIVATE_FAILED.
	 */
	public static PublicKey derivePublicKey(PrivateKey key) throws ActivationException {
		PublicKey pubKey = null;
		KeyFactory keyFactory = null;
		RSAPrivateCrtKeySpec privateSpec;
		RSAPublicKeySpec pubSpec;
		try {
			keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
			privateSpec = keyFactory.getKeySpec(key, RSAPrivateCrtKeySpec.class);
			pubSpec = new RSAPublicKeySpec(privateSpec.getModulus(), privateSpec.getPublicExponent());
			pubKey = keyFactory.generatePublic(pubSpec);
		} catch(NoSuchAlgorithmException ex) { throw new ActivationException(ex, MSG_PUBLIC_FROM_PRIVATE_FAILED);
		} catch(InvalidKeySpecException ex) { throw new ActivationException(ex, MSG_PUBLIC_FROM_PRIVATE_FAILED); }
		return pubKey;
	}
	
	/**
	 * With useAlternatePath false, input starting with table entry 0 is parsed as PKCS#8, input
	 * starting with RSA_PRIVATE_HEADER as traditional RSA, and anything else throws; the
	 * startsWith tests mean leading whitespace makes detection fail.
	 */
	public static PrivateKey parsePrivateKey(String input) throws ActivationException {
		boolean formatDetected = input.startsWith(RsaKeys.stringTable[0x0]);
		
		if(!useAlternatePath) {
			if(formatDetected) return parsePkcs8KeyPair(input).getPrivate();
			formatDetected = input.startsWith(RSA_PRIVATE_HEADER);
		}
		if(!formatDetected) throw new ActivationException(MSG_UNSUPPORTED_KEY_FORMAT);
		return parsePkcs1KeyPair(input).getPrivate();
	}
	
	/**
	 * Reads the traditional RSA block between RSA_PRIVATE_HEADER and RSA_PRIVATE_FOOTER, decodes
	 * its ASN.1 sequence into the eight CRT values with Bouncy Castle, builds the private key and
	 * derives the public half.
	 */
	public static KeyPair parsePkcs1KeyPair(String input) throws ActivationException {
		RSAPrivateCrtKeySpec privateSpec = null;
		PrivateKey key = null;
		PublicKey pubKey = null;
		KeyPair pair = null;
		try {
			byte[] rawKey;
			RSAPrivateKeyStructure privateStruct;
			ASN1InputStream asnStream;
			rawKey = extractBase64Block(input, RSA_PRIVATE_HEADER, RSA_PRIVATE_FOOTER);
			asnStream = new ASN1InputStream(new ByteArrayInputStream(rawKey));
			privateStruct = new RSAPrivateKeyStructure((ASN1Sequence)asnStream.readObject());
			privateSpec = new RSAPrivateCrtKeySpec(privateStruct.getModulus(), privateStruct.getPublicExponent(), privateStruct.getPrivateExponent(), 
					privateStruct.getPrime1(), privateStruct.getPrime2(), privateStruct.getExponent1(), privateStruct
					.getExponent2(), privateStruct.getCoefficient());
			KeyFactory keyGen = KeyFactory.getInstance(KEY_ALGORITHM);
			key = keyGen.generatePrivate(privateSpec);
			// An ActivationException from derivePublicKey passes through unchanged, because the
			// catch clauses below do not handle that type.
			pubKey = derivePublicKey(key);
			pair = new KeyPair(pubKey, key);
		} catch(IOException ex) {
			// An IOException here comes from reading malformed ASN.1, and it is reported with the
			// internal key factory message.
			throw new ActivationException(ex, MSG_KEY_FACTORY_INTERNAL);
		} catch(InvalidKeySpecException ex) { throw new ActivationException(ex, MSG_TRADITIONAL_RSA_FAILED); }
		catch(NoSuchAlgorithmException ex) {
			throw new ActivationException(ex, MSG_KEY_FACTORY_INTERNAL);
		}
		return pair;
	}
	
	/**
	 * cipherMode 0 selects table entry 2 and any other value selects entry 1; a parse failure is
	 * printed and null is returned, so callers must check for null.
	 */
	public static PublicKey loadPublicKey(int cipherMode) {
		PublicKey pubKey = null;
		try {
			if(cipherMode == 0) {
		        pubKey = parseX509PublicKey(RsaKeys.stringTable[0x2]);
		    } else {
		        pubKey = parseX509PublicKey(RsaKeys.stringTable[0x1]);
		    }
		}
		catch (ActivationException e) {
			e.printStackTrace();
		}
		return pubKey;
	}

	/**
	 * Gives the same result as loadPublicKey(0).
	 */
	public static PublicKey loadDefaultPublicKey() {
		PublicKey pubKey = null;
		try {
		    pubKey = parseX509PublicKey(RsaKeys.stringTable[0x2]);
		}
		catch (ActivationException e) {
			e.printStackTrace();
		}
		return pubKey;
	}
	
	/**
	 * Unlike loadEncryptedKeyData, parses the file's text as a PEM public key; parse errors
	 * propagate, and the stream is still closed in finally.
	 */
	public static PublicKey readPublicKeyFile(String path) throws ActivationException {
		PublicKey pubKey = null;
		File pubKeyFile;
		byte[] encKeyData;
		InputStream fileStream = null;
		try { pubKeyFile = new File(path); } catch(NullPointerException ex) { throw new ActivationException(ex, MSG_FILE_NAME_NULL); }
		try {
			try { fileStream = new FileInputStream(pubKeyFile); } 
			catch(FileNotFoundException ex) { throw new ActivationException(ex, MSG_FILE_OPEN_FAILED, path); } 
			catch(SecurityException ex) { throw new ActivationException(ex, MSG_FILE_OPEN_FAILED, path); }
			try {
				encKeyData = new byte[fileStream.available()];
				fileStream.read(encKeyData, 0x0, encKeyData.length);
				pubKey = parseX509PublicKey(new String(encKeyData));
			} catch(IOException ex) { throw new ActivationException(ex, MSG_KEY_MSG_READ_FAILED, path); }
		} finally { Util.closeStream(fileStream); }
		return pubKey;
	}
	
	/**
	 * Hashes the key's getEncoded bytes with DIGEST_ALGORITHM; an unavailable algorithm becomes
	 * MSG_KEY_GENERATION_INTERNAL.
	 */
	public static byte[] digestPublicKey(PublicKey pubKey) throws ActivationException {
		MessageDigest digest = null;
		byte[] result;
		try { digest = MessageDigest.getInstance(DIGEST_ALGORITHM); } catch(GeneralSecurityException ex) { throw new ActivationException(ex, MSG_KEY_GENERATION_INTERNAL); }
		digest.reset();
		digest.update(pubKey.getEncoded());
		result = digest.digest();
		return result;
	}
	
	/**
	 * Arrays.equals returns false for a null keyDigest or one of a different length, so a
	 * truncated digest never matches.
	 */
	public static boolean matchesDigest(PublicKey pubKey, byte[] keyDigest)	throws ActivationException {
		byte[] computedDigest = RsaKeys.digestPublicKey(pubKey);
		return Arrays.equals(computedDigest, keyDigest);
	}
}
