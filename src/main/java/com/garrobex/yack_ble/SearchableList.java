package com.garrobex.yack_ble;

import java.util.ArrayList;

/**
 * ArrayList that can also be searched by key: the key of an element is its toString()
 * (DeviceItem and BLEDevice return their address).
 */
public class SearchableList<T> extends ArrayList<T> {

	/** First element whose toString() equals key, or null. */
	public T get(String key) {
		for (T item : this) {
			if (item != null && item.toString().equals(key)) return item;
		}
		return null;
	}
}
