/*
 * Static helpers that make blocking HTTP requests and turn the results into strings, streams or
 * bitmaps. Each request method builds its own DefaultHttpClient, so no connection state is shared
 * between calls. No method throws on protocol or I/O failure: the exception is printed, logged at
 * error level under Constants.TAG, and null is returned, so callers must null-check. A typical
 * flow is get or post, then responseToString or responseToInputStream on the response entity, then
 * consumeContent to release it.
 */
package com.melnerio.app.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.melnerio.app.Constants;
import com.melnerio.app.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpHandler {

	/**
	 * Sends a GET with each given header applied. The headers list must not be null, because a
	 * null list throws outside the caught exception types; an empty list sends no extra headers.
	 */
	public static HttpResponse get(String url,List<Header> headers) {
		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		HttpResponse mHttpResponse = null;
		HttpGet httpGet = new HttpGet(url);

		try {
			
			for (Header header : headers) {
				// setHeader overwrites any earlier header of the same name, so when names repeat
				// in the list the last value wins.
				httpGet.setHeader(header);
			}
			
			mHttpResponse = mHttpClient.execute(httpGet);
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}
		catch (IOException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}

		return mHttpResponse;
	}
	
	/**
	 * Downloads and decodes a full-size image. The result is null on I/O failure, and
	 * BitmapFactory also gives null when the bytes are not a decodable image.
	 */
	public static Bitmap getBitmap(String url) {
		Bitmap bitmap = null;
		try {
			URL aURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}
		return bitmap;
	}
	
	/**
	 * Same as getBitmap(String), but downsamples while decoding. With imageSampleSize 4, a
	 * 2000x1000 image decodes to about 500x250, using roughly one sixteenth of the memory; values
	 * of 1 or less decode at full size.
	 */
	public static Bitmap getBitmap(String url,int imageSampleSize) {
		Bitmap bitmap = null;
		try {
			URL aURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			 
			
			BitmapFactory.Options options = null;
			options = new BitmapFactory.Options();
			options.inSampleSize = imageSampleSize;

			bitmap = BitmapFactory.decodeStream(is, null, options);
			
			is.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}
		return bitmap;
	}

	/**
	 * Posts the pairs as a UTF-8 URL-encoded form body, with headers applied the same way as in
	 * get.
	 */
	public static HttpResponse post(String url, List<NameValuePair> nameValuePair,List<Header> headers) {
		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		HttpResponse mHttpResponse = null;
		HttpPost httpPost = new HttpPost(url);

		try {
			for (Header header : headers) {
				httpPost.setHeader(header);
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,HTTP.UTF_8));
			mHttpResponse = mHttpClient.execute(httpPost);
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}
		catch (IOException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}
		return mHttpResponse;
	}

	/**
	 * Reads the whole body into a String, using UTF-8 only when the entity declares no charset;
	 * the result is null on I/O failure.
	 */
	public static String responseToString(HttpEntity entity) {

		String result = null;

		try {
			result = EntityUtils.toString(entity, HTTP.UTF_8);
		}
		catch (IOException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}

		return result;
	}

	/**
	 * Returns the raw content stream without reading it; the caller owns the stream and must read
	 * or consume it.
	 */
	public static InputStream responseToInputStream(HttpEntity entity) {
		InputStream result = null;

		try {
			result = entity.getContent();
		}
		catch (IOException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}

		return result;
	}

	/**
	 * Releases the entity's content so the connection can be reused; a null entity, as from a
	 * failed request, is skipped.
	 */
	public static void consumeContent(HttpEntity entity) {
		if (entity != null) {
			try {
				entity.consumeContent();
			}
			catch (IOException e) {
				e.printStackTrace();
				Logger.log(Log.ERROR, Constants.TAG, e.toString());
			}
		}
	}
	
	public static HttpResponse delete(String url){
		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		HttpResponse mHttpResponse = null;
		HttpDelete httpDelete = new HttpDelete(url);

		try {
			
			mHttpResponse = mHttpClient.execute(httpDelete);
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}
		catch (IOException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}
		return mHttpResponse;
	}
	
	
	/**
	 * Sends the bytes as a Base64 string in a single form field named base64, and sets each
	 * name-value pair as a request header.
	 */
	public static HttpResponse postWithHeaderAndBinaryData(String url, List<NameValuePair> headersNameValuePair, byte[] profilePicturedata) {
		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		HttpResponse mHttpResponse = null;
		HttpPost httpPost = new HttpPost(url);

		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
	        // Base64.DEFAULT puts line breaks into long output; form encoding then escapes them
	        // together with plus and slash characters.
	        nameValuePair.add(new BasicNameValuePair("base64", Base64.encodeToString(profilePicturedata,Base64.DEFAULT)));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));	
			for (int i = 0; i < headersNameValuePair.size(); i++) {
				httpPost.setHeader(headersNameValuePair.get(i).getName(),headersNameValuePair.get(i).getValue());
			}
			mHttpResponse = mHttpClient.execute(httpPost);
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}
		catch (IOException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, Constants.TAG, e.toString());
		}
		return mHttpResponse;
	}
}
