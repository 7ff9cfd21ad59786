package com.dravatix.billing.tstore;

import com.google.gson.Gson;

/**
 * Hands out the converter that reads T store's JSON answers.
 */
public class ConverterFactory {

	/**
	 * One Converter is shared by every caller of getConverter.
	 */
	private static final Converter converter = new Converter();

	public static Converter getConverter() {
		return converter;
	}

	public static class Converter {

		private final Gson gson = new Gson();

		public Response fromJson(String json) {
			// A field absent from the JSON keeps its initial value, so Result.product stays an
			// empty list.
			return gson.fromJson(json, Response.class);
		}
	}
}
