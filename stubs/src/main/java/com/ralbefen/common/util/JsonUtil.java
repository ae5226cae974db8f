// Stand-in for the maker's com.ralbefen.common.util.JsonUtil (object to JSON text through jackson), written from its callers.
package com.ralbefen.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJson(Object o, boolean pretty) throws JsonProcessingException {
		if (pretty) {
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(o);
		}
		return MAPPER.writeValueAsString(o);
	}
}
