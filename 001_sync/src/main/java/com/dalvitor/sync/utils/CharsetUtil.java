package com.dalvitor.sync.utils;

import java.nio.charset.Charset;

/**
 * Text to bytes and back in a charset given by name; null or blank means the platform charset.
 */
public final class CharsetUtil {

    private CharsetUtil() {
    }

    private static Charset charset(String name) {
        return name == null || name.isBlank() ? Charset.defaultCharset() : Charset.forName(name.trim());
    }

    public static byte[] toBytes(String s, String charsetName) {
        return s.getBytes(charset(charsetName));
    }

    public static String toString(byte[] b, String charsetName) {
        return new String(b, charset(charsetName));
    }
}
