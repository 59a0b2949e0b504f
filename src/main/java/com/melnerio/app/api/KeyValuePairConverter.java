package com.melnerio.app.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Reads JSON response bodies and encodes request objects as key-value pairs.
 */
public class KeyValuePairConverter implements Converter {
	private final Gson gson;

	public KeyValuePairConverter(Gson gson) {
		this.gson = gson;
	}

	@Override
	public Object fromBody(TypedInput body, Type type) throws ConversionException {
		String charset = MimeUtil.parseCharset(body.mimeType());
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(body.in(), charset);
			return gson.fromJson(isr, type);
		} catch (IOException e) {
			throw new ConversionException(e);
		} catch (JsonParseException e) {
			throw new ConversionException(e);
		} finally {
			// isr stays null when opening the reader fails, for example on an unknown charset. A
			// failure while closing is ignored so it cannot hide the parse result.
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public TypedOutput toBody(Object object) {
		// first, we serialize our object in order to get the JSON
		String json = gson.toJson(object);
		// The anonymous TypeToken subclass keeps the Map<String, String> type at runtime.
		Type typeOfMap = new TypeToken<Map<String, String>>(){}.getType();
		// then we read it in as a map, converting whatever values there
		// are to Strings
		Map<String, String> params = gson.fromJson(json, typeOfMap);
		StringBuffer keyValuePairs = new StringBuffer();
		String url = "";
		// A null or empty map gives an empty body.
		if (params != null && params.size() > 0) {
			// convert the map into URL-encoded key/value pairs
			try {
				for (String key: params.keySet()) {
					keyValuePairs.append("&").append(URLEncoder.encode(key, "UTF-8"))
							.append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			// Drops the leading "&". For example, {a:1, b:2} becomes "a=1&b=2".
			url = keyValuePairs.substring(1);
		}
		return new TypedString(url);
	}
}
