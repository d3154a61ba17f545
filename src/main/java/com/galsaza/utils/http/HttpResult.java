/*
 * Plain holder for one reply's raw bytes, decoded text, headers and status code.
 */
package com.galsaza.utils.http;

import okhttp3.Headers;

public class HttpResult {
    public byte[] body;
    public String message = "";
    public Headers headers;
    public int code = 200;
}
