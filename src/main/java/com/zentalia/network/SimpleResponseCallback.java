package com.zentalia.network;

/**
 * 响应回调的抽象基类。
 */
public abstract class SimpleResponseCallback extends HttpClient2.ResponseCallback {
}
