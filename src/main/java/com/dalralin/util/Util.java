/*
 * Static helpers that read and write unsigned big-endian integers in byte arrays after a bounds
 * check, format bytes as lowercase hex and close streams quietly.
 */
package com.dalralin.util;

import java.io.IOException;
import java.io.InputStream;

import mazz.i18n.annotation.I18NMessage;

/**
 * Big-endian reads and writes of unsigned values in byte arrays, and small stream helpers.
 */
public class Util {

    @I18NMessage("Cannot access {0} bytes at offset {1} of a buffer of {2} bytes")
    public static final String msgOutOfRange = "util.buffer.out.of.range";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Throws for a null buffer, a negative offset or an access running past the end. The message
     * arguments are length, offset and buffer size, in the order the message expects.
     */
    private static void checkRange(byte[] buf, int offset, int length) throws UtilException {
        if (buf == null || offset < 0 || offset + length > buf.length) {
            throw new UtilException(msgOutOfRange, length, offset, buf == null ? 0 : buf.length);
        }
    }

    private static long readUnsigned(byte[] buf, int offset, int length) throws UtilException {
        checkRange(buf, offset, length);
        long value = 0;
        for (int i = 0; i < length; i++) {
            // Each step shifts left one byte and ORs in the next byte masked to 0–255. For example
            // bytes 0x01,0x02 give 0x0102 = 258.
            value = (value << 8) | (buf[offset + i] & 0xFF);
        }
        return value;
    }

    public static int readUnsigned16(byte[] buf, int offset) throws UtilException {
        return (int) readUnsigned(buf, offset, 2);
    }

    public static long readUnsigned32(byte[] buf, int offset) throws UtilException {
        return readUnsigned(buf, offset, 4);
    }

    public static long readUnsigned64(byte[] buf, int offset) throws UtilException {
        return readUnsigned(buf, offset, 8);
    }

    /**
     * Writes the high byte first, so 258 is stored as 0x01,0x02; bits above the low 16 are
     * dropped.
     */
    public static void writeUnsigned16(byte[] buf, int offset, int value) throws UtilException {
        checkRange(buf, offset, 2);
        buf[offset] = (byte) (value >>> 8);
        buf[offset + 1] = (byte) value;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first; the byte 0xA5 becomes "a5", and the mask keeps negative
            // bytes in the range 0–15.
            sb.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Closing null does nothing, and an IOException from close is swallowed.
     */
    public static void closeStream(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // nothing more can be done with a stream that fails to close
        }
    }
}
