/*
 * Holds the metadata for one file listed by the server; the request templates send its filename
 * and change count.
 */
package com.garrobex.yack_ble.network.cih;

public class ISLFile {
	
	private String  filename;
	private String  MD5;
	private String  modificationDate;
	private long    filesize;
	private int     changes;
	private int     active;
	
	public void setFilename(String strFilename) { 
		// Copies the string; a null argument throws NullPointerException.
		filename = new String(strFilename);
	}
	public String getFilename () { return filename; }
	
	public void setMD5 (String strMD5) { MD5 = strMD5; }
	public String getMD5 () { return MD5; }
	
	public void setModificationDate (String strModificationDate) { 
		modificationDate = strModificationDate; 
	}
	public String getModificationDate() { return modificationDate; }
	
	public void setFilesize(long ulFilesize) { 
		filesize = ulFilesize;
	}
	public long getFilesize() { 
		return filesize; 
	}
	
	public void setChanges(int iChanges) { changes = iChanges; }
	public int getChanges() { return changes; }
	
	public int getActive() { return active; }
	public void setActive(int iActive) { active = iActive; }
}
