/*
 * Static conversions between text, hex, Base64 and bytes, with all text as UTF-8 and Base64
 * written without line breaks.
 */
package com.syviria.myTools.Convert;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class ConvertUtils {

    public static byte[] hexString2Bytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is read from two hex digits, so "1aff" gives 0x1a and 0xff, stored as -1.
            // An odd last digit is never read, and a non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] string2Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytes2String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String base64Encode2String(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(String input) {
        return Base64.decode(input, Base64.NO_WRAP);
    }
}
