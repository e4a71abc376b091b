/*
 * Maps image URLs to files in an images folder under the cache dir, created when constructed;
 * getFile only builds the path and never creates the file.
 */
package com.bravonor.browser.imageloader;

import android.content.Context;

import java.io.File;

/**
 * One file per image url in the app's cache folder, named by the url's hash code.
 */
public class DiskCache {
    private final File folder;

    public DiskCache(Context context) {
        folder = new File(context.getCacheDir(), "images");
        folder.mkdirs();
    }

    public File getFile(String url) {
        return new File(folder, String.valueOf(url.hashCode()));
    }
}
