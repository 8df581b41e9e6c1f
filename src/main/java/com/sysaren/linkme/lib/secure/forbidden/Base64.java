/*
 * Converts bytes to single-line Base64 text and back with Android's codec and NO_WRAP, so output
 * has no line breaks; encode turns null input into null.
 */
package com.sysaren.linkme.lib.secure.forbidden;

/**
 * Base64编解码（不换行）
 */
class Base64 {

    static String encode(byte[] data) {
        return data == null ? null : android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
    }
}
