/*
 * Keeps one shared Volley queue and the request built most recently, and hands out file metadata
 * entries from a list one at a time. prepareRequestQueue must run before any send, because
 * doCihSendAck, doCihUploadLog and onRequestReady all add to mRequestQueue, which stays null until
 * then. Each do* call replaces m_cihRequest, so getRequest and onRequestReady see only the latest
 * one. The file getters consume m_islFiles from its head and skip entries that FileManager does
 * not report as new.
 */
package com.garrobex.yack_ble.network.cih;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.garrobex.yack_ble.MainActivity_BLE;
import com.garrobex.yack_ble.utils.FileManager;

import java.util.List;

public class CihEngine implements CIHEngineRequestReady {
	
	private static CihEngine instance;
    private RequestQueue mRequestQueue;
    private CihBasicRequest m_cihRequest;
    private List<ISLFile> m_islFiles;
 
    /**
     * Creates the instance on the first call. The constructor is public, so other instances with
     * their own queue can still exist.
     */
    public static final CihEngine getInstance() {
        if (instance == null) {
        	instance = new CihEngine();
        }
        return instance;
    }
 
    public CihEngine() {
    }

    /**
     * Adds the string request of the request built last, as the CIHEngineRequestReady callback.
     */
    public void onRequestReady() {
    	mRequestQueue.add(m_cihRequest.getRequest());
    }

    /**
     * The queue has no cache and is created only on the first call. Later calls reuse it, call
     * start again and return the same queue.
     */
    public RequestQueue prepareRequestQueue(Context ctx) {
        // Instantiate the cache
        new DiskBasedCache(ctx.getCacheDir(), 1048576); // 1MB cap

        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());

        // Instantiate the RequestQueue without a cache and with the network.
        if (mRequestQueue == null) {
        	mRequestQueue = new RequestQueue(new NoCache(), network);
        }

        // Start the queue
        mRequestQueue.start();

        return mRequestQueue;
    }
    
    /**
     * Builds an acknowledgement for islFile and enqueues its string request at once; the result
     * arrives through listener.
     */
    public void doCihSendAck(CihResponseListener listener, String strLogin, String strPassword, ISLFile islFile, String version) {
    	m_cihRequest = new CihSendAckRequest(strLogin, strPassword, islFile, listener, version);
    	mRequestQueue.add(m_cihRequest.getRequest());
    }
    
    /**
     * Enqueues the multipart request, because the log upload sends the file as a multipart body.
     */
    public void doCihUploadLog(Activity activity, CihResponseListener listener, String strLogin, String strPassword, String strFile) {
    	m_cihRequest = new CihUploadLogRequest(strLogin, strPassword, strFile, listener);
    	mRequestQueue.add(m_cihRequest.getMultipartRequest());
    }
    
    public com.garrobex.yack_ble.network.cih.CihBasicRequest getRequest() {
    	return m_cihRequest;
    }
    
    /**
     * Pops entries from the head until one is new, then removes and returns it. Example: for [a
     * (not new), b (new), c], it removes a and b, returns b and leaves [c]. Returns null when the
     * list is null or runs empty, after dropping every entry that is not new.
     */
    public ISLFile getNextIslFile() {
        boolean done = false;
        
        MainActivity_BLE.gLogger.putt("getNextIslFile\n");
        while (!done) {
	    	if ( (m_islFiles != null) &&
	    	     (m_islFiles.size() > 0) ) {
	            ISLFile islFile = m_islFiles.get(0);
	            
	            if (FileManager.isFileNew(islFile)) {
	            	m_islFiles.remove(0);
	            	return islFile;
	            } else {
	            	MainActivity_BLE.gLogger.putt("file is present on device. remove it from list\n");
	            	m_islFiles.remove(0);
	            }
	    	} else {
	    		done = true;
	    	}
        }
        MainActivity_BLE.gLogger.putt("no new files\n");
        return null;
    }
    
    /**
     * Returns the live list, so changes the caller makes affect what the getters hand out.
     */
    public List<ISLFile> returnIslFiles() {
    	return m_islFiles;
    }
    
    /**
     * Walks the list the same way as getNextIslFile but does not log each skipped entry.
     */
    public ISLFile getFirstIslFile() {
        boolean done = false;
        
        MainActivity_BLE.gLogger.putt("getFirstIslFile\n");
        while (!done) {
	    	if ( (m_islFiles != null) &&
	    	     (m_islFiles.size() > 0) ) {
	            ISLFile islFile = m_islFiles.get(0);
	            
	            if (FileManager.isFileNew(islFile)) {
	            	m_islFiles.remove(0);
	            	return islFile;
	            } else {
	            	m_islFiles.remove(0);
	            }
	    	} else {
	    		done = true;
	    	}
        }
        MainActivity_BLE.gLogger.putt("no new files\n");
        return null;
    }
    
    /**
     * Drops the head entry without checking it; does nothing on a null or empty list.
     */
    public void removeIslFile() {
        if ( (m_islFiles != null) &&
             (m_islFiles.size() > 0) ) {
        	MainActivity_BLE.gLogger.putt("remove Isl File\n");
            m_islFiles.remove(0);
        }    	
    }
}
