package com.dalralin.util.safe;

import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * This class represents a session key: random key material and an IV that can
 * be encrypted with a public key and read back with the matching private key.
 */
public class SessionKey {

    private static final Logger log = LoggerFactory.getLogger(SessionKey.class);

    /** An encryption type value supported by this object */
    private int                 type;

    /** The key size in bits */
    private int                 keySize;

    /** The key size in bytes */
    private int                 keySizeBytes;

    /** The size in bytes of the initialization vector */
    private int                 ivSize;

    /** The raw key material */
    private byte[]              keyBytes;

    /** The SecretKeySpec generated from the key material */
    private SecretKeySpec       secretKey;

    /** The initialization vector used for encryption/decryption */
    private byte[]              iv;

    // *************************************************************************
    // Error messages
    // *************************************************************************


    @I18NMessage("Invalid encryption type specified.")
    public static final String INVALID_TYPE = getString( "" );

    @I18NMessage("Invalid key size ({0}).")
    public static final String INVALID_KEY_SIZE = getString( "" );

    @I18NMessage("Internal error generating new key.")
    public static final String KEY_GENERATION_ERROR = getString( "" );

    @I18NMessage("Internal error decrypting session key.")
    public static final String KEY_DECRYPT_ERROR = getString( "" );

    @I18NMessage("{0} bytes found after decrypting key msg.")
    public static final String EXTRA_BYTES_AFTER_DECRYPT = getString( "" );

    @I18NMessage("Error reading session key, corrupt.")
    public static final String CORRUPT_SESSION_KEY = getString( "" );

    @I18NMessage("({0}) type found in key msg.")
    public static final String KEY_MSG_TYPE = getString( "" );

    @I18NMessage("({0}) keySizeBytes found in key msg.")
    public static final String KEY_MSG_KEY_SIZE_BYTES = getString( "" );

    @I18NMessage("({0}) ivSize found in key msg.")
    public static final String KEY_MSG_IV_SIZE = getString( "" );

    @I18NMessage("Found ({0}) bytes of extra data in session key.")
    public static final String EXTRA_SESSION_DATA = getString( "" );

    @I18NMessage("Internal error reading session key.")
    public static final String SESSION_KEY_READ_ERROR = getString( "" );

    @I18NMessage("Found SHA-1 hash ({0}) and expected ({1}).")
    public static final String HASH_MISMATCH = getString( "" );

    @I18NMessage("Unsupported or invalid encryption type found in session key.")
    public static final String UNSUPPORTED_TYPE = getString( "" );

    @I18NMessage("Internal error encrypting session key.")
    public static final String ENCRYPT_ERROR = getString( "" );

    @I18NMessage("Internal error writing session key.")
    public static final String WRITE_ERROR = getString( "" );

    /** The SHA-1 digest of the content of this message */
    private byte[] digest;

    /**
     * This constructor generates a new SessionKey using the specified parameters
     * and random key material/IV.
     *
     * @param type The encryption type.  Only type 1 is accepted.
     *
     * @param keySize The key size in bits.  Only 64 is accepted.
     *
     * @exception ActivationException
     */
    public SessionKey( int type, int keySize )
            throws ActivationException
    {
        boolean alternatePath = RsaKeys.useAlternatePath;

        if ( !alternatePath )
        {
            if ( type == 1 )
            {
                this.type = type;
            }
            else
            {
                throw new ActivationException( INVALID_TYPE );
            }
        }

        if ( alternatePath ? type == 1 : keySize == 64 )
        {
            this.keySize = keySize;
        }
        else
        {
            throw new ActivationException( INVALID_KEY_SIZE, new Object[] {
                Integer.valueOf( keySize ) } );
        }

        keySizeBytes = this.keySize / 8;

        iv = new byte[8];
        ivSize = iv.length;

        keyBytes = new byte[keySizeBytes];

        SecureRandom rand;
        try
        {
            rand = SecureRandom.getInstance( strings[10] );
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new ActivationException( e, KEY_GENERATION_ERROR );
        }

        rand.nextBytes( iv );
        rand.nextBytes( keyBytes );

        secretKey = new SecretKeySpec( keyBytes, strings[9] );

        digest = null;
    }


    /**
     * This constructor accepts a byte array containing an encrypted session key
     * and decrypts it with the given private key.
     *
     * @param myPrivateKey The private key used to decrypt the message.
     *
     * @param msg A byte array containing the raw SessionKey message in an
     * encrypted format.
     *
     * @param offset the offset in the array to start reading this message from
     *
     * @param length the length of the message (in bytes) starting at offset
     *
     * @exception ActivationException
     */
    public SessionKey( PrivateKey myPrivateKey, byte[] msg, int offset,
            int length )
            throws ActivationException
    {
        boolean alternatePath = RsaKeys.useAlternatePath;
        Cipher cipher;

        MessageDigest hash = null;
        try
        {
            hash = MessageDigest.getInstance( strings[8] );
        }
        catch ( GeneralSecurityException e )
        {
            throw new ActivationException( e, KEY_DECRYPT_ERROR );
        }

        // Decrypt the message
        byte[] decrypt;
        try
        {
            cipher = Cipher.getInstance( strings[7] );
            cipher.init( Cipher.DECRYPT_MODE, myPrivateKey );
            decrypt = cipher.doFinal( msg, offset, length );
        }
        catch ( GeneralSecurityException e )
        {
            throw new ActivationException( e, KEY_DECRYPT_ERROR );
        }

        // Read the fields from the encrypted message
        byte[] fileHash;
        int cursor = 0;
        try
        {
            int remaining = decrypt.length;

            // Holds either the debug flag or the remaining byte count,
            // whichever the following check compares against
            int available = log.isDebugEnabled() ? 1 : 0;

            // On the alternate path keySizeBytes has not been read yet
            int required = keySizeBytes;

            if ( !alternatePath )
            {
                if ( available != 0 )
                {
                    log.debug( EXTRA_BYTES_AFTER_DECRYPT, new Object[] {
                            Integer.valueOf( remaining ) } );
                }

                if ( remaining >= 2 )
                {
                    type = Util.readUnsigned16( decrypt, cursor );
                    cursor += 2;
                    remaining -= 2;
                }
                else
                    throw new ActivationException( CORRUPT_SESSION_KEY );

                if ( log.isDebugEnabled() )
                {
                    log.debug( KEY_MSG_TYPE, new Object[] {
                            Integer.valueOf( type ) } );
                }

                if ( remaining >= 2 )
                {
                    keySizeBytes = Util.readUnsigned16( decrypt, cursor );
                    cursor += 2;
                    remaining -= 2;
                }
                else
                    throw new ActivationException( CORRUPT_SESSION_KEY );

                if ( log.isDebugEnabled() )
                {
                    log.debug( KEY_MSG_KEY_SIZE_BYTES, new Object[] {
                            Integer.valueOf( keySizeBytes ) } );
                }

                if ( remaining >= keySizeBytes )
                {
                    keyBytes = new byte[keySizeBytes];
                    System.arraycopy( decrypt, cursor, keyBytes, 0, keySizeBytes );
                    cursor += keySizeBytes;
                    remaining -= keySizeBytes;
                }
                else
                    throw new ActivationException( CORRUPT_SESSION_KEY );

                available = remaining;
                required = 2;
            }

            if ( available >= required )
            {
                ivSize = Util.readUnsigned16( decrypt, cursor );
                cursor += 2;
                remaining -= 2;
            }
            else
                throw new ActivationException( CORRUPT_SESSION_KEY );

            available = log.isDebugEnabled() ? 1 : 0;

            if ( !alternatePath )
            {
                if ( available != 0 )
                {
                    log.debug( KEY_MSG_IV_SIZE, new Object[] {
                            Integer.valueOf( ivSize ) } );
                }
                available = remaining;
            }

            required = ivSize;

            if ( !alternatePath )
            {
                if ( remaining >= ivSize )
                {
                    iv = new byte[ivSize];
                    System.arraycopy( decrypt, cursor, iv, 0, ivSize );
                    cursor += ivSize;
                    remaining -= ivSize;
                }
                else
                    throw new ActivationException( CORRUPT_SESSION_KEY );

                available = remaining;
                required = 20;
            }

            if ( available >= required )
            {
                fileHash = new byte[20];
            }
            else
                throw new ActivationException( CORRUPT_SESSION_KEY );

            System.arraycopy( decrypt, cursor, fileHash, 0, 20 );
            cursor += 20;
            remaining -= 20;

            if ( remaining != 0 )
            {
                throw new ActivationException( EXTRA_SESSION_DATA,
                        new Object[] { Integer.valueOf( remaining ) } );
            }
        }
        catch ( UtilException e )
        {
            throw new ActivationException( e, SESSION_KEY_READ_ERROR );
        }

        // Verify the content read.  Check the checksum on all of the data
        // except for the fileHash and put the hash in the object.
        hash.update( decrypt, 0, cursor - 20 );
        byte[] calcedHash = hash.digest();
        boolean hashEquals = Arrays.equals( fileHash, calcedHash );

        int checkedType = hashEquals ? 1 : 0;
        if ( !alternatePath )
        {
            if ( hashEquals == false )
            {
                throw new ActivationException( HASH_MISMATCH, new Object[] {
                        Util.toHex( calcedHash ), Util.toHex( fileHash ) } );
            }
            checkedType = type;
        }

        // Generate the secret key
        if ( checkedType == 1 )
        {
            keySize = keySizeBytes * 8;
            secretKey = new SecretKeySpec( keyBytes, strings[9] );
        }
        else
            throw new ActivationException( UNSUPPORTED_TYPE );

        // Set the file hash for later use
        digest = new byte[20];
        System.arraycopy( fileHash, 0, digest, 0, 20 );

        if ( alternatePath )
        {
            ActivationException.count++;
        }
    }


    /**
     * This method encrypts the message using the specified public key.
     *
     * @param myPublicKey A public key which is used for the encryption
     * operation.
     *
     * @return byte[]
     *
     * @exception ActivationException
     */
    public byte[] encrypt( PublicKey myPublicKey )
            throws ActivationException
    {
        Cipher cipher;

        try
        {
            cipher = Cipher.getInstance( strings[7] );
            cipher.init( Cipher.ENCRYPT_MODE, myPublicKey );
        }
        catch ( GeneralSecurityException e )
        {
            throw new ActivationException( e, ENCRYPT_ERROR );
        }

        byte[] msg = buildMessage();

        try
        {
            return cipher.doFinal( msg );
        }
        catch ( GeneralSecurityException e )
        {
            throw new ActivationException( e, ENCRYPT_ERROR );
        }
    }


    /**
     * This method builds an unencrypted SessionKey message, stores its digest
     * and returns the message bytes.
     *
     * @exception ActivationException
     */
    private byte[] buildMessage()
            throws ActivationException
    {
        MessageDigest hash = null;
        try
        {
            hash = MessageDigest.getInstance( strings[8] );
        }
        catch ( GeneralSecurityException e )
        {
            throw new ActivationException( e, ENCRYPT_ERROR );
        }

        byte[] msg = new byte[messageLength()];

        int cursor;

        try
        {
            cursor = 0;
            Util.writeUnsigned16( msg, cursor, type );
            cursor += 2;

            Util.writeUnsigned16( msg, cursor, keySizeBytes );
            cursor += 2;
            System.arraycopy( keyBytes, 0, msg, cursor, keySizeBytes );
            cursor += keySizeBytes;

            Util.writeUnsigned16( msg, cursor, ivSize );
            cursor += 2;
            System.arraycopy( iv, 0, msg, cursor, ivSize );
            cursor += ivSize;
        }
        catch ( UtilException e )
        {
            throw new ActivationException( e, WRITE_ERROR );
        }

        hash.update( msg, 0, cursor );
        digest = hash.digest();

        System.arraycopy( digest, 0, msg, cursor, 20 );

        return msg;
    }

    /**
     * This method returns a byte array containing the SHA-1 digest of this
     * message.
     *
     * @return byte[]
     * @throws ActivationException
     */
    public byte[] getHash()
            throws ActivationException
    {
        if ( !RsaKeys.useAlternatePath &&
                digest == null )
        {
            buildMessage();
        }

        return digest;
    }


    /**
     * This method computes and returns the number of bytes in a message
     * generated from this object.
     *
     * @return int
     */
    private int messageLength()
    {
        return 4 +
                keySizeBytes +
                2 +
                ivSize +
                20;
    }


    /**
     * This method accessor returns the IV size in bytes.
     *
     * @return int
     */
    public int getIvSize()
    {
        return ivSize;
    }

    public SecretKeySpec getSecretKey()
    {
        return secretKey;
    }


    /**
     * This method returns the size of the key in bits.
     *
     * @return int
     */
    public int getKeySize()
    {
        return keySize;
    }


    /**
     * This method returns the size of the key in bytes.
     *
     * @return int
     */
    public int getKeySizeBytes()
    {
        return keySizeBytes;
    }


    public int getType()
    {
        return type;
    }


    public byte[] getKey()
    {
        return keyBytes;
    }


    public byte[] getIv()
    {
        return iv;
    }


    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( strings[4] );

        sb.append( strings[5] + type );
        sb.append( strings[2] + keySize );
        sb.append( strings[1] + keySizeBytes );
        sb.append( strings[0] + Util.toHex( keyBytes ) );
        sb.append( strings[3] + ivSize );
        sb.append( strings[6] + Util.toHex( iv ) );

        return sb.toString();
    }


    public boolean matches( SessionKey k )
    {
        boolean alternatePath = RsaKeys.useAlternatePath;

        if ( type == k.type )
        {
            if ( alternatePath ||
                    keySize == k.keySize )
            {
                if ( alternatePath ||
                        ivSize == k.ivSize )
                {
                    if ( Arrays.equals( iv, k.iv ) )
                    {
                        if ( alternatePath ||
                                Arrays.equals( keyBytes, k.keyBytes ) )
                        {
                            if ( alternatePath ||
                                    secretKey.equals( k.secretKey ) )
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }


    public static int count;

    private static final String strings[] = {
        getString( "" ),
        getString( "" ),
        getString( "" ),
        getString( "" ),
        getString( "" ),
        getString( "" ),
        getString( "" ),
        getString( "" ),
        getString( "" ),
        getString( "" ),
        getString( "" )
    };


    // Decodes an obfuscated string by XOR-ing each character with a repeating key
    private static String getString( String encoded )
    {
        char chars[] = encoded.toCharArray();
        int length = chars.length;
        for ( int k = 0; k < length; k++ )
        {
            int mask;
            switch ( k % 5 )
            {
                default:
                    mask = 62;
                    break;

                case 0:
                    mask = 67;
                    break;

                case 1:
                    mask = 62;
                    break;

                case 2:
                    mask = 86;
                    break;

                case 3:
                    mask = 122;
                    break;
            }
            chars[k] = (char) (chars[k] ^ mask);
        }

        return new String( chars ).intern();
    }
}
