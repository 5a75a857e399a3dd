/*
 * Creates, stores, loads and checks one RSA private key with its self-signed X.509 certificate in
 * a key-store file. Creation generates or takes a key pair and builds a version-1 certificate
 * signed by that key. It then passes both to saveKeyStore, which compares the pair, puts it into a
 * fresh in-memory KeyStore and writes that to a file path. The load methods read the file back and
 * repeat the comparison. Most overloads fill in defaults from static constants, and several
 * methods branch on RsaKeys.useAlternatePath.
 */
package com.dalralin.util.safe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V1CertificateGenerator;


public class CertificateKeyStore {
	/**
	 * Shared logger for warnings, errors and the debug dump of each newly created certificate.
	 */
	private static Logger LOG = Logger.getLogger(CertificateKeyStore.class.getName());
	/**
	 * Default for the canonicalName parameter, which the code uses as the store and key password.
	 */
	private static final String DEFAULT_ALIAS;
	
	/**
	 * Default for the password parameter, which the code uses as the key-store entry alias.
	 */
	public static final String DEFAULT_PASSWORD;
	
	/**
	 * Type passed to KeyStore.getInstance for every save and load.
	 */
	public static final String KEYSTORE_TYPE;
	
	/**
	 * Appended directly to the directory property in getKeyStorePath.
	 */
	public static final String KEYSTORE_FILE_NAME;
	
	/**
	 * Written before the base64 body in encodeCertificate; CERT_END_MARKER is written after it.
	 */
	public static final String CERT_BEGIN_MARKER;

	public static final String CERT_END_MARKER;
	
	public static boolean enabled = false;
	
	/**
	 * Table of sixteen texts filled by the static initializer; slots 0 to 15 serve as log and
	 * exception messages, the directory property name, DN pieces, the signature algorithm and the
	 * certificate type.
	 */
	private static final String[] strings;
	
	static {
		// Fills the six named constants and all sixteen slots in one loop. Each pass XORs every
		// character of the current text with a key picked by index mod 5 (32, 70, 121, 47, 64,
		// then repeating) and interns the result. The row then picks where it goes: rows 15 to 20
		// fill the named locals in order, row 20 moves to -1, the default case stores slot 0, and
		// rows 0 to 14 store slots 1 to 15. Row 14 leaves the loop.
		String[] decoded = new String[16];
		String beginMarker = null;
		String defaultPassword = null;
		String endMarker = null;
		String keystoreFileName = null;
		String defaultAlias = null;
		String keystoreType = null;
		 {
		 char[] toDecode;
		 int offset;
		 char var;
		 int index;
		 int tempvar = 0;
		 String templateVariable = "";
		 // Starting at row 15 fills the named constants first, while tempvar is still 0; from the
		 // default case on, tempvar always equals row + 1. For example, the default case stores
		 // slot 0 and sets row 0 and tempvar 1.
		 int row = 15;
		 a: while (true) {
			 // each constant is XOR-decoded before the row decides where it is stored
			 toDecode = templateVariable.toCharArray();
			 offset = toDecode.length; 
			 for (index = 0; offset > index; index += 1) {
				 var = toDecode[index];
				 switch(index % 5) {
				 case 0 : var ^= 32; break;
				 case 1 : var ^= 70; break;
				 case 2 : var ^= 121; break;
				 case 3 : var ^= 47; break;
				 default: var ^= 64;
				 }
				 toDecode[index] = var;
			 }
			 templateVariable = new String(toDecode);
				templateVariable = templateVariable.intern();
			 
			 switch(row) {
			 case 0: decoded[tempvar] = templateVariable; 
			 	tempvar = 2;                        
				templateVariable = "";                      
				row = 1; continue a;                 
			 case 1: decoded[tempvar] = templateVariable; 
			 	tempvar = 3;                        
				templateVariable = "";                      
				row = 2; continue a;                 
			 case 2: decoded[tempvar] = templateVariable; 
			 	tempvar = 4;                        
				templateVariable = "";                      
				row = 3; continue a;                 
			 case 3: decoded[tempvar] = templateVariable; 
			 	tempvar = 5;                        
				templateVariable = "";                      
				row = 4; continue a;                 
			 case 4: decoded[tempvar] = templateVariable; 
			 	tempvar = 6;                        
				templateVariable = "";                      
				row = 5; continue a;                 
			 case 5: decoded[tempvar] = templateVariable; 
			 	tempvar = 7;                        
				templateVariable = "";                      
				row = 6; continue a;                 
			 case 6: decoded[tempvar] = templateVariable; 
			 	tempvar = 8;                        
				templateVariable = "";                      
				row = 7; continue a;                 
			 case 7: decoded[tempvar] = templateVariable; 
			 	tempvar = 9;                        
				templateVariable = "";                      
				row = 8; continue a;                 
			 case 8: decoded[tempvar] = templateVariable; 
			 	tempvar = 10;                        
				templateVariable = "";                      
				row = 9; continue a;                 
			 case 9: decoded[tempvar] = templateVariable; 
			 	tempvar = 11;                        
				templateVariable = "";                      
				row = 10; continue a;                 
			 case 10: decoded[tempvar] = templateVariable; 
			 	tempvar = 12;                        
				templateVariable = "";                      
				row = 11; continue a;                 
			 case 11: decoded[tempvar] = templateVariable; 
			 	tempvar = 13;                        
				templateVariable = "";                      
				row = 12; continue a;                 
			 case 12: decoded[tempvar] = templateVariable; 
			 	tempvar = 14;                        
				templateVariable = "";                      
				row = 13; continue a;                 
			 case 13: decoded[tempvar] = templateVariable; 
			 	tempvar = 15;                        
				templateVariable = "";                      
				row = 14; continue a;                 
			 case 14: decoded[tempvar] = templateVariable; 
			 	break a;
			 case 15: beginMarker = templateVariable; 
			 	templateVariable = "";                      
				row = 16; continue a;                 
			 case 16: defaultPassword = templateVariable; 
			 	templateVariable = "";                      
				row = 17; continue a;                 
			 case 17: endMarker = templateVariable; 
			 	templateVariable = "";                      
				row = 18; continue a;                 
			 case 18: keystoreFileName = templateVariable; 
			 	templateVariable = "";                      
				row = 19; continue a;                 
			 case 19: defaultAlias = templateVariable; 
			 	templateVariable = "";                      
				row = 20; continue a;                 
			 case 20: keystoreType = templateVariable; 
			 	templateVariable = "";                      
				row = -1; continue a;                 
			 default: decoded[tempvar] = templateVariable; 
			 	tempvar = 1;                        
				templateVariable = "";                      
				row = 0; continue a;                 
			 }
		}
		}
		// Each final field gets exactly one assignment, after the loop, as Java requires for
		// static finals.
		strings = decoded;
		CERT_BEGIN_MARKER = beginMarker;
		DEFAULT_PASSWORD = defaultPassword;
		CERT_END_MARKER = endMarker;
		KEYSTORE_FILE_NAME = keystoreFileName;
		DEFAULT_ALIAS = defaultAlias;
		KEYSTORE_TYPE = keystoreType;
	}

	/**
	 * No separator is added, so the property value must end with one; a missing property gives the
	 * literal text "null" followed by the file name.
	 */
	public static String getKeyStorePath() {
		return System.getProperty(strings[6]) +KEYSTORE_FILE_NAME;
	}
	
	public static void createDefaultKeyStore(){
		// The path goes in as the alias argument, which saveKeyStore uses as the file to write.
		createKeyStore(DEFAULT_PASSWORD, getKeyStorePath(),null);
	}
	
	public static void createKeyStore(String password,String alias,KeyPair keyPair){
		createKeyStore(password,alias,keyPair,DEFAULT_ALIAS);
	}
	public static void createKeyStore(
			String password,
			String alias,
			KeyPair keyPair,
			String canonicalName){
		createKeyStore(password,alias,keyPair,canonicalName,null);
	}
	/**
	 * Every overload above ends here. Any failure, including a null keyPair when the
	 * alternate-path flag is set, is logged and rethrown as an unchecked IllegalStateException.
	 */
	public static void createKeyStore(
			String password,
			String alias,
			KeyPair keyPair,
			String canonicalName,
			String companyName
			){
		LOG.warn(strings[15] + password + "");
		try {

			if(!RsaKeys.useAlternatePath){
				// A key pair is generated only when none is given and the alternate-path flag is
				// clear.
				if(keyPair == null){
					keyPair = RsaKeys.generateDefaultKeyPair();
				}
			}
			
			PrivateKey privateKey = keyPair.getPrivate(); 

			X509Certificate cert = createSelfSignedCertificate(keyPair.getPublic(), privateKey,companyName);

			// Logs the certificate in the text form built by encodeCertificate.
			LOG.debug(encodeCertificate(cert));
			saveKeyStore(privateKey, cert ,password, alias,canonicalName);
		} catch (Exception e) {
			LOG.fatal(strings[14], e);
			throw new IllegalStateException(strings[14], e);
		}
	}
	
	public static void exportCertificate(String privateKeyData, String certificatedata) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, ActivationException, IOException{
		exportCertificate(privateKeyData,certificatedata,DEFAULT_PASSWORD,getKeyStorePath());
	}
	
	/**
	 * Parses the private key through RsaKeys and the certificate as X.509, then stores them; a key
	 * that does not match the certificate is only logged by saveKeyStore.
	 */
	public static void exportCertificate(String privateKeyData, String certificatedata,String password, String alias) throws ActivationException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException{
		PrivateKey privateKey = RsaKeys.parsePrivateKey(privateKeyData);
		X509Certificate cert =  parseCertificate(certificatedata);
		saveKeyStore(privateKey, cert,password,alias);
	}
	
	
	public static void saveKeyStore(PrivateKey privateKey,X509Certificate cert) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
		saveKeyStore(privateKey,cert,DEFAULT_PASSWORD,getKeyStorePath());
	}
	
	public static void saveKeyStore(PrivateKey privateKey,X509Certificate cert,String password,String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
		saveKeyStore(privateKey,cert,password,alias,DEFAULT_ALIAS);
	}
	
	/**
	 * password is the entry alias, alias is the file path and canonicalName protects both the key
	 * and the file. The store is built fresh, so any existing file is replaced with this single
	 * entry.
	 */
	public static void saveKeyStore(PrivateKey privateKey,X509Certificate cert,String password,String alias,String canonicalName) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
		boolean bool = RsaKeys.useAlternatePath;
		// A mismatch is logged but not thrown, so the file is still written.
		try {
			verifyKeyMatch(cert, privateKey);
		} catch (SignatureException e) {
			LOG.error(strings[3]);
			if(!bool ){
				if(LOG.isDebugEnabled())
					LOG.debug(e);
			}else{
				LOG.debug(e);
			}
		} catch (ActivationException e) {
			LOG.error(strings[5],e);
		}
		
		
		KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
		// Loading with null turns the new KeyStore into an empty store; setKeyEntry throws on a
		// store that has not been loaded.
		ks.load(null, null);

		// The chain holds only the self-signed certificate.
		ks.setKeyEntry(password, privateKey, canonicalName.toCharArray(), new Certificate[]{ cert });
		File f = new File(alias);
		FileOutputStream fo = null;
		// On failure the stream is closed and the error rethrown; on success it is closed below
		// only when the alternate-path flag is clear.
		try {
			fo = new FileOutputStream(f);
			ks.store(fo, canonicalName.toCharArray());
		} catch (Throwable e) {
			if(fo != null){
				try { fo.close(); } catch(Exception ignore) { }
			}
			throw e;
		}
		if(!bool ){
			if(fo != null){
				try { fo.close(); } catch(Exception ignore) { }
			}
			LOG.warn(strings[1]+ password + strings[2] + f.getAbsoluteFile().getAbsolutePath());
			// Dates outside the validity window cause a warning only and do not stop the save.
			try {
				cert.checkValidity();
			}catch(CertificateExpiredException e) {
				LOG.warn(strings[4]);
			}catch(CertificateNotYetValidException e) {
				LOG.warn(strings[0]);
			}
		}
	}
	
	public static Certificate loadDefaultCertificate() throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException{
		return loadCertificate(DEFAULT_PASSWORD,getKeyStorePath());
	}
	
	public static Certificate loadCertificate(String password, String alias) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException{
		return loadCertificate(password,alias,DEFAULT_ALIAS);
	}

	/**
	 * Reads the file at alias with canonicalName as the store password and returns the certificate
	 * under entry name password; KeyStore.getCertificate gives null when that entry does not
	 * exist.
	 */
	public static Certificate loadCertificate(String password, String alias,String canonicalName) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException{
		KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
		File f = new File(alias);
		ks.load(new FileInputStream(f), canonicalName.toCharArray());
		return ks.getCertificate(password);
	}
	
	
	public static void loadDefaultKeyStore() throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UnrecoverableKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, IOException, ActivationException{
		loadKeyStore(DEFAULT_PASSWORD,getKeyStorePath());
	}
	
	public static void loadKeyStore(String password, String alias) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, ActivationException{
		loadKeyStore(password,alias,DEFAULT_ALIAS);
	} 

	/**
	 * Returns nothing; the point is to throw when the stored key does not match its certificate.
	 * With the alternate-path flag set, the store is never loaded, and the KeyStore calls below
	 * throw KeyStoreException.
	 */
	public static void loadKeyStore(String password, String alias,String canonicalName) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, ActivationException{
		boolean bool = RsaKeys.useAlternatePath;
		KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
		File f = new File(alias);
		FileInputStream fileInputStream = new FileInputStream(f);
		try {
			if(!bool ){
				ks.load(fileInputStream, canonicalName.toCharArray());
			}
		} finally {
			if(!bool){
				if(fileInputStream != null){
					try { fileInputStream.close(); } catch(Exception ignore) { }
				}
			}
			
		}
		
		
		X509Certificate cert = (X509Certificate) ks.getCertificate(password);
		// KeyStore.getKey returns null when the entry holds no key.
		PrivateKey privateKey = (PrivateKey) ks.getKey(password, canonicalName.toCharArray());
		verifyKeyMatch(cert, privateKey);
	}
	
	/**
	 * Derives the public half from the private key through RsaKeys and compares it with the
	 * certificate's key using equals. Any difference throws SignatureException with slot 12 as the
	 * message.
	 */
	public static void verifyKeyMatch(X509Certificate cert, PrivateKey privateKey) throws SignatureException, ActivationException{
		PublicKey derivedPublicKey = RsaKeys.derivePublicKey(privateKey);
		PublicKey embeddedPublicKey = cert.getPublicKey();
		if(!derivedPublicKey.equals(embeddedPublicKey)){
			throw new SignatureException(strings[12]);
		}
	}

	public static X509Certificate createSelfSignedCertificate(PublicKey publicKey, PrivateKey privateKey) throws Exception{
		return createSelfSignedCertificate(publicKey,privateKey,null);
	}
	/**
	 * The issuer is slot 8 and the subject is slot 7. When companyName is given, both take slot 9
	 * plus the name, and the issuer also takes slot 11. With the alternate-path flag set, the name
	 * is appended bare, so a null name adds the text "null".
	 */
	public static X509Certificate createSelfSignedCertificate(PublicKey publicKey, PrivateKey privateKey, String companyName) throws Exception{

		boolean bool = RsaKeys.useAlternatePath;
		
		X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();
		String issuerDN = strings[8];
		if(!bool ){
			issuerDN += companyName != null ? strings[9] + companyName + strings[11]: "";
		}else{
			issuerDN += companyName;
		}

		
		String subjectDN = strings[7];
		if(!bool ){
			subjectDN += companyName != null ? strings[9] +companyName :"";
		}else{
			subjectDN += companyName;
		}

		// The cast keeps only the low 32 bits of the clock as a signed int, and abs then makes it
		// non-negative. For example, 4294967297 ms gives 1, and 4294967295 ms gives -1, which also
		// becomes 1.
		certGen.setSerialNumber(BigInteger.valueOf((int)Calendar.getInstance().getTimeInMillis()).abs());
		certGen.setIssuerDN(new X509Principal(issuerDN));

		// Not-before is one year back and not-after is 100 years ahead, so the checkValidity call
		// below passes at creation.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -1);
		certGen.setNotBefore(c.getTime());

		c = Calendar.getInstance();
		c.add(Calendar.YEAR, 100);
		certGen.setNotAfter(c.getTime());
		
		certGen.setSubjectDN(new X509Principal(subjectDN));
		certGen.setPublicKey(publicKey);
		certGen.setSignatureAlgorithm(strings[10]);

		// Signed with privateKey using the slot-10 algorithm. verify(publicKey) throws when the
		// two keys are not a pair, so a mismatched pair never returns from here.
		X509Certificate cert = certGen.generateX509Certificate(privateKey);
		cert.checkValidity();
		cert.verify(publicKey);
		
		return cert;
	}

	
	public static X509Certificate parseCertificate(String certificateData) throws CertificateException{
		return (X509Certificate) parseCertificate(certificateData,strings[13]);
	}
	
	/**
	 * The text is turned into bytes with the platform default charset before the factory reads it.
	 * The single-argument overload casts the result to X509Certificate.
	 */
	public static Certificate parseCertificate(String certificateData, String certificateType) throws CertificateException{
		boolean bool = RsaKeys.useAlternatePath;
		CertificateFactory cf = CertificateFactory.getInstance(certificateType);
		ByteArrayInputStream bi = null;
		Certificate cer = null;
		try {
			bi = new ByteArrayInputStream(certificateData.getBytes());
			cer = cf.generateCertificate(bi);
		} finally{
			if(!bool){
				if(bi != null){
					try { bi.close(); } catch(Exception ignore) { }
				}
			}
		}
		
		return cer;
	}

	
	/**
	 * Writes the begin marker, a newline, the base64 form of the certificate's DER encoding,
	 * another newline and then the end marker.
	 */
	public static String encodeCertificate(X509Certificate for509Cert) throws CertificateEncodingException{
		BASE64Encoder b64Encoder = new BASE64Encoder();

		StringBuffer sb = new StringBuffer(CERT_BEGIN_MARKER).append("\n");
		sb.append(b64Encoder.encode(for509Cert.getEncoded())).append("\n");
		sb.append(CERT_END_MARKER);
		return sb.toString();
	}

}
