/*
 * A checked exception for HTTP client failures that can carry a numeric code and the response
 * headers and body, besides a message and cause. Several overloads delegate to the five-argument
 * constructor, and another chains through the code-and-message one. Fields a constructor does not
 * receive keep their defaults of 0 and null, and the getters return them as stored.
 */
package com.obdator.engine.httplib;

import java.util.List;
import java.util.Map;

public class WrSdkHttpClientException extends Exception {
	
	/**
	 * This code and message are paired for a pinned-certificate mismatch, so callers can compare
	 * getCode() against this constant.
	 */
	public static final int EXCEPTION_CODE_NO_MATCHING_PINNED_CERTIFICATE = 7;
	public static final String EXCEPTION_MESSAGE_NO_MATCHING_PINNED_CERTIFICATE = "Host must match available pin certificates";
	
	/**
	 * Stays 0 when a constructor without a code parameter is used.
	 */
	private int code = 0;
    private Map<String, List<String>> responseHeaders = null;
    private String responseBody = null;

	public WrSdkHttpClientException() {
		super();
	}
	
	public WrSdkHttpClientException(String detailMessage) {
		super(detailMessage);
	}
	
	public WrSdkHttpClientException(Throwable throwable) {
		super(throwable);
	}
	
	public WrSdkHttpClientException(String detailMessage, Throwable throwable, int code, Map<String, List<String>> responseHeaders, String responseBody) {
		super(detailMessage, throwable);
		
		this.code = code;
		this.responseHeaders = responseHeaders;
		this.responseBody = responseBody;
	}
	
	public WrSdkHttpClientException(String detailMessage, int code, Map<String, List<String>> responseHeaders, String responseBody) {
		// Passes a null cause through, so getCause() returns null.
		this(detailMessage, null, code, responseHeaders, responseBody);
	}
	
	public WrSdkHttpClientException(String detailMessage, Throwable throwable, int code, Map<String, List<String>> responseHeaders) {
		this(detailMessage, throwable, code, responseHeaders, null);
	}
	
	public WrSdkHttpClientException(int code, Map<String, List<String>> responseHeaders, String responseBody) {
		// Both message and cause are null, so getMessage() returns null.
		this(null, null, code, responseHeaders, responseBody);
	}
	
	/**
	 * Sets only the message and code; the headers and body stay null.
	 */
	public WrSdkHttpClientException(int code, String message) {
		super(message);
		
		this.code = code;
	}
	
	/**
	 * Chains to the code-and-message constructor first, because a this() call must come first, and
	 * then fills the headers and body; no cause is recorded.
	 */
	public WrSdkHttpClientException(int code, String message, Map<String, List<String>> responseHeaders, String responseBody) {
		this(code, message);
		
		this.responseHeaders = responseHeaders;
		this.responseBody = responseBody;
	}
	
	public int getCode() {
		return code;
	}
	
	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}
	
	public String getResponseBody() {
		return responseBody;
	}
}
