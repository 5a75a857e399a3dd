/*
 * Parses and verifies a binary activation header held in a byte array. The constructor first loads
 * two public keys through RsaKeys. It then checks an outer magic number, a version and the length
 * of an encrypted block, and decrypts that block with the primary key, retrying with the fallback
 * key if that fails. The decrypted payload is then walked field by field, each field led by its
 * own magic number: the UUID halves, length, kind, timestamp, entries and features. A trailing
 * 20-byte digest must match a digest of every payload byte before it. The position and remaining
 * fields form one shared read cursor used by all the parsing helpers.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;
import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public
final
class SafeHeader
implements HeaderSource
{
    /**
     * Used by addWarning, so every warning is both logged and kept in the warnings list.
     */
    static Logger log = Logger.getLogger(SafeHeader.class.getName());

    // ================================================================

    public final static String primaryKeyName;

    public final static String fallbackKeyName;

    // ----------------------------------------------------------------

    public final static String unsupportedKindPrefix;

    // ================================================================

    // From header

    private PublicKey primaryKey;
    /**
     * Tried only when decryption with primaryKey throws a GeneralSecurityException.
     */
    private PublicKey fallbackKey;

    private UUID uuid;
    private long length;
    private long kind;
    private long timestamp;

    private List<CDP3Feature> features;
    private List<LicenseKey> entries;

    // ----------------------------------------------------------------

    private int position;
    /**
     * Counts the unread bytes from position onward; each read checks it first and decreases it by
     * the width it consumes.
     */
    private int remaining;

    /**
     * The decrypted block; checkMagic, readEntries and readFeatures all read from it, so they are
     * only valid once parse has set it.
     */
    private byte[] payload;

    // ----------------------------------------------------------------

    private List<String> warnings  = new Vector<String>();


    // ================================================================

    public static int count;

    /**
     * Message fragments looked up by index; entry 0 closes most messages that embed a value.
     */
    private final static String[] strings;

    static {
        // The static block fills the public names and the message table through decode when the
        // class loads.
        unsupportedKindPrefix = decode("");
        fallbackKeyName = decode("");
        primaryKeyName = decode("");
        // Thirty-eight entries; indices up to 37 are used below.
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
        };
    }

    // Reveals a string stored in scrambled form
    private static String decode(String s)
    {
        // Each character is XORed with a key picked by its index modulo 5, so the key cycles every
        // five characters. For example, index 7 gives 7 % 5 = 2 and key 25. Applying decode twice
        // returns the input.
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 107;
                break;
            case 1:
                key = 53;
                break;
            case 2:
                key = 25;
                break;
            case 3:
                key = 100;
                break;
            default:
                key = 32;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one instance.
        return new String(chars).intern();
    }

    // ----------------------------------------------------------------

    public SafeHeader(byte[] buf, int pos, int rem)
        throws HeaderException, ActivationException
    {
        super();
        // Both keys must be loaded before parse runs, because parse uses them to decrypt.
        loadPrimaryKey();
        loadFallbackKey();
        parse(buf, pos, rem);
    }

    // ================================================================

    private void checkMagic(long magic)
        throws HeaderException, UtilException
    {
        long m = 0;

        // A bounds check comes before every read, so short input raises HeaderException rather
        // than reading past the data.
        if (remaining < 4) {
            throw new HeaderException(strings[34]);
        }
        m = Util.readUnsigned32(payload, position);
        position += 4;
        remaining -= 4;
        // The value read is embedded in the message so a mismatch shows what was actually found.
        if (m != magic) {
            throw new HeaderException(strings[33] + m + strings[0]);
        }
    }

    private void checkLength()
        throws HeaderException
    {
        if (length < 0) {
            throw new HeaderException(strings[32]);
        }
    }

    private void checkTimestamp()
        throws HeaderException
    {
        if (timestamp < 0) {
            throw new HeaderException(strings[10]);
        }
    }

    private void checkKind()
        throws HeaderException
    {
        boolean found = false;

        // KNOWN_KINDS is scanned linearly; an unknown kind aborts parsing.
        for (int i = 0; i < KNOWN_KINDS.length; i++) {
            if (KNOWN_KINDS[i] == kind) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new HeaderException(unsupportedKindPrefix + kind + strings[0]);
        }
    }

    private void checkEntryType(long entryType)
        throws HeaderException
    {
        boolean found = false;

        for (int i = 0; i < KNOWN_ENTRY_TYPES.length; i++) {
            if (KNOWN_ENTRY_TYPES[i] == entryType) {
                found = true;
                break;
            }
        }
        // Unlike an unknown feature type, an unknown entry type rejects the whole header.
        if (found==false) {
            throw new HeaderException(strings[8] + entryType +strings[0]);
        }
    }

    private void checkFeatureType(long featureType)
        throws HeaderException
    {
        boolean found = false;

        for (int i = 0; i < KNOWN_FEATURE_TYPES.length; i++) {
            if (KNOWN_FEATURE_TYPES[i] == featureType) {
                found = true;
                break;
            }
        }
        if (!found) {
            // An unknown feature type is only warned about, shown in upper-case hex, and
            // readFeatures still keeps the feature.
            addWarning(strings[9] + Long.toHexString(featureType).toUpperCase() + strings[0]);
        }
    }

    // ----------------------------------------------------------------

    private void readEntries()
        throws HeaderException, UtilException
    {
        LicenseKey header = null;
        boolean found = false;
        long magic = 0;
        int entriesn = 0;
        long entryType = 0;
        int entryLength = 0;
        byte[] entryValueBytes = null;
        String entryValue = null;

        // The entries block starts with its own magic, followed by a 16-bit count.
        checkMagic(3974882815L);
        if (remaining < 2) {
            throw new HeaderException(strings[18]);
        }
        entriesn = Util.readUnsigned16(payload, position);
        position += 2;
        remaining -= 2;

        // Read entries
        entries = new Vector<LicenseKey>(entriesn);
        // Each entry is laid out as a 4-byte type, a 2-byte length and that many value bytes. A
        // count of 0 leaves an empty list.
        for (int i = 0; i < entriesn; i++) {
            if (remaining < 4) {
                throw new HeaderException(strings[18]);
            }
            entryType = Util.readUnsigned32(payload, position);
            position += 4;
            remaining -= 4;
            checkEntryType(entryType);
            if (remaining < 2) {
                throw new HeaderException(strings[18]);
            }
            entryLength = Util.readUnsigned16(payload, position);
            position += 2;
            remaining -= 2;
            // Values longer than 1024 bytes are refused before any copy is made.
            if (entryLength < 0 || entryLength > 1024) {
                throw new HeaderException(strings[36] + entryLength + strings[0]);
            }
            if (remaining < entryLength) {
                throw new HeaderException(strings[18]);
            }
            entryValueBytes = new byte[entryLength];
            System.arraycopy(payload, position, entryValueBytes, 0, entryLength);
            position += entryLength;
            remaining -= entryLength;
            try {
                // The bytes are turned into text with the charset named by strings[35]; if that
                // charset is unsupported, the header is rejected.
                entryValue = new String(entryValueBytes, strings[35]);
            }
            catch (UnsupportedEncodingException e) {
                throw new HeaderException(strings[37], e);
            }
            // Entries are kept in the order they are read, duplicates included.
            header = new LicenseKey(entryType, entryValue);
            entries.add(header);
        }
    }

    private void readFeatures()
        throws HeaderException, UtilException
    {
        boolean found = false;
        long magic = 0;
        int featuresn = 0;
        long featureType = 0;
        long featureValue = 0;
        CDP3Feature feature = null;

        // The features block follows the entries directly and uses a different magic.
        checkMagic(3974882817L);
        if (remaining < 2) {
            throw new HeaderException(strings[18]);
        }
        featuresn = Util.readUnsigned16(payload, position);
        position += 2;
        remaining -= 2;

        // Read features
        if (featuresn<0) {
           // Fails before the Vector is sized, since a negative capacity would make its
           // constructor throw.
           throw new HeaderException(strings[17]);
        }
        features = new Vector<CDP3Feature>(featuresn);
        for (int i = 0; i < featuresn; i++) {
            if (remaining < 4) {
                throw new HeaderException(strings[18]);
            }
            featureType = Util.readUnsigned32(payload, position);
            position += 4;
            remaining -= 4;
            checkFeatureType(featureType);
            if (remaining < 4) {
                throw new HeaderException(strings[18]);
            }
            featureValue = Util.readUnsigned32(payload, position);
            position += 4;
            remaining -= 4;
            // Each feature occupies 8 bytes: a 4-byte type followed by a 4-byte value.
            feature = new CDP3Feature(featureType, featureValue);
            features.add(feature);
        }
    }

    protected long readInt(byte[] buf, int pos)
        throws UtilException
    {
        long l = 0;

        l = Util.readUnsigned32(payload, position);
        return l;
    }

    // ----------------------------------------------------------------

    private void parse(byte[] buf, int pos, int rem)
        throws HeaderException, ActivationException
    {
        boolean found = false;
        byte[] mac = null;
        long magic = 0;
        long version = 0;
        int macLength = 0;
        long activationId = 0;
        long activationIdHigh = 0;
        long activationIdLow = 0;
        byte[] hmac = null;
        MessageDigest digest = null;
        Cipher cipher = null;

        // The cursor starts at the caller's offset in buf for the outer, unencrypted fields.
        position = pos;
        remaining = rem;

        try {
            if (remaining < 4) {
                throw new HeaderException(strings[21]);
            }
            magic = Util.readUnsigned32(buf, position);
            position += 4;
            remaining -= 4;
            // The outer header is 10 bytes: a 4-byte magic, a 4-byte version and a 2-byte
            // encrypted length.
            if (magic != 3974882809L) {
                throw new HeaderException(strings[26] +magic + strings[0]);
            }

            if (remaining < 4) {
                throw new HeaderException(strings[21]);
            }
            version = Util.readUnsigned32(buf, position);
            position += 4;
            remaining -= 4;
            if (version != 65792L) {
                throw new HeaderException(strings[28] +version + strings[0]);
            }

            if (remaining < 2) {
                throw new HeaderException(strings[21]);
            }
            // This is the number of encrypted bytes starting at the current position in buf.
            macLength = Util.readUnsigned16(buf, position);
            position += 2;
            remaining -= 2;

            if (remaining < macLength) {
                throw new HeaderException(strings[31]);
            }

            try {
                // The digest is created before decryption, so an unavailable algorithm fails
                // before any key is tried.
                digest = MessageDigest.getInstance(strings[22]);
            }
            catch (GeneralSecurityException e) {
                throw new ActivationException(strings[25], e);
            }

            // If the primary key fails, the fallback key gets one more attempt. Only when both
            // fail is an ActivationException raised, carrying the second cause.
            try {
                cipher = Cipher.getInstance(strings[24]);
                cipher.init(Cipher.DECRYPT_MODE, primaryKey);
                payload = cipher.doFinal(buf, position, macLength);
            }
            catch (GeneralSecurityException e) {
                try {
                    cipher = Cipher.getInstance(strings[24]);
                    cipher.init(Cipher.DECRYPT_MODE, fallbackKey);
                    payload = cipher.doFinal(buf, position, macLength);
                }
                catch (GeneralSecurityException e2) {
                    throw new ActivationException(strings[25], e2);
                }
            }

            // From here on, the cursor moves over the decrypted payload from its start, not over
            // buf.
            remaining = payload.length;
            position = 0;

            // Read activationId
            checkMagic(3974882810L);
            if (remaining < 8) {
                throw new HeaderException(strings[20]);
            }
            // The low half is read before the high half, but UUID takes the high half first.
            activationIdLow = Util.readUnsigned64(payload, position);
            position += 8;
            remaining -= 8;
            // Each inner field is preceded by a distinct magic value, so fields cannot be
            // reordered or skipped.
            checkMagic(3974882811L);
            if (remaining < 8) {
                throw new HeaderException(strings[20]);
            }
            activationIdHigh = Util.readUnsigned64(payload, position);
            position += 8;
            remaining -= 8;
            uuid = new UUID(activationIdHigh, activationIdLow);

            // Read length
            checkMagic(3974882812L);
            if (remaining < 4) {
                throw new HeaderException(strings[20]);
            }
            length = Util.readUnsigned32(payload, position);
            position += 4;
            remaining -= 4;
            checkLength();

            // Read kind
            checkMagic(3974882813L);
            if (remaining < 4) {
                throw new HeaderException(strings[20]);
            }
            kind = Util.readUnsigned32(payload, position);
            position += 4;
            remaining -= 4;
            checkKind();

            // Read timestamp
            checkMagic(3974882814L);
            if (remaining < 4) {
                throw new HeaderException(strings[20]);
            }
            timestamp = Util.readUnsigned32(payload, position);
            position += 4;
            remaining -= 4;
            checkTimestamp();

            // Read entries
            readEntries();

            // Read features
            readFeatures();
        }
        catch (UtilException e) {
          // Read errors from Util are wrapped so callers only see HeaderException or
          // ActivationException.
          throw new HeaderException(strings[25], e);
        }

        // The last 20 payload bytes hold the expected digest.
        if (remaining < 20) {
            throw new HeaderException(strings[19]);
        }
        mac = new byte[20];
        System.arraycopy(payload, position, mac, 0, 20);
        position += 20;
        remaining -= 20;
        // Any bytes left after the digest reject the header. For example, a 201-byte payload whose
        // fields end at 180 leaves 1 byte and fails.
        if (remaining != 0) {
            throw new HeaderException(strings[29]+remaining+strings[30]);
        }
        // The digest covers payload[0, position - 20). With a 200-byte payload, that is bytes 0 to
        // 179, everything before the stored digest.
        digest.update(payload, 0, position - 20);
        hmac = digest.digest();
        // On a mismatch, both the computed and the stored digest appear in hex in the exception.
        if (!Arrays.equals(mac, hmac)) {
            throw new ActivationException(strings[23]+Util.toHex(hmac)
                                          +strings[27]+Util.toHex(mac)
                                          +strings[0]);
        }
    }
    private void loadPrimaryKey()
        throws ActivationException
    {
        // Failures propagate out of the constructor as ActivationException.
        primaryKey = RsaKeys.parseX509PublicKey(primaryKeyName);
    }

    private void loadFallbackKey()
        throws ActivationException
    {
        fallbackKey = RsaKeys.parseX509PublicKey(fallbackKeyName);
    }

    // ----------------------------------------------------------------

    private void addWarning(String msg)
    {
        addWarning(msg, null);
    }

    private void addWarning(String msg, Throwable t)
    {
        log.warn(msg, t);
        // Warnings are kept in the order they were added and can be read back through getWarnings.
        warnings.add(msg);
    }

    // ================================================================

    public static long idOf(String name)
    {
        // Returns -1 when no name matches. A null name throws NullPointerException from equals.
        long id = -1;

        if (name.equals(strings[4])) {
            id = 3974885627L;
        }
        else if (name.equals(strings[7])) {
            id = 3974885629L;
        }
        else if (name.equals(strings[2])) {
            id = 15873120L;
        }
        else if (name.equals(strings[6])) {
            id = 15873113L;
        }
        else if (name.equals(strings[1])) {
            id = 13L;
        }
        else if (name.equals(strings[5])) {
            id = 131L;
        }
        else if (name.equals(strings[3])) {
            id = 132L;
        }
        return id;
    }

    public static String kindName(long id)
    {
        String name = null;

        // These are the same seven id and name pairs that idOf uses, so the two methods invert
        // each other for those values.
        if (id == 3974885627L) {
            name = strings[4];
        }
        else if (id == 3974885629L) {
            name = strings[7];
        }
        else if (id == 15873113L) {
            name = strings[6];
        }
        else if (id == 15873120L) {
            name = strings[2];
        }
        else if (id == 13L) {
            name = strings[1];
        }
        else if (id == 131L) {
            name = strings[5];
        }
        else if (id == 132L) {
            name = strings[3];
        }
        else {
            // Unmatched ids fall back to their decimal form, so the result is never null.
            name = new String(new Long(id).toString());
        }
        return name;
    }

    public static String hexOf(long l)
    {
        return Long.toHexString(l);
    }

    // ================================================================

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        Iterator it = null;

        // Output is one line each for uuid, length, kind name and hex timestamp, followed by the
        // entries and then the features, each item tab-indented.
        sb.append(strings[13] + uuid.toString() + "\n");
        sb.append(strings[12] + length + "\n");
        sb.append(strings[16] + kindName(kind) + "\n");
        sb.append(strings[11] + hexOf(timestamp) + "\n");
        sb.append(strings[14]);
        for (it = entries.iterator(); it.hasNext(); ) {
            LicenseKey h = (LicenseKey) it.next();
            sb.append("\t" + h + "\n");
        }
        sb.append(strings[15]);
        for (it = features.iterator(); it.hasNext(); ) {
            CDP3Feature f = (CDP3Feature) it.next();
            sb.append("\t" + f + "\n");
        }
        return sb.toString();
    }

    // ================================================================

    public List<LicenseKey> getEntries()
    {
        // The internal list itself is returned, so changes a caller makes are seen by this header.
        return entries;
    }

    public List<CDP3Feature> getFeatures()
    {
        return features;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    // ----------------------------------------------------------------

    public long getTimestamp()
    {
        return timestamp;
    }

    // ----------------------------------------------------------------

    public long getKind()
    {
        return kind;
    }

    // ----------------------------------------------------------------

    public long getLength()
    {
        return length;
    }

    // ----------------------------------------------------------------

    public List<String> getWarnings()
    {
        // Also the live list, which grows as feature warnings are added during parsing.
        return warnings;
    }

    // ================================================================
}
