/*
 * Turns text, usually a URL, into a fixed-length hex name, and getFileName appends the URL's own
 * extension so the cached file keeps its type.
 */
package com.bravonor.browser.base.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.math.BigInteger;
import java.security.MessageDigest;

public class HashUtils {

    /**
     * MD5 of the text as 32 hex digits, safe to use as a file name.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, so %032x pads back to 32 digits; a digest
            // starting with a 0x00 byte would otherwise give at most 30.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Fallback when the digest fails: String.hashCode in decimal, which can be negative
            // and then starts with a minus sign.
            return String.valueOf(text.hashCode());
        }
    }

    /**
     * The hash of the url followed by the url's own extension when it has one,
     * e.g. "<32 hex digits>.txt" for "http://host/files/notes.txt".
     */
    public static String getFileName(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return TextUtils.isEmpty(extension) ? hash(url) : hash(url) + "." + extension;
    }
}
