package com.dravatix.billing.tstore;

import android.net.Uri;

/**
 * Builds the parameters of a T store payment request: "key=value" pairs joined by '&', values encoded.
 */
public class ParamsBuilder {

	private final StringBuilder params = new StringBuilder();

	public ParamsBuilder put(String key, String value) {
		// Only pairs after the first get a leading '&'.
		if (params.length() > 0) params.append('&');
		// Only the value is encoded, not the key. For example, put("a","1").put("b","x y") builds
		// "a=1&b=x%20y".
		params.append(key).append('=').append(Uri.encode(value));
		return this;
	}

	public String build() {
		return params.toString();
	}
}
