/*
 * Plain stand-in for an analytics SDK's configuration (not served): it sends nothing.
 */
package com.tencent.stat;

public class d {
    public static void a(boolean enable) {
    }
}
