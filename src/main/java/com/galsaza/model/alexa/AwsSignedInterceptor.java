package com.galsaza.model.alexa;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.a0;
import okhttp3.f0;
import okhttp3.g0;
import okhttp3.h0;
import okhttp3.z;

/**
 * Signs every request passing through with AWS Signature Version 4 for one service and region.
 */
public class AwsSignedInterceptor implements a0 {
    private final AWSCredentialsProvider credentialsProvider;
    private final String serviceName;
    private final AWS4Signer signer;

    /**
     * sn becomes the signer's service name and rn its region name.
     */
    public AwsSignedInterceptor(AWSCredentialsProvider cp, String sn, String rn) {
        this.credentialsProvider = cp;
        this.serviceName = sn;
        this.signer = new AWS4Signer();
        this.signer.setServiceName(this.serviceName);
        this.signer.setRegionName(rn);
    }

    private void copyHeaders(f0.a_2 buider, Map<String, String> headers) {
        Set<Map.Entry<String, String>> entries = headers.entrySet();
        String key = null;
        String value = null;
        for (Map.Entry<String, String> entry : entries) {
            key = entry.getKey();
            value = entry.getValue();
            buider.c(key, value);
        }
    }

    // Appends an empty path segment when the last one is not empty, so the url ends with a slash
    private z addTrailingSlash(f0.a_2 builder, z endpoint) {
        if (!((String) endpoint.r().get(endpoint.t() - 1)).isEmpty()) {
            endpoint = endpoint.p().b("").d();
            builder.k(endpoint);
        }
        return endpoint;
    }

    private void setRequestBody(DefaultRequest<?> request, g0 requestBody) throws IOException {
        if (requestBody == null) {
            return;
        }
        okio.c buffer = new okio.c();
        requestBody.j(buffer);
        // The whole body is read into memory to be signed.
        request.setContent(new ByteArrayInputStream(buffer.s()));
        // Added before sign runs. A null body adds neither content nor this header.
        request.addHeader("Content-Length", String.valueOf(requestBody.a()));
        buffer.close();
    }

    private z applyEndpoint(f0.a_2 builder, DefaultRequest<?> request, z endpoint) {
        endpoint = addTrailingSlash(builder, endpoint);
        // The signer sees the endpoint after the slash step, so the signed and sent addresses
        // agree.
        request.setEndpoint(endpoint.H());
        return endpoint;
    }

    private void setHttpMethod(DefaultRequest<?> request, String method) {
        // HttpMethodName.valueOf throws IllegalArgumentException for a method name outside that
        // enum.
        request.setHttpMethod(HttpMethodName.valueOf(method));
    }

    private void copyQueryParameters(DefaultRequest<?> request, z endpoint) {
        for (String name : endpoint.C()) {
            request.addParameter(name, endpoint.B(name));
        }
    }

    private f0 signRequest(f0 unsignedRequest) throws IOException {
        f0.a_2 builder = unsignedRequest.g();
        DefaultRequest<?> request = new DefaultRequest(this.serviceName);
        // Endpoint first, so query parameters come from the adjusted endpoint.
        copyQueryParameters(request, applyEndpoint(builder, request, unsignedRequest.i()));
        setHttpMethod(request, unsignedRequest.f());
        setRequestBody(request, unsignedRequest.a());
        // Credentials are fetched anew for every request.
        this.signer.sign(request, this.credentialsProvider.getCredentials());
        // Every header the signer holds, including the ones it added, goes back onto the outgoing
        // builder.
        copyHeaders(builder, request.getHeaders());
        return builder.b();
    }

    @Override
    public h0 intercept(a0.a_2 chain) throws IOException {
        return chain.f(signRequest(chain.a()));
    }
}
