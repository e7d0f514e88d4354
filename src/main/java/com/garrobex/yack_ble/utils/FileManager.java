package com.garrobex.yack_ble.utils;

import android.util.Log;

import com.garrobex.yack_ble.Constants;
import com.garrobex.yack_ble.MainActivity_BLE;
import com.garrobex.yack_ble.network.cih.ISLFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static helpers for files under the app's storage. Methods log through MainActivity_BLE.gLogger,
 * and all but copyDirectoryOrFile expect it to be set.
 */
public class FileManager {

    /**
     * Delete file
     * @param strPath path to file
     */
    public static void DeleteFile(String strPath) {
        File file = new File(strPath);
        MainActivity_BLE.gLogger.putt("Try to delete file: %s\n", strPath);
        if (file.exists()) {
            // passed as separate arguments so that paths with spaces stay one argument
            String[] deleteCmd = {"rm", "-r", strPath};
            Runtime runtime = Runtime.getRuntime();
            try {
                // The rm process is waited for, so the success log comes after it ended. "-r" lets
                // a directory be removed with its contents.
                Process process = runtime.exec(deleteCmd);
                process.waitFor();
                process.destroy();
                MainActivity_BLE.gLogger.putt("File deleted successful: %s\n", strPath);
            } catch (IOException e) {
                MainActivity_BLE.gLogger.putt("Delete file error: %s\n", e.getMessage().toString());
            } catch (InterruptedException e) {
                MainActivity_BLE.gLogger.putt("Delete file error: %s\n", e.toString());
            }
        }
        else {
            MainActivity_BLE.gLogger.putt("File not exists: %s\n", strPath);
        }
    }

    /**
     * Compare file on mobile with file on server
     *
     * @param islfile file on server
     *
     * @return true if the file has to be downloaded (not found, different length,
     *         newer on server or different MD5), false if it is equal
     */
    public static final boolean isFileNew(final ISLFile islfile) {
        File file = new File(Constants.FOLDER_PATH, islfile.getFilename());
        // File.length() returns 0 for a missing file, so the exists() check below is what tells a
        // missing file from an empty one.
        long fileLength = file.length();

        MainActivity_BLE.gLogger.putt("checkFile: %s\n", islfile.getFilename());
        long length = islfile.getFilesize();
        MainActivity_BLE.gLogger.putt("length: %d\n", length);
        int DBFileType = islfile.getChanges();
        MainActivity_BLE.gLogger.putt("DB type: %d\n", DBFileType);
        MainActivity_BLE.gLogger.putt("modification date: %s\n", islfile.getModificationDate());

        // bRes means "local copy matches". The method returns its negation, so true means the file
        // must be downloaded.
        boolean bRes = file.exists() && fileLength == islfile.getFilesize();
        if (!bRes) {
            if (!file.exists()) {
                MainActivity_BLE.gLogger.putt("file not found\n");
                // This changes the caller's ISLFile object, so the caller sees 0 and fetches the
                // full DB.
                islfile.setChanges(0); // the full DB has to be downloaded
                MainActivity_BLE.gLogger.putt("try to download full DB\n");
            } else if (fileLength != islfile.getFilesize()) {
                MainActivity_BLE.gLogger.putt("file length is different\n");
            } else if (islfile.getChanges() == 2) {
                MainActivity_BLE.gLogger.putt("This is new DB on server and need to download it anyway\n");
            }
            MainActivity_BLE.gLogger.putt("length on FS: %d\n", fileLength);
        } else {
            // same length: download anyway if the file on server is newer or the MD5 differs
            Date filemobiledate = new Date(file.lastModified());
            // "kk" is hour 1-24. This format is used only for the log line.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
            MainActivity_BLE.gLogger.putt("file date on mobile: %s\n", sdf.format(filemobiledate));
            String fileMD5 = MD5.calculateMD5(file);
            MainActivity_BLE.gLogger.putt("file MD5 on mobile: %s\n", fileMD5);
            String cihMD5 = islfile.getMD5();
            MainActivity_BLE.gLogger.putt("file MD5 on CIH: %s\n", cihMD5);
            // Timestamp.valueOf needs "yyyy-[m]m-[d]d hh:mm:ss[.f...]" and throws
            // IllegalArgumentException otherwise. getTime() is in milliseconds, like
            // lastModified().
            long javaTS = Timestamp.valueOf(islfile.getModificationDate()).getTime();
            // Case-insensitive, so upper- and lower-case hex digests of the same content compare
            // equal.
            if (javaTS > file.lastModified() || !fileMD5.equalsIgnoreCase(islfile.getMD5())) {
                bRes = false;
                MainActivity_BLE.gLogger.putt("file on ISL is newer, download it anyway\n");
            }
        }
        return !bRes;
    }

    /**
     * @param strFilename  file name with path
     * @return true if file present in FS
     */
    public static boolean isFilePresent(String strFilename) {
        File file = new File(strFilename);
        return file.exists();
    }

    /**
     * Create the folder (with missing parent folders) if it does not exist.
     *
     * @param subDir path of the folder
     */
    public static void createAppFolder(String subDir) {
        File directory = new File(subDir);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Delete all *.sql-journal files from the supplied path.
     *
     * @param FilesDirPath Delete all *.sql-journal files from the supplied path
     */
    public static void deleteOldJournalFiles(String FilesDirPath) {
        File appFilesDir = new File(FilesDirPath);

        class OnlySQLJournalFilter implements FilenameFilter {
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                // Case-insensitive, so "DATA.SQL-JOURNAL" is deleted too.
                if ( name.toLowerCase().endsWith(".sql-journal") ) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }

        OnlySQLJournalFilter ff = new OnlySQLJournalFilter();
        File[] filelist = appFilesDir.listFiles(ff);

        if (filelist != null) { //appFilesDir.listFiles(ff)=null if error occurs
            for (File fileToDelete : filelist) {
                fileToDelete.delete();
            }
        }
    }

    /**
     * Returns a new list with the same order. An empty input gives an empty list.
     */
    private static List<String> removeSQLExtension(final List<String> dbNames) {
        final List<String> listDbs = new ArrayList<>(dbNames.size());
        for (String strValue : dbNames) {
            listDbs.add(new String(strValue));
        }

        final List<String> ret = new ArrayList<>();
        if (listDbs.size() > 0) {
            for (String strValue : listDbs) {
                // replace removes every occurrence, not only a suffix: "a.sql.sql" gives "a" and
                // "my.sqlite" gives "myite".
                String strNewValue = strValue.replace(".sql", "");
                ret.add(strNewValue);
            }
        }

        return ret;
    }

    /**
     * Copy file
     *
     * @param sourceFile      Source file for copy
     * @param destinationFile Destination file
     * @throws IOException if error occurs
     */
    public static void copyFile1(File sourceFile, File destinationFile) throws IOException {
        FileChannel inputc = new FileInputStream(sourceFile).getChannel();
        FileChannel outputc = null;
        try {
            // FileOutputStream truncates an existing destination before the copy.
            outputc = new FileOutputStream(destinationFile).getChannel();
            // A single transfer from position 0 for the source size at the time of the call.
            inputc.transferTo(0, inputc.size(), outputc);
        } finally {
            if (inputc != null) {
                inputc.close();
            }
            if (outputc != null) {
                outputc.close();
            }
        }
    }

    /**
     * Creates missing parent folders, then overwrites destFile with the source's content. A failed
     * copy is logged and thrown on.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies from position 0 for the source size read at this moment.
            Long transSize = destination.transferFrom(source, 0, source.size());
            Log.d("SerialDeviceManager", String.format("Copied f %d bytes:\n%s\n->%s\n", transSize, sourceFile.getAbsolutePath(), destFile.getAbsolutePath()));

        } catch (Exception ex) {
            Log.d("SerialDeviceManager", String.format("copyF1 exception:%s", ex.getMessage()));
            throw ex;
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Recursively copies the structure of the dirs and files from the srcDir to the dstDir.
     * Exceptions are caught and printed inside.
     * if bCopyRoot==false copy dir to the to dstDir without root
     * if bCopyRoot==true copy every dir from the srcDir to dstDir with create full path in dstDir
     *
     * @param srcDir    source dir or file
     * @param dstDir    destination dir
     * @param bCopyRoot whether the source itself is created inside dstDir
     */
    public static void copyDirectoryOrFile(String srcDir, String dstDir, boolean bCopyRoot) {
        // The logger may not be set yet when this runs, so it is used only if present.
        if (MainActivity_BLE.gLogger != null) {
            MainActivity_BLE.gLogger.putt("copyDirectoryOrFile(CopyRoot=%B):\n%s\n->%s\n", bCopyRoot, srcDir, dstDir);
        }
        Log.d(MainActivity_BLE.TAG, String.format("copyDirectoryOrFile(CopyRoot=%B):\n%s\n->%s\n", bCopyRoot, srcDir, dstDir));
        try {
            File src = new File(srcDir);
            File dst = null;
            // Example: src "/a/b", dstDir "/c". With bCopyRoot true the target is "/c/b", with
            // false it is "/c".
            if (bCopyRoot) {
                dst = new File(dstDir, src.getName());
            } else {
                dst = new File(dstDir);
            }

            if (src.isDirectory()) {
                // list() returns null for an unreadable folder. The NullPointerException is then
                // caught below.
                String files[] = src.list();
                int filesLength = files.length;
                for (int i = 0; i < filesLength; i++) {
                    String src1 = (new File(src, files[i]).getPath());
                    String dst1 = dst.getPath();
                    // Children always keep their own name under dst. Empty folders are never
                    // created, since only copyFile makes folders.
                    copyDirectoryOrFile(src1, dst1, true);
                }
            } else {
                copyFile(src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
