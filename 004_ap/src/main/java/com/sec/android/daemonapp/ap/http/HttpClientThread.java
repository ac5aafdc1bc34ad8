/*
 * Blocking GET for AdvancedHttpClient: sends every header of the group and returns the real
 * status line with the body as the entity (empty when there is none), or null on an I/O error.
 */
package com.sec.android.daemonapp.ap.http;

import android.content.Context;

import com.sec.android.daemonapp.ap.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.HeaderGroup;

public class HttpClientThread 
{
	public static HttpResponse get(Context context, URL url, HeaderGroup headers)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			for (Header header : headers.getAllHeaders())
			{
				connection.setRequestProperty(header.getName(), header.getValue());
			}
			int statusCode = connection.getResponseCode();
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null)
			{
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
				{
					body.write(buffer, 0, n);
				}
				in.close();
			}
			HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, statusCode, connection.getResponseMessage());
			response.setEntity(new ByteArrayEntity(body.toByteArray()));
			connection.disconnect();
			return response;
		}
		catch (IOException e)
		{
			Util.Debug("HttpClientThread " + e);
			return null;
		}
	}
}
