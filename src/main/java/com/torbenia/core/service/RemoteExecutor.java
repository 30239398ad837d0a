package com.torbenia.core.service;

import android.content.ContentResolver;
import android.util.Log;

import com.torbenia.core.service.JsonHandler.HandlerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Helper to handle remote HTTP communication. Performs remote requests and passes the results
 * to a {@link JsonHandler}.
 */
public class RemoteExecutor {
	private static final String TAG = RemoteExecutor.class.getSimpleName();

	private final HttpClient mHttpClient;
	private final ContentResolver mResolver;

	public RemoteExecutor(HttpClient httpClient, ContentResolver resolver) {
		mHttpClient = httpClient;
		mResolver = resolver;
	}
	
	/**
	 * Shorthand for calling Close on the HttpClient's connection manager,
	 * close all it's connections and releasing system resources it is holding on to
	 */
	public void shutDownClient(){
		if (mHttpClient  != null){
			mHttpClient.getConnectionManager().shutdown();
		}
	}
	
	
	/**
	 * Execute a GET request, passing a valid response through
	 * {@link JsonHandler#parseAndReply(String, ContentResolver, RemoteService.ServiceListner)}.
	 * @param handler the handler for the response
	 * @throws HandlerException 
	 */
	public void executeGet (URI url, JsonHandler handler,RemoteService.ServiceListner listner) throws HandlerException {
		final HttpUriRequest request = new HttpGet(url);
		execute(request, handler,listner);
	}
	
	
	/**
	 * Execute a form-encoded POST request, passing a valid response through
	 * {@link JsonHandler#parseAndReply(String, ContentResolver, RemoteService.ServiceListner)}.
	 * @param handler the handler for the response
	 * @throws HandlerException 
	 */
	public void executePost (URI url, JsonHandler handler, ArrayList<NameValuePair> nameValuePairs,RemoteService.ServiceListner listner) throws HandlerException {
		final HttpPost request = new HttpPost(url);
		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (Exception e) {
			Log.d(TAG, "Failed to encode");
		}
		execute(request, handler,listner);
	}
	
	
	/**
	 * Execute a JSON POST request, passing a valid response through
	 * {@link JsonHandler#parseAndReply(String, ContentResolver, RemoteService.ServiceListner)}.
	 * @param handler the handler for the response
	 * @throws HandlerException 
	 */
	public void executePostJson (URI url, JsonHandler handler, JSONObject nameValuePairs,RemoteService.ServiceListner listner) throws HandlerException {
		final HttpPost request = new HttpPost(url);
		request.setHeader("Content-Type","application/json; charset=utf-8");
		try {
			request.setEntity(new StringEntity(nameValuePairs.toString(), "UTF-8"));
		} catch (Exception e) {
			Log.d(TAG, "Failed to encode");
		}
		execute(request, handler,listner);
	}



	/**
	 * Execute this {@link HttpUriRequest}, passing a valid response through
	 * {@link JsonHandler#parseAndReply(String, ContentResolver, RemoteService.ServiceListner)}.
	 * @param handler the handler for the response
	 * @throws HandlerException 
	 */
	public void execute (HttpUriRequest request, JsonHandler handler, RemoteService.ServiceListner listner) throws HandlerException {

		final StringBuilder json = new StringBuilder();
		try {
			final HttpResponse resp = mHttpClient.execute(request);
			final int status = resp.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				// An error body is read off before the throw below, so the connection goes back to the client.
				EntityUtils.consume(resp.getEntity());
			}
			if (status == HttpStatus.SC_OK) {
				final InputStream input = resp.getEntity().getContent();
				try {
					final BufferedReader r = new BufferedReader(new InputStreamReader(input), 8192);
					String line;

					while ((line = r.readLine()) != null) {
						json.append(line);
					}
				} catch (Exception ioe) {
					request.abort();
					throw new HandlerException("Execute failure " + ioe.getLocalizedMessage());
				}

				if (input != null) input.close();
				
			} else if (status == HttpStatus.SC_UNAUTHORIZED){
				throw new HandlerException(HandlerException.EXPIRED);
			}else if (status == HttpStatus.SC_BAD_REQUEST){
				throw new HandlerException(HandlerException.BAD_AUTH);
			}else if (status == HttpStatus.SC_CONFLICT){
				throw new HandlerException(HandlerException.ERROR_CONFLICT);
			}else if (status == HttpStatus.SC_FORBIDDEN){
				throw new HandlerException(HandlerException.ERROR_FORBBIDEN);
			} else {
				throw new HandlerException("Unexpected server response " + resp.getStatusLine()
						+ " for " + request.getRequestLine());
			}

			resp.getEntity().consumeContent();
			

			//parse request
			if (json.length() > 0) {
				handler.parseAndReply(json.toString(), mResolver,listner);
			}
		} catch (HandlerException he) {
			throw he;
		} catch (IOException e) {
			throw new HandlerException("Problem reading remote response for "
					+ request.getRequestLine()+ " " + e.getMessage(), e);
		}
	}

	

}
