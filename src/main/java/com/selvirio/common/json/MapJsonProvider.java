package com.selvirio.common.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads JSON objects into maps: whole numbers become Integer or Long as their size needs,
 * others Double.
 */
public class MapJsonProvider {

	/**
	 * The anonymous subclass keeps the generic Map type for Jackson. One instance serves every
	 * call.
	 */
	private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
	};

	/**
	 * An ObjectMapper is thread-safe once configured, so all callers share this one.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	public Map<String, ?> toMap(InputStream is) throws IOException {
		return objectMapper.readValue(is, MAP_TYPE);
	}
}
