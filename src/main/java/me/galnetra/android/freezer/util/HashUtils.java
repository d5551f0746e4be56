/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters.
 */
package me.galnetra.android.freezer.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * Compute the md5 of given string
     */
    public static String md5(String value) {
        String result = "";
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.reset();
            // A null value throws NullPointerException here. An encoding failure is printed, and
            // the initial empty result is returned.
            mDigest.update(value.getBytes("utf-8"));
            result = toHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, j = b.length; i < j; i++) {
            int v = b[i];
            // Java bytes are signed, so -1 becomes 255 and prints as ff. Values below 16 get a
            // leading zero, so 10 prints as 0a.
            if (v < 0) {
                v += 256;
            }
            if (v < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }


}
