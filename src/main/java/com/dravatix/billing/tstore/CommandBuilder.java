package com.dravatix.billing.tstore;

import com.google.gson.Gson;

/**
 * Builds the JSON of the T store command requests that TStoreIAB sends (a CommandRequest each).
 */
public class CommandBuilder {

	/**
	 * One Gson serves every request; Gson holds no state between calls.
	 */
	private final Gson gson = new Gson();

	// with no product id the history covers every product of the app
	public String requestPurchaseHistory(String appid, String... productIds) {
		// Each product id is passed as it stands, and the ids keep the order given.
		return toJson("request_purchase_history", CommandRequest.Parameter.makeParam(appid, productIds));
	}

	public String requestProductInfo(String appid) {
		// This request names no product, only the app.
		return toJson("request_product_info", CommandRequest.Parameter.makeParam(appid));
	}

	public String chnageProductProperties(String appid, String action, String productId) {
		// The single product is sent as a one-element list; action is passed through as it stands.
		return toJson("change_product_properties", CommandRequest.Parameter.makeParam(appid, action, new String[] { productId }));
	}

	private String toJson(String method, CommandRequest.Parameter param) {
		return gson.toJson(CommandRequest.makeRequest(method, param));
	}
}
