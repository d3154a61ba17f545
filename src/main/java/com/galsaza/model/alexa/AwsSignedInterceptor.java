/*
 * OkHttp interceptor that signs each outgoing request with AWS Signature Version 4 before passing
 * it on. It mirrors the OkHttp request into an AWS SDK DefaultRequest: the endpoint with a
 * trailing slash, the query parameters, the HTTP method and the body. AWS4Signer then adds its
 * signing headers, which are copied back onto a builder of the original request. Service and
 * region are fixed at construction, and credentials are fetched from the provider on every
 * request.
 */
package com.galsaza.model.alexa;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AwsSignedInterceptor implements Interceptor {
    private final AWSCredentialsProvider credentialsProvider;
    private final String serviceName;
    private final AWS4Signer signer;

    public AwsSignedInterceptor(AWSCredentialsProvider cp, String sn, String rn) {
        this.credentialsProvider = cp;
        this.serviceName = sn;
        this.signer = new AWS4Signer();
        this.signer.setServiceName(this.serviceName);
        this.signer.setRegionName(rn);
    }

    private void copyHeaders(Request.Builder buider, Map<String, String> headers) {
        Set<Map.Entry<String, String>> entries = headers.entrySet();
        String key = null;
        String value = null;
        for (Map.Entry<String, String> entry : entries) {
            key = entry.getKey();
            value = entry.getValue();
            // header replaces any existing value of the same name rather than adding a second one.
            buider.header(key, value);
        }
    }

    // Appends an empty path segment when the last one is not empty, so the url ends with a slash
    private HttpUrl addTrailingSlash(Request.Builder builder, HttpUrl endpoint) {
        // Reads the last path segment and adds a slash only when it is not empty. For example,
        // /api/v1 becomes /api/v1/, while a bare host already ends in an empty segment and is left
        // as is.
        if (!((String) endpoint.pathSegments().get(endpoint.pathSize() - 1)).isEmpty()) {
            endpoint = endpoint.newBuilder().addPathSegment("").build();
            builder.url(endpoint);
        }
        return endpoint;
    }

    private void setRequestBody(DefaultRequest<?> request, RequestBody requestBody) throws IOException {
        if (requestBody == null) {
            return;
        }
        okio.Buffer buffer = new okio.Buffer();
        requestBody.writeTo(buffer);
        // The body is buffered fully in memory so the signer can hash it, while the built request
        // still carries the OkHttp body object.
        request.setContent(new ByteArrayInputStream(buffer.readByteArray()));
        request.addHeader("Content-Length", String.valueOf(requestBody.contentLength()));
        buffer.close();
    }

    private HttpUrl applyEndpoint(Request.Builder builder, DefaultRequest<?> request, HttpUrl endpoint) {
        endpoint = addTrailingSlash(builder, endpoint);
        request.setEndpoint(endpoint.uri());
        return endpoint;
    }

    private void setHttpMethod(DefaultRequest<?> request, String method) {
        // Enum valueOf throws IllegalArgumentException for a method name the enum lacks.
        request.setHttpMethod(HttpMethodName.valueOf(method));
    }

    private void copyQueryParameters(DefaultRequest<?> request, HttpUrl endpoint) {
        for (String name : endpoint.queryParameterNames()) {
            request.addParameter(name, endpoint.queryParameter(name));
        }
    }

    private Request signRequest(Request unsignedRequest) throws IOException {
        Request.Builder builder = unsignedRequest.newBuilder();
        DefaultRequest<?> request = new DefaultRequest(this.serviceName);
        // The endpoint is applied first so the builder's url and the signed url agree, including
        // the added slash, before query parameters are copied from it.
        copyQueryParameters(request, applyEndpoint(builder, request, unsignedRequest.url()));
        setHttpMethod(request, unsignedRequest.method());
        setRequestBody(request, unsignedRequest.body());
        this.signer.sign(request, this.credentialsProvider.getCredentials());
        copyHeaders(builder, request.getHeaders());
        return builder.build();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(signRequest(chain.request()));
    }
}
