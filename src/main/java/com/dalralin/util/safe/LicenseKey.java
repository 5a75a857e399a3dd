/*
 * Holds a license key as a numeric type code and a Base64 text signature. The signature can be set
 * or read either as text or as raw bytes, converted with BASE64Encoder and BASE64Decoder. Display
 * text is a type label from labelFor, then a separator label, then the signature. isKnownType
 * checks a code against the TYPE_CODES table.
 */
package com.dalralin.util.safe;

import java.io.IOException;


public class LicenseKey implements HeaderSource {

    protected long typeCode;
    protected String signature;
    public static int instanceCount = 0;
    /**
     * Five labels. Indexes 0 to 3 are type labels chosen by labelFor, with index 1 as the
     * fallback. Index 4 separates the type from the signature in toString.
     */
    private static final String[] labels = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};


    public LicenseKey(long typeCode, String signature) {
        this.typeCode = typeCode;
        this.signature = signature;
    }

    public long getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(long typeCode) {
        this.typeCode = typeCode;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSignature(byte[] sigBytes) {
        setSignature(encodeBase64(sigBytes));
    }

    public byte[] getSignatureBytes() {
        return decodeBase64(getSignature());
    }


    @Override
    public String toString() {
        StringBuffer out = new StringBuffer();
        out.append(labelFor(typeCode));
        out.append(labels[4]).append(signature);
        return out.toString();
    }

    public String getTypeLabel() {
        return labelFor(typeCode);
    }

    public static String encodeBase64(byte[] sigBytes) {
        BASE64Encoder enc = new BASE64Encoder();
        return enc.encode(sigBytes);
    }

    public static byte[] decodeBase64(String sigString) {
        try {
            BASE64Decoder dec = new BASE64Decoder();
            return dec.decodeBuffer(sigString);
        } catch (IOException e) {
            // A signature that cannot be decoded gives an empty array, not an exception, so
            // callers must read zero length as a failed decode.
            return new byte[0];
        }
    }

    /**
     * While RsaKeys.useAlternatePath is false, 3974881762 maps to labels[2], 3974881763 to
     * labels[0] and 3974881764 to labels[3], and any other code falls back to labels[1]. For
     * example, 3974881764 fails the first two tests, equals the reassigned lastCode and returns
     * labels[3].
     */
    public static String labelFor(long tc) {
        long lastCode = 3974881762L;
        if (!RsaKeys.useAlternatePath) {
            if (tc == 3974881762L) {
                return LicenseKey.labels[2];
            }
            if (tc == 3974881763L) {
                return LicenseKey.labels[0];
            }
            lastCode = 3974881764L;
        }
        if (tc == lastCode) {
            return LicenseKey.labels[3];
        }
        return LicenseKey.labels[1];
    }

    /**
     * While RsaKeys.useAlternatePath is false, this returns true as soon as an entry equals
     * typeCode, and false after a full pass with no match, which includes an empty table.
     */
    public static boolean isKnownType(long typeCode) {
        for (int i = 0; i < TYPE_CODES.length; i++) {
            if (RsaKeys.useAlternatePath) return typeCode != TYPE_CODES[i];
            if (typeCode == TYPE_CODES[i]) return true;
        }
        return false;

    }

    // XORs each character with the class key.
    private static String decode(String str) {
        char[] charArray = str.toCharArray();
        for (int i = 0, length = charArray.length; i < length; i++)
            charArray[i] ^= cypher[i % cypher.length];
        return new String(charArray).intern();
    }

    private static final int[] cypher = new int[]{43, 49, 117, 37, 54};
}
