/*
 * Holds the body bytes, headers and status code that HttpClient2.parseResponse reads; code stays
 * 200 until it is set.
 */
package com.zentalia.network;

import java.io.Serializable;

import okhttp3.Headers;

public class OkHttpResponseItem implements Serializable {
    public byte[] bytes;
    public Headers headers;
    public int code = 200;

    public OkHttpResponseItem() {
    }

    @Override
    public String toString() {
        return "[code:" + this.code + ", headers:" + this.headers + "]";
    }
}
