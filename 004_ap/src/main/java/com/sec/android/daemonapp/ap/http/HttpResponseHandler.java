/*
 * Carries the callbacks for one HTTP request: the worker thread stores the raw response here, and
 * subclasses override the no-op onReceive overloads to receive the status and body.
 */
package com.sec.android.daemonapp.ap.http;

import org.apache.http.HttpResponse;

public class HttpResponseHandler 
{
	private HttpResponse response;
	
    public void onReceive(final int position, final int statusCode, final String status, final String message) {}
    public void onReceive(final int position, final int statusCode, final String status, final String message, long stamp) {}

	public HttpResponse getResponse() {
		return response;
	}

	public void setResponse(HttpResponse response) {
		this.response = response;
	}
}
