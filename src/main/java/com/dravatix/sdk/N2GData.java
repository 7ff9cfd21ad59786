package com.dravatix.sdk;

/**
 * What the app tells the sdk about the device, the reader and the service it runs for.
 */
public class N2GData {
	/**
	 * Null until the app sets them. They are process-wide and shared by every caller.
	 */
	public static String DEVICE_TYPE;
	public static String GENDER;
	public static String AGE_RANGE;

	/**
	 * Both flags are false until set.
	 */
	private static boolean tovizine;
	private static boolean thailand;

	public static void setTovizine(boolean isTovizine) {
		tovizine = isTovizine;
	}

	public static boolean isTovizine() {
		return tovizine;
	}

	public static void setThailand(boolean isThailand) {
		thailand = isThailand;
	}

	public static boolean isThailand() {
		return thailand;
	}
}
