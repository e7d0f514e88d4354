/*
 * Copies the old yACK_files folder from the SD card into the app's external files dir, once per
 * install, on a background thread, then calls endMoveFiles back. preSetup is the entry point: it
 * runs the task only while the shared-preferences flag bReadSettingsFromSDcard is false, and
 * otherwise calls endMoveFiles at once. After the copy the flag is saved as true, so later calls
 * skip the copy.
 */
package com.garrobex.yack_ble.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

public class MoveFiles extends AsyncTask<Void, Void, Void> {

    ProgressDialog progressDialog;
    Context context;
    iMoveFiles pMoveFiles;
    /**
     * onPostExecute dismisses progressDialog under this same flag, so the dialog is never touched
     * when it was not created.
     */
    boolean showProgress = false;

//    constructor of AsyncTask MoveFiles
    public MoveFiles(Context ctx, iMoveFiles pInterface, boolean bProgress) {
        context = ctx;
        pMoveFiles = pInterface;
        showProgress = bProgress;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            progressDialog = ProgressDialog.show(context, "Restoring data...", "Please wait");
            progressDialog.setCanceledOnTouchOutside(true);
        }
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
    }

    @Override
    protected Void doInBackground(Void... parameter) {
        restoreSettingsFromSDcard();
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (showProgress) {
            progressDialog.dismiss();
        }
        // This is the same callback preSetup calls when no copy is needed, so the caller continues
        // the same way in both cases.
        pMoveFiles.endMoveFiles();
    }

    void restoreSettingsFromSDcard() {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bReadSettingsFromSDcard = mySharedPrefs.getBoolean("bReadSettingsFromSDcard", false);

        // copyDirectoryOrFile catches its own exceptions, so the flag becomes true even if the
        // copy failed.
        if (!bReadSettingsFromSDcard) {
            // one-time copy of the old files into the app's external files dir
            String externalOldFilePath = "/sdcard/yACK_files";
            // bCopyRoot false puts the contents of yACK_files straight into the target dir, not
            // into a yACK_files subfolder.
            FileManager.copyDirectoryOrFile(externalOldFilePath, context.getExternalFilesDir(null).getAbsolutePath(), false);
            bReadSettingsFromSDcard = true;
        }
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putBoolean("bReadSettingsFromSDcard", bReadSettingsFromSDcard);
        editor.apply();
    }

    public void preSetup() {
        boolean bReadSettingsFromSDcard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bReadSettingsFromSDcard", false);
        if (!bReadSettingsFromSDcard) {
            // An AsyncTask can be executed only once, so each MoveFiles instance can start the
            // copy from one preSetup call.
            this.execute();
        } else {
            pMoveFiles.endMoveFiles();
        }
    }

    public interface iMoveFiles {
        void endMoveFiles();
    }
}
