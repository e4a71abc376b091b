/*
 * A Runnable that runs one GET request through HttpClientHelper and reports start, response or
 * failure to an optional callback. Any exception from the request, onStart or onResponse is passed
 * to onError.
 */
package com.bravonor.browser.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class HttpRequestTask implements Runnable {
    private HttpCallback callback;
    private HttpGet request;
    private String url;

    public HttpRequestTask() {
    }

    public HttpRequestTask(String url) {
        this.url = url;
        request = new HttpGet(url);
    }

    public int getTaskId() {
        // The id is the task's identity hash code, which is not guaranteed to be unique across
        // tasks.
        return this.hashCode();
    }

    public void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            if (callback != null) {
                callback.onStart(getTaskId());
            }
            HttpResponse response = HttpClientHelper.execute(request);
            if (callback != null) {
                callback.onResponse(getTaskId(), response);
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(getTaskId(), ex);
            }
        }

    }
}
