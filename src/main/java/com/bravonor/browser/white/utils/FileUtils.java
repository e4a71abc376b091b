package com.bravonor.browser.white.utils;

import android.net.Uri;

import java.util.Locale;

public class FileUtils {

    /**
     * The last path segment of the url, e.g. "a.pdf" for "http://host/files/a.pdf?x=1".
     */
    public static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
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
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }
}
