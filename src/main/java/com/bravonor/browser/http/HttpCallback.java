/*
 * Callbacks for an HTTP task, each given the task's id: onStart first, then either onResponse or
 * onError.
 */
package com.bravonor.browser.http;

import org.apache.http.HttpResponse;

public interface HttpCallback {
    void onStart(int taskId);

    void onResponse(int taskId, HttpResponse response);

    void onError(int taskId, Exception e);
}
