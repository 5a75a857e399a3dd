/*
 * Stand-in for the JDK-internal sun.misc.BASE64Decoder, which Java 17 no longer offers.
 * MIME base64 on java.util.Base64; line breaks are skipped.
 */
package com.dalralin.util.safe;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
