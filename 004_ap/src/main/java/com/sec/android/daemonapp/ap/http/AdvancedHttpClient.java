/*
 * Runs an HTTP GET on a new thread and hands the outcome to an HttpResponseHandler. get() fetches
 * through HttpClientThread, stores the response in the handler, and then calls processResult on
 * the same worker thread. It passes a Message whose obj is the handler and whose arg1 is the
 * caller's position. processResult reads the status line and the UTF-8 body into instance fields,
 * then calls onReceive directly when responseOnThread is set, or otherwise posts the call to an
 * Activity context's UI thread. A missing response, a missing body or a read error is reported as
 * status -1 with "HTTP parse error" and an empty body.
 */
package com.sec.android.daemonapp.ap.http;

import android.app.Activity;
import android.content.Context;
import android.net.ParseException;
import android.os.Message;

import com.sec.android.daemonapp.ap.common.Util;

import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.HeaderGroup;
import org.apache.http.util.EntityUtils;

public class AdvancedHttpClient 
{
	/**
	 * Holds the last status code, status line and body that processResult read; the callbacks it
	 * schedules get the values of their own request.
	 */
	int statusCode;
	String strResult;
	String strStatus;
	Context context;
	/**
	 * When true, onReceive runs on the worker thread even without a context; when false, nothing
	 * is delivered if context is null.
	 */
	boolean responseOnThread;
	/**
	 * A value of -1 selects the four-argument onReceive, and any other value is passed on to the
	 * five-argument overload.
	 */
	private long stamp = -1;
	
	public AdvancedHttpClient(Context context)
	{
		responseOnThread = false;
		this.context = context;
	}

	/**
	 * Expects message.obj to be an HttpResponseHandler that already holds the response, and
	 * message.arg1 to carry the position that is handed back to onReceive.
	 */
	public void processResult(Message message)
	{
		final HttpResponseHandler httpResponseHandler = (HttpResponseHandler) message.obj;
		final Message msg = message;
		final HttpResponse httpResponse = httpResponseHandler.getResponse();
		
		if(httpResponse != null)
		{
			final HttpEntity responseResultEntity = httpResponse.getEntity();
	
			if(responseResultEntity != null)
			{
				// Set once the answer is handed on, so a callback that throws gets no error answer
				// after it.
				boolean delivered = false;
				try{
					final int statusCode = this.statusCode = httpResponse.getStatusLine().getStatusCode();
					final String strStatus = this.strStatus = httpResponse.getStatusLine().toString();
					final String strResult = this.strResult = EntityUtils.toString(responseResultEntity, "UTF-8");
					delivered = true;
					
					if(responseOnThread == true) {
						if(stamp == -1) {
							httpResponseHandler.onReceive(msg.arg1, statusCode, strStatus, strResult);
						} else {
							httpResponseHandler.onReceive(msg.arg1, statusCode, strStatus, strResult, stamp);
						}
					} else {
						if(context != null)
						{
							try
							{
								((Activity)context).runOnUiThread(new Runnable() {
									public void run() {
										httpResponseHandler.onReceive(msg.arg1, statusCode, strStatus, strResult);
									}
								});
							}
							catch (ClassCastException e)
							{
								httpResponseHandler.onReceive(msg.arg1, statusCode, strStatus, strResult);
							}
						}
					}
				}
				catch (ParseException e)
				{
					Util.Debug("ADVHTTP ParseException : " + e);
	
					if(context != null && !delivered)
					{
						try
						{
							((Activity)context).runOnUiThread(new Runnable() {
								public void run() {
									
									if(stamp == -1) {
										httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
									} else {
										httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "", stamp);
									}
								}
							});
						}
						catch (ClassCastException e1)
						{
							httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
						}
					}
					else if(responseOnThread == true && !delivered)
					{
						httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
					}
				}
				catch (Exception e)
				{
					Util.Debug("ADVHTTP Exception : " + e);
					
					if(context != null && !delivered)
					{
						try
						{
							((Activity)context).runOnUiThread(new Runnable() {
								public void run() {
									if(stamp == -1) {
										httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
									} else {
										httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "", stamp);
									}
								}
							});
						}
						catch (ClassCastException e1)
						{
							httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
						}
					}
					else if(responseOnThread == true && !delivered)
					{
						httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
					}
				}
				finally{
					// Once an entity exists, consumeContent runs on every path, releasing the
					// stream whether reading succeeded or failed; any failure here is only
					// printed.
					if(null != responseResultEntity) {
						try {
							responseResultEntity.consumeContent();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			else
			{			
				if(context != null)
				{
					try
					{
						((Activity)context).runOnUiThread(new Runnable() {
							public void run() {
								if(stamp == -1) {
									httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
								} else {
									httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "", stamp);
								}
							}
						});
					}
					catch (ClassCastException e)
					{
						httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
					}
				}
				else if(responseOnThread == true)
				{
					httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
				}
			}
		}
		else
		{
			if(context != null)
			{
				try
				{
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							if(stamp == -1) {
								httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
							} else {
								httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "", stamp);
							}
						}
					});
				}
				catch (ClassCastException e)
				{
					httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
				}
			}
			else if(responseOnThread == true)
			{
				httpResponseHandler.onReceive(msg.arg1, -1, "HTTP parse error", "");
			}
		}
	}

	/**
	 * Starts the request on a new thread and returns that thread already started. An interrupt
	 * during the brief sleep ends the thread without any callback. The context argument is used
	 * only for the fetch, while delivery uses the context given to the constructor.
	 */
	public Thread get(final int position, final Context context, final URL url, final HeaderGroup headers, final HttpResponseHandler handler)
	{
		Thread t = new Thread(){
			public void run(){
				HttpResponse httpResponse = HttpClientThread.get(context, url, headers);
				
				// Short pause before handing the response over.
				try {
					this.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
				
				handler.setResponse(httpResponse);
				processResult(Message.obtain(null, 0, position, 0, handler));
			}
		};		
		
		t.start();
		
		return t;
	}
}
