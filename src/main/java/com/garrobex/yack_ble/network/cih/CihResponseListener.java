/*
 * Callbacks that receive a command constant with the server's reply or error text.
 */
package com.garrobex.yack_ble.network.cih;

public interface CihResponseListener {
	public void onResponse(int Command, boolean status, String message);
	public void onErrorResponse(int Command, String message);
}
