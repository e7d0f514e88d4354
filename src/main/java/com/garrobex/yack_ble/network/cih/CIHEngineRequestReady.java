/*
 * Callback with no arguments, which CihEngine implements to enqueue its current request.
 */
package com.garrobex.yack_ble.network.cih;

public interface CIHEngineRequestReady { 
	   void onRequestReady(); 
}
