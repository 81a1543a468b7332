package app.settings;

import android.util.Base64;

/**
 * Base64 for KeyUtil: the standard alphabet for keys and signatures, the URL-safe alphabet for
 * digests and the stored lists.
 */
abstract class Codec {
    /**
     * URL-safe Base64 on one line, with '=' padding only when asked for.
     */
    static String encode(byte[] data, boolean padding) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | (padding ? 0 : Base64.NO_PADDING);
        return Base64.encodeToString(data, flags);
    }

    static String encodeDefault(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] decode(String s) throws DecodeException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new DecodeException("bad Base64", e);
        }
    }

    /**
     * URL-safe Base64, with or without padding.
     */
    static byte[] decodeRaw(String s) throws DecodeException {
        try {
            return Base64.decode(s, Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            throw new DecodeException("bad Base64", e);
        }
    }
}
