/*
 * A ResponseCallback that ignores both outcomes, for requests whose reply nobody reads.
 */
package com.galsaza.utils.http;

public class EmptyCallback extends HttpClient2.ResponseCallback {

    @Override
    public void onSuccess(Object o) {

    }

    @Override
    public void onFailure(Exception exception) {

    }

}
