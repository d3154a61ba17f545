/*
 * Builds a new list of three header pairs on each call, for the headers argument of HttpClient2's
 * request methods, asking for JSON replies in the app's current locale.
 */
package com.galsaza.utils.http;

import java.util.ArrayList;
import java.util.List;

public class CommonHeaders {
    public static List<HttpClient2.NameValuePair> getDefaultHeaders(){
        List<HttpClient2.NameValuePair> headers = new ArrayList<>();
        headers.add(new HttpClient2.NameValuePair("http.protocol.allow-circular-redirects", "false"));
        headers.add(new HttpClient2.NameValuePair("Accept", "application/json"));
        headers.add(new HttpClient2.NameValuePair("Accept-Language", com.galsaza.utils.LocaleUtils.getLocaleTag()));
        return headers;
    }
}
