/*
 * Parses an XML-RPC file-list reply into ISLFile objects by extracting one file's fields at a time
 * and deleting the consumed text from the front of the caller's StringBuffer, which is therefore
 * changed by parse. After each getValueObject lookup, getNextFileInfo reads the inherited iNextPos
 * and treats -1 as no match; a match is followed by deleting up to iNextPos + 10 characters, so
 * the fields are consumed in the order they are looked up. An error reply or a "No files." reply
 * ends the loop and stores its text in m_strISLCodeString for getLastCodeString.
 */
package com.garrobex.yack_ble.utils;

import com.garrobex.yack_ble.MainActivity_BLE;
import com.garrobex.yack_ble.network.cih.ISLFile;

import java.util.ArrayList;
import java.util.List;

public class XMLFileListParser extends XMLParser {

    @Override
    public <T> List<T> parse(StringBuffer xmlrpc)
    {
        // Stays empty when the first lookup already returns null, for example on an error or
        // no-files reply.
        List<T> files = new ArrayList<>();
        ISLFile islfile;

        while ((islfile = getNextFileInfo(xmlrpc)) != null) {
            // The cast is unchecked, so T must be ISLFile or a supertype; otherwise the caller
            // gets a ClassCastException when it reads an element.
            files.add((T)islfile);
        }

        return files;
    }

    /**
     * Holds the last error or no-files text set by getNextFileInfo. A normal end, when no filename
     * is left, does not change it.
     */
    @Override
    public String getLastCodeString() {
        return m_strISLCodeString;
    }

    protected ISLFile getNextFileInfo(StringBuffer xmlrpc)
    {

        String geStrTagError = new String("<value><string>Error: ");
        String geStrTagNoFiles = new String("No files.");
        String strTagName = new String("fileName");
        String strTagSize = new String("fileSize");
        String strTagMD5 = new String("md5");
        String strTagModificationDate = new String("modificationDate");
        String strTagChanges = new String("changes");
        String strTagActive = new String("active");
        final String strTypeString = new String("string");
        final String strTypeInt = new String("int");

        // The error marker is searched in all the remaining text before every entry, so an error
        // later in the reply ends the loop even after some files were already added.
        String strError = (String)getValueObject(xmlrpc.toString(), geStrTagError, strTypeString);
        if (iNextPos != -1 && strError != null)
        {
            // error message detected.
            MainActivity_BLE.gLogger.putt("Error detected: %s\n", strError);
            m_strISLCodeString = strError;
            return null;
        }

        // Checked on every call, so once "No files." appears in the remaining text past its first
        // character, no further entries are read.
        if (xmlrpc.toString().indexOf(geStrTagNoFiles) > 0)
        {
            // no files message detected.
            MainActivity_BLE.gLogger.putt("No files detected\n");
            m_strISLCodeString = geStrTagNoFiles;
            return null;
        }

        // filename
        String strFileName = (String)getValueObject(xmlrpc.toString(), strTagName, strTypeString);
        // A missing filename is the normal end of the list once all entries are consumed, and it
        // leaves m_strISLCodeString unchanged.
        if (iNextPos == -1 || strFileName == null)
            return null;
        else
            xmlrpc.delete(0, iNextPos + 10);

        // filesize
        Integer dwFileSize = (Integer)getValueObject(xmlrpc.toString(), strTagSize, strTypeInt);
        if (iNextPos == -1 || strFileName == null)
            return null;
        else
            xmlrpc.delete(0, iNextPos + 10);

        // MD5
        String strMD5 = (String)getValueObject(xmlrpc.toString(), strTagMD5, strTypeString);
        // MD5, modification date and active are optional: when one is absent, the buffer is not
        // advanced and the value stays null, so the next lookup starts from the same text.
        if (iNextPos != -1 && strMD5 != null)
        {
            xmlrpc.delete(0, iNextPos + 10);
        }

        // Changes
        Integer dwChanges = (Integer)getValueObject(xmlrpc.toString(), strTagChanges, strTypeInt);
        if (iNextPos != -1 && strFileName != null)
        {
            xmlrpc.delete(0, iNextPos + 10);
        }

        // Modification Date
        String strModificationDate = (String)getValueObject(xmlrpc.toString(), strTagModificationDate, strTypeString);
        if (iNextPos != -1 && strModificationDate != null)
        {
            xmlrpc.delete(0, iNextPos + 10);
        }

        // File active
        Integer dwActive = (Integer)getValueObject(xmlrpc.toString(), strTagActive, strTypeInt);
        if (iNextPos != -1 && dwActive != null)
        {
            xmlrpc.delete(0, iNextPos + 10);
        }

        ISLFile islfile = new ISLFile();
        islfile.setFilename(strFileName);
        // The Integer size is widened to long for the setter.
        islfile.setFilesize(dwFileSize.longValue());
        islfile.setModificationDate(strModificationDate);
        islfile.setMD5(strMD5);
        islfile.setChanges(dwChanges);

        MainActivity_BLE.gLogger.putt("filename: %s\n", strFileName);
        MainActivity_BLE.gLogger.putt("filesize: %d\n", dwFileSize.longValue());
        MainActivity_BLE.gLogger.putt("MD5: %s\n", strMD5);
        MainActivity_BLE.gLogger.putt("modificationDate: %s\n", strModificationDate);
        MainActivity_BLE.gLogger.putt("Changes: %d\n", dwChanges.intValue());




        // setActive is called only when the active field was found.
        if (dwActive != null)
        {
            islfile.setActive(dwActive);
            MainActivity_BLE.gLogger.putt("Active: %d\n", dwActive.intValue());
        }

        return islfile;
    }
}
