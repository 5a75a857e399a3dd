/*
 * Stand-in for the JDK-internal sun.misc.BASE64Encoder, which Java 17 no longer offers.
 * MIME base64 on java.util.Base64: lines of 76 characters separated by "\n".
 */
package com.dalralin.util.safe;

import java.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] bytes) {
        return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(bytes);
    }
}
