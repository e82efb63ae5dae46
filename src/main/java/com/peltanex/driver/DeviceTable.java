package com.peltanex.driver;

/**
 * DeviceTable.java : USB Device Information Definition
 */

public class DeviceTable {
	/**
	 * productIds and productNames are parallel and must keep the same order and length.
	 */
	private static int[] productIds = null;
	private static String[] productNames = null;

	static {
		productIds = new int[] {0xF001, 0xF005, 0xF002, 0xF014, 0xF015};
		productNames = new String[] {"IriShield M2120", "IriShield B2121", "IriShield M2121", "IriShield Multimodal", "IriShield Multimodal"};
	}

	/**
	 * nameOf : To get the name of the product with product id
	 *
	 * @param _productId The product id
	 *
	 * @return The name of product
	 */
	public static String nameOf(int _productId) {
		// Returns "" for an unknown id. Two ids share one name.
		String name = "";

		for (int i = 0; i < productIds.length; i++) {
			if (_productId == productIds[i]) {
				name = productNames[i];
			}
		}

		return name;
	}

	/**
	 * isSupported : To determine if the specified product is supported
	 *
	 * @param _vendorId The vendor's id
	 * @param  _productId The product id
	 *
	 * @return If supported, return true or false
	 */
	public static boolean isSupported(int _vendorId, int _productId) {
		// Only one vendor id is accepted, and the product must also appear in productIds.
		if (_vendorId != 0x1F63) {
			return false;
		}

		for (int i = 0; i < productIds.length; i++) {
			if (_productId == productIds[i]) {
				return true;
			}
		}

		return false;
	}

	public static int getTransferFlags(int _productId) {
		switch (_productId) {
		case 0xF001:
		case 0xF002:
			return 0x03000000;
		case 0xF005:
			return 0x03010000; // B2121
		// Ids in the table without a case here, such as 0xF014 and 0xF015, get -1.
		default:
			return -1;
		}
	}
}
