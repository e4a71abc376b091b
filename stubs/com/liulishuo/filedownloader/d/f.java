/*
 * Stand-in for the download library's path helper, under the name a shrunk build gives it: it
 * holds the default folder that downloads are saved in.
 */
package com.liulishuo.filedownloader.d;

public class f {
    private static String defaultFolder;

    public static void d(String folder) {
        defaultFolder = folder;
    }

    public static String c() {
        return defaultFolder;
    }
}
