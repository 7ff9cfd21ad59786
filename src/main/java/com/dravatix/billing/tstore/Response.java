package com.dravatix.billing.tstore;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON answer of T store to a payment or command request (read by ConverterFactory's converter).
 */
public class Response {

	public Result result;

	public static class Result {
		// "0000" on success
		public String code;
		public String message;
		/**
		 * Starts empty, so an answer without a product list reads as no products.
		 */
		public List<Product> product = new ArrayList<Product>();
	}

	public static class Product {
		public String id;
		public String name;
		/**
		 * The price comes as a number, not as the formatted string the app shows.
		 */
		public double price;
		// the end of a subscription, "yyyyMMddHHmmss"
		public String endDate;
	}
}
