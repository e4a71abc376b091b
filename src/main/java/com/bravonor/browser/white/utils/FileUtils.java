/*
 * Turns a download URL into a base file name, and a byte count into a short size label.
 */
package com.bravonor.browser.white.utils;

import android.net.Uri;

import java.util.Locale;

public class FileUtils {

    /**
     * The last path segment of the url without its extension, e.g. "a" for
     * "http://host/files/a.pdf?x=1"; the download listeners add the extension of the MIME type.
     */
    public static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // The check dot > 0 keeps a name with a leading dot, like ".profile", whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Bytes as B, KB, MB or GB with one decimal, e.g. "1.5MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // The loop stops at GB, so 2 TB shows as "2048.0GB". For 1572864 bytes, size starts at
        // 1536.0 KB and one division gives 1.5, so the label is "1.5MB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }
}
