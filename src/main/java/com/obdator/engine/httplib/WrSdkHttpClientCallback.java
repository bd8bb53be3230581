/*
 * Declares generic callbacks for an HTTP request: success with a typed response, failure with an
 * exception, both with the status code and headers.
 */
package com.obdator.engine.httplib;

import java.util.List;
import java.util.Map;

public interface WrSdkHttpClientCallback<T> {
	void onSuccess(T response, int responseCode, Map<String, List<String>> responseHeaders);
	void onFailure(WrSdkHttpClientException hcex, int responseCode, Map<String, List<String>> responseHeaders);
	/**
	 * Progress calls pass a transferred count, a total, and a done flag.
	 */
	void onUploadProgress (long transferred, long total, boolean done);
	void onDownloadProgress (long transferred, long total, boolean done);
}
