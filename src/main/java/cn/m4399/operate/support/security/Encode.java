/*
 * Returns the Base64 of the text's UTF-8 bytes on one line, since NO_WRAP adds no line breaks.
 */
package cn.m4399.operate.support.security;

import android.util.Base64;

import java.nio.charset.Charset;

public final class Encode {

    public static String base64(CharSequence text) {
        return Base64.encodeToString(text.toString().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
