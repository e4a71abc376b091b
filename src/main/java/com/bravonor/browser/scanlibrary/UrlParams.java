/*
 * Builds a query string from a name followed by key and value pairs taken from the extra
 * arguments. Each key and value is URL-encoded as UTF-8, while the name is appended as given.
 */
package com.bravonor.browser.scanlibrary;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlParams {
    /**
     * 构建Query
     */
    public static String buildQuery(String name, String... params) {
        StringBuilder sb = new StringBuilder("");
        sb.append("?name=").append(name);

        if (params != null && params.length > 0) {
            // An odd count would leave a key without a value, so it is rejected; null or empty
            // params give just the name part.
            if (params.length % 2 != 0) {
                throw new IllegalArgumentException("params.length must be a multiple of 2");
            }
            // Example: buildQuery("scan", "q", "a b") gives ?name=scan&q=a+b, since URLEncoder
            // turns a space into a plus sign.
            for (int i = 0; i < params.length; i++) {
                try {
                    if (i % 2 == 0) {
                        sb.append("&").append(URLEncoder.encode(params[i], "UTF-8"));
                    } else {
                        sb.append("=").append(URLEncoder.encode(params[i], "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
