/*
 * Serializes objects to bytes and back, in MessagePack through one mapper and in JSON through
 * another, both configured the same way. Packing a bare string wraps it as an object with a single
 * command field. Pack methods return null on null input or on a serialization failure instead of
 * throwing, while unpack methods throw IOException.
 */
package com.fensabex.absint;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * implements packing of objects using the MsgPack format.
 * 
 *
 */
public class Packer {

	/**
	 * Wraps a plain string so it serializes as an object with one command property, read by
	 * Jackson through the getter.
	 */
	private static final class DefaultMessage {
		String command;

		public DefaultMessage(String _msg) {
			command = _msg;
		}

		public String getCommand() {
			return command;
		}
	}

	static final ObjectMapper mapperMsgPack = new ObjectMapper(new MessagePackFactory());
	static final ObjectMapper objectMapperJson = new ObjectMapper();
	
	static {
		setupMapper(mapperMsgPack);
		setupMapper(objectMapperJson);
	}
	
	/**
	 * Applied to both mappers. Empty beans and null values are skipped instead of failing or being
	 * written. Unknown properties are ignored when reading. Unquoted field names and single quotes
	 * are accepted when parsing.
	 */
	private static void setupMapper(ObjectMapper _mapper) {
		_mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		_mapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
		_mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		_mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		_mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		_mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		
	}
	
	public static byte[] pack(Object obj) {
		if (obj == null) {
			return null;
		}
		try {
			return mapperMsgPack.writeValueAsBytes(obj);
		} catch (JsonProcessingException e) {
			if (Absint.bVerbose) {  
				Logger.getRootLogger().fatal("JsonProcessingException: ", e);
			}
			return null;
		}
	}

	public static byte[] pack(String msg) {
		return pack(new DefaultMessage(msg));
	}

	public static Object unpack(ByteBuffer data) throws IOException {
		// array() reads the whole backing array, ignoring the buffer's position and limit, and
		// throws if the buffer has no accessible array. With TypeReference<Object>, objects come
		// back as Map and arrays as List.
		return mapperMsgPack.readValue(data.array(), new TypeReference<Object>() {});
	}
	
	public static <T> T unpack(ByteBuffer data, Class <T> valueType) throws IOException {
		return mapperMsgPack.readValue(data.array(), valueType);
	}

	//Json
		
	public static byte[] packJson(Object obj) {
		if (obj == null) {
			return null;
		}
		try {
			return objectMapperJson.writeValueAsBytes(obj);
		} catch (JsonProcessingException e) {
			if (Absint.bVerbose) {  
				Logger.getRootLogger().fatal("JsonProcessingException: ", e);
			}
			return null;
		}
	}

	public static byte[] packJson(String msg) {
		return packJson(new DefaultMessage(msg));
	}

	public static Object unpackJson(ByteBuffer data) throws IOException {
		return objectMapperJson.readValue(data.array(), new TypeReference<Object>() {});
	}
	
	public static <T> T unpackJson(ByteBuffer data, Class <T> valueType) throws IOException {
		return objectMapperJson.readValue(data.array(), valueType);
	}

}
