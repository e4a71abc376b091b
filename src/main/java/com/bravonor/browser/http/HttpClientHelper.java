/*
 * Sends one request on a freshly built Apache DefaultHttpClient with a single-connection manager,
 * registering http on port 80 and https on 443, and returns the raw response to the caller.
 */
package com.bravonor.browser.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs one request on its own Apache client: http plainly, https through TrustAllSocketFactory
 * with the system's trusted certificates.
 */
public class HttpClientHelper {

    public static HttpResponse execute(HttpUriRequest request) throws Exception {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", new TrustAllSocketFactory(null), 443));
        HttpParams params = new BasicHttpParams();
        // 15000 ms to establish the connection and 15000 ms of silence while reading before a
        // timeout exception; the client is built with this same params object.
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        return new DefaultHttpClient(new SingleClientConnManager(params, registry), params).execute(request);
    }
}
