package com.quabero.vector.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The encodings the server protocol needs: Base64 for the credentials and documents, URL encoding
 * for query values.
 */
public class EncryptionHelper {

    public static String base64Encode(String value) throws UnsupportedEncodingException {
        return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public static byte[] base64decode(byte[] value) {
        return Base64.decode(value, Base64.DEFAULT);
    }

    public static String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
