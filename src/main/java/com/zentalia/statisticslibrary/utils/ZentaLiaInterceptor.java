/*
 * OkHttp interceptor that adds HMAC-SHA256 signature headers to each outgoing request. intercept
 * passes the request to sign, which stores its method, encoded path and host in fields and then
 * calls getHeaders. getHeaders reads those fields, builds a canonical request and a string to
 * sign, and derives a key from uuid, day, origin and project through getSignatureKey. It returns a
 * header map that applyAwsHeaders copies onto the builder. Because getHeaders reads fields rather
 * than parameters, it must run after sign has set them.
 */
package com.zentalia.statisticslibrary.utils;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

public class ZentaLiaInterceptor implements Interceptor {
	private String project;
	private String origin;
	private String uuid;
	
	/**
	 * Fixed at construction; its SHA-256 becomes the payload hash for every request this instance
	 * signs.
	 */
	private String request_parameters;
	
	private String canonical_uri;
	private String host;
	private String method;
	
	public ZentaLiaInterceptor(String projectname, String origin, String uuid, String request_parameters) {
		String utf8str;
		try {
			// The encoded form is what goes into the project header and the credential scope; for
			// example "my app" becomes "my+app".
			utf8str = URLEncoder.encode(projectname, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the literal "unkonw" if UTF-8 encoding throws.
			utf8str = "unkonw";
			e.printStackTrace();
		}
		Log.d("ZentaLiaInterceptorAABB","projectname="+projectname);
		this.project = utf8str;
		this.origin = origin;
		this.uuid = uuid;
		this.request_parameters = request_parameters;
	}
	
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request signedRequest = sign(chain.request());
		Log.d("ZentaLiaInterceptorAA","signedRequest.head="+signedRequest.headers());
		return chain.proceed(signedRequest);
	}
	
	private Request sign(Request request)throws IOException  {
		Request.Builder signedRequestBuilder = request.newBuilder();
		// These three fields are shared with getHeaders, which reads them when building the
		// canonical request.
		method = request.method();
		canonical_uri = request.url().encodedPath();	
		host = request.url().host();	
		//请求体写入缓冲区（签名中未使用）
		final Buffer body = new Buffer();
		// A request whose body() is null throws NullPointerException here, before any header is
		// added.
		request.body().writeTo(body);
		Map<String,String> newHeaders = getHeaders();
		applyAwsHeaders(signedRequestBuilder,newHeaders);
		Request newRequest = signedRequestBuilder.build();
		return newRequest;
	}

	
	public Map<String,String> getHeaders() {
		//获取时间
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        // UTC makes the timestamp independent of the device time zone, in the compact form
        // yyyyMMdd'T'HHmmss'Z'.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both date strings come from one Date. The first eight characters of x_zentalia_date
        // therefore always equal x_zentalia_date_simple.
        Date date = new Date(System.currentTimeMillis());
        String x_zentalia_date = simpleDateFormat.format(date);
        SimpleDateFormat simpleDayFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        simpleDayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String x_zentalia_date_simple = simpleDayFormat.format(date);
    
        //1、个性头信息
		String canonical_headers = "host" + ":" + host + "\n" +
									"x-zentalia-date" + ":" + x_zentalia_date + 
									"\n" + "x-zentalia-origin" + ":" + origin +
									"\n" + "x-zentalia-project" + ":" + project +
									"\n" + "x-zentalia-uuid" + ":" + uuid + "\n";
												
		// Names the same five headers as canonical_headers, lowercase and in the same order,
		// separated by semicolons.
		String signed_headers = "host;x-zentalia-date;x-zentalia-origin;x-zentalia-project;x-zentalia-uuid";
        //2、请求参数
        String payload_hash = ToolUtils.getSHA256(request_parameters);
        //3、CanonicalRequest 
        String canonical_request = method + "\n" + 
        							canonical_uri + "\n" + 
        							"\n" +  
        							canonical_headers + "\n" + 
        							signed_headers + "\n" + 
        							payload_hash;
        
		
        //4、 CredentialScope
        String credential_scope = x_zentalia_date_simple + "/" +
        						  origin + "/" +
        						  project + "/"+
        						  "zentalia_request";
        
       	//5、StringToSign
        String CanonicalRequestHash = ToolUtils.getSHA256(canonical_request);
		        
        // Joins four newline-separated parts: the algorithm name, the full timestamp, the
        // credential scope and the hex SHA-256 of the canonical request.
        String string_to_sign = "LKP1-HMAC-SHA256" + "\n" +  
        									x_zentalia_date + "\n" +  
                                            credential_scope + "\n" +  
                                            CanonicalRequestHash;
		
		//6、SigningKey
        byte[] signing_key_byte = getSignatureKey(uuid, x_zentalia_date_simple, origin, project);
		
		//7、Signature
        String signature = null;
        // If the HMAC call throws, the trace is printed and signature stays null, so the header
        // ends in "Signature=null" and the request is still sent.
        try {
        	byte[] sign = ToolUtils.HmacSHA256(string_to_sign, signing_key_byte);
			signature = ToolUtils.bytesToHex(sign);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
        //8、Authorization
        String authorization_header = "LKP1-HMAC-SHA256 Credential=" + "zentalia" + "/" + 
        								credential_scope + ", SignedHeaders=" + signed_headers + ", Signature=" + signature;

		// LinkedHashMap keeps insertion order, so applyAwsHeaders sets the headers in the order
		// listed.
		Map<String,String> headers = new LinkedHashMap<>();
		headers.put("X-Zentalia-Date",x_zentalia_date);
		headers.put("X-Zentalia-Uuid",uuid);
		headers.put("X-Zentalia-Project",project);
		headers.put("X-Zentalia-Origin",origin);
		// Carries the same payload hash that was placed in the canonical request.
		headers.put("X-Zentalia-Content",payload_hash);
		headers.put("Authorization",authorization_header);
		return headers;
	}	
		
	/**
	 * Key chain: HMAC keyed by "LKP1" + key over the day, then each result keys the next HMAC over
	 * region, service and "zentalia_request". Any exception prints its trace and returns null.
	 */
	private byte[] getSignatureKey(String key, String Datestamp, String SigningRegion, String SigningService)  {
			try {
				//kDate = HMAC("LKP1" + key, Date) -> 把日期利用key做加盐
		        byte[] kDatetemp = ("LKP1" + key).getBytes("UTF8");//get bytes by utf-8，得到盐
		        // Datestamp is the day-only string, so the derived key stays the same for a whole
		        // UTC day and changes when the day changes.
		        byte[] kDate = ToolUtils.HmacSHA256(Datestamp, kDatetemp);

				//kRegion = HMAC(kDate, Region)
				byte[] kRegion = ToolUtils.HmacSHA256(SigningRegion, kDate);
				
				byte[] kService = ToolUtils.HmacSHA256(SigningService, kRegion);
				
				byte[] kSigning = ToolUtils.HmacSHA256("zentalia_request", kService);
				return kSigning;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return null;
	    }
		
		
	    private void applyAwsHeaders(Request.Builder signedRequestBuilder, Map<String, String> signer) {
	        for (Map.Entry<String, String> entry : signer.entrySet()) {
	        	// Builder.header replaces any existing header with the same name, so these values
	        	// override any the caller set, including Authorization.
	        	signedRequestBuilder.header(entry.getKey(), entry.getValue());
	         }
	    }

}
