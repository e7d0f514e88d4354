/*
 * Sets up process-wide state at startup: the application records itself as the singleton, fills
 * the file paths in Constants under the app's external files directory, and prepares the CihEngine
 * request queue. attachBaseContext installs MultiDex before any of this runs. Static helpers write
 * the default shared preferences or a logcat dump to a text file, and pack a list of files into a
 * zip archive.
 */
package com.garrobex.yack_ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.garrobex.yack_ble.network.cih.CihEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApplicationYACK extends MultiDexApplication {
	boolean bKeep_Screen_On;
	private static ApplicationYACK singleton;

	public static Handler handlerFirmware;
	public static Handler handleThermistor;
	public static Handler handleSwitch;
	public static Handler handleTilt;

	@Override
	public void onCreate() {
		super.onCreate();

		ApplicationYACK.singleton = this;
		// The paths are set here in onCreate, so they are ready before any activity reads
		// Constants values such as HISTORY_DB.
		makeFolderPatches();

		// Initialize the singletons so their requests are bound to the
		// application lifecycle.
		CihEngine.getInstance().prepareRequestQueue(getApplicationContext());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install must run in attachBaseContext, before classes from secondary dex files
		// are loaded.
		MultiDex.install(this);
	}

	public ApplicationYACK getInstance() {
		return singleton;
	}

	/**
	 * Every path shares one folder. For a folder F, the history database is F/history.sql and its
	 * backup is F/historyBackup.sql.
	 */
	public void makeFolderPatches() {
		Constants.INTERNAL_FILES_PATH = getExternalFilesDir(null).getAbsolutePath();
		
		Constants.SDCARD_PATH = Constants.INTERNAL_FILES_PATH;
		Constants.FOLDER_PATH = Constants.INTERNAL_FILES_PATH;
		Constants.HISTORY_DB = Constants.FOLDER_PATH + "/history.sql";
		Constants.HISTORY_BACKUP = Constants.FOLDER_PATH + "/historyBackup.sql";
		Constants.CHAT_TXT = Constants.FOLDER_PATH + "/yACK_BLE_chat.txt";
		Constants.LOG_FILE = Constants.FOLDER_PATH + "/yACK_BLE.txt";
		Constants.SHARED_PREF_FILE = Constants.FOLDER_PATH + "/yACKSharedPreferences.txt";
	}

	/**
	 * Writes each default-preference entry as a "key: value" line to dst and replaces its
	 * contents; a null value gives an empty value, so a boolean isShowComment set to true becomes
	 * "isShowComment: true". Returns false when dst cannot be opened or the write fails, and true
	 * otherwise.
	 */
	public boolean saveSharedPreferencesToFile(File dst) {
	    boolean res = false;
	    FileOutputStream file = null;
	    OutputStreamWriter fileStream = null;
	    try {
			file = new FileOutputStream(dst);
			fileStream = new OutputStreamWriter(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	    if (fileStream==null) return false;
	    
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    Map<String,?> prefsMap = pref.getAll();
	    String strBuf="";
	    for(Map.Entry<String,?> entry : prefsMap.entrySet()){
	    	String strKey;
	    	String strValue;
	    	strKey = entry.getKey();
	    	Object objValue;
	    	objValue = entry.getValue();
	    	if (objValue==null) strValue=""; else strValue = objValue.toString();
	        // The whole text is built in memory first and then written with one call.
	        strBuf = strBuf + String.format("%s: %s\n", strKey, strValue);
	    }
	    try {
			fileStream.write(strBuf, 0, strBuf.length());
			fileStream.flush();
			file.flush();
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
	    try { fileStream.close(); } catch (IOException e) { e.printStackTrace(); }
		return res;
	}
	/**
	 * Runs logcat -d, which dumps the current log buffer with time stamps and exits, and writes
	 * each line to strLogname with a CRLF ending, overwriting the file. An IOException ends the
	 * method silently, so the caller cannot tell whether the file was written.
	 */
	public static void doWriteLogcat(String strLogname){
	    try
	    {
	        Process process = Runtime.getRuntime().exec("logcat -d -v time");
	        BufferedReader bufferedReader = new BufferedReader(
	        new InputStreamReader(process.getInputStream()));

	            FileOutputStream file = new FileOutputStream(strLogname, false);
	            OutputStreamWriter fileStream = new OutputStreamWriter(file);
	            
	            String line;
	            while ((line = bufferedReader.readLine()) != null)
	            {
	                fileStream.write(line);
	                fileStream.append("\r\n");
	            }
	            fileStream.close();
	            file.close();
	            bufferedReader.close();
	    }
	    catch (IOException e)
	    {
	    }
	}
	
	/**
	 * Zips the listed files, skipping missing ones. An entry is named by its last path part, so
	 * "/a/b/log.txt" becomes "log.txt". Two inputs with the same name make ZipOutputStream throw;
	 * the error is only printed and the zip keeps the files added before it.
	 */
	public static void addToZip(String strFilenames[], String zipFile){
	  final int BUFFER = 1024;
	  BufferedInputStream origin = null;
	  ZipOutputStream out = null;
	  try {
	      FileOutputStream dest = new FileOutputStream(zipFile);
	      dest.getChannel().position(0);
	      out = new ZipOutputStream(new BufferedOutputStream(
	              dest));
	      byte data[] = new byte[BUFFER];

	      for (String strFile : strFilenames) {
	          File file = new File(strFile);
	  		if(file.exists()) {
	  			FileInputStream fi = new FileInputStream(strFile);
	  			origin = new BufferedInputStream(fi, BUFFER);
	  			ZipEntry entry = new ZipEntry(strFile.substring(strFile
	  					.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
	              int count;
	  			// Copies the file in 1024-byte chunks; read returns -1 at end of file.
	  			while ((count = origin.read(data, 0, BUFFER)) != -1) {
	  				out.write(data, 0, count);
	              }
	              origin.close();
	              fi.close();
	  		}
	      }
	      out.close();
	  } catch (Exception e) {
		  e.printStackTrace();
	    } finally {
		  try { if (origin != null) origin.close(); if (out != null) out.close(); } catch (IOException e) { e.printStackTrace(); }
	    }
	}
}
