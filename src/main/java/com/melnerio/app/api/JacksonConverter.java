/*
 * Converts Retrofit bodies to and from JSON with the given ObjectMapper: fromBody reads the
 * response stream into the requested type, and toBody writes an object as UTF-8 JSON bytes.
 */
package com.melnerio.app.api;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Reads and writes the REST bodies with Jackson, so the models' Jackson annotations apply.
 */
public class JacksonConverter implements Converter {
	private final ObjectMapper mapper;

	public JacksonConverter(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public Object fromBody(TypedInput body, Type type) throws ConversionException {
		try {
			// Building a JavaType from the reflective Type keeps generic arguments, so a List<Foo>
			// reply is read as Foo elements rather than plain maps.
			JavaType javaType = mapper.getTypeFactory().constructType(type);
			return mapper.readValue(body.in(), javaType);
		} catch (IOException e) {
			throw new ConversionException(e);
		}
	}

	@Override
	public TypedOutput toBody(Object object) {
		try {
			return new TypedByteArray("application/json; charset=UTF-8", mapper.writeValueAsBytes(object));
		} catch (IOException e) {
			// toBody cannot throw a checked exception, so a write failure is rethrown unchecked.
			throw new AssertionError(e);
		}
	}
}
