/*
 * Shows a crash prompt that offers to upload the app log, or uploads a given log file straight
 * away when the launching intent carries no exception flag. On the crash path, Yes asks for a
 * password, zips the log named in the intent into the internal files path and hands the zip to
 * CihEngine for upload, while No just finishes. The upload reports back through onResponse or
 * onErrorResponse, which close the progress dialog, show the outcome, offer to clear the shared
 * logger and delete the file held in strZipname. The shared logger in MainActivity_BLE is opened
 * here only if it has not been set yet.
 */
package com.garrobex.yack_ble;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.yack_ble.network.cih.CihEngine;
import com.garrobex.yack_ble.network.cih.CihResponseListener;
import com.garrobex.yack_ble.utils.FileManager;

import java.util.Calendar;

public class ForceCloseActivity extends AppCompatActivity implements CihResponseListener {
    private static final String TAG = "yACK_BLE";

    /**
     * Full path of the crashed log from the intent; only its last path segment goes into the zip
     * name.
     */
    private String m_strLogname;
    private String m_strDeviceId;
    /**
     * File that the result handlers delete: the zip built in the password dialog, or on the direct
     * path the file the intent passed in.
     */
    private String strZipname;
    /**
     * Password typed in the prompt; it goes to the upload together with the zip.
     */
    private String m_strLogPassword;

    /**
     * Progress dialog shown by showProgress(true) and dismissed by showProgress(false).
     */
    Dialog progressDialog;

    private AlertDialog.Builder dlgAskLogPassword = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // A missing extra reads as 0, which selects the direct upload path below.
        int iException = intent.getIntExtra("exception",0);

        m_strDeviceId = intent.getStringExtra("deviceid");
        m_strLogname = intent.getStringExtra("logname");
        String logFile = intent.getStringExtra("logFile");
        String isl_user = intent.getStringExtra("isl_user");
        String isl_logpassword = intent.getStringExtra("isl_logpassword");

        // Opened in append mode before either path, because the upload methods write to this
        // logger.
        if (MainActivity_BLE.gLogger == null) {
            MainActivity_BLE.gLogger = LoggerSinglton.getInstance();
            if (MainActivity_BLE.gLogger != null) {
                MainActivity_BLE.gLogger.open(Constants.LOG_FILE, true);
            }
        }

        // This path sets no layout, so the activity only shows the progress dialog and the result
        // dialogs.
        if(iException ==0){
            // no exception: upload the given log file right away
            setTheme(R.style.MyDialogWithoutTitle);
            strZipname = logFile;
            doSendLog(isl_user,isl_logpassword,logFile);
            return;
        }


        // The theme has to be set before setContentView so the layout is inflated with it.
        setTheme(R.style.MyDialogTheme);
        setContentView(R.layout.forcecloseactivity);

        if (MainActivity_BLE.gLogger != null)
            MainActivity_BLE.gLogger.putt("RegisterActivity.onCreate\n");
        Log.i(TAG, "ForceClose.onCreate");

        Button btnYes = (Button) findViewById(R.id.buttonYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Yes");
                // Opens the password prompt; the upload itself starts only from that prompt's OK
                // button.
                doSendLog();
            }
        });

        Button btnNo = (Button) findViewById(R.id.buttonNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "No");
                // Declining closes the activity without uploading or deleting anything.
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the password prompt. On OK it names the zip from the internal files path, device id,
     * current time and log name, zips that one log into it, reopens the logger and uploads with
     * the user name yACK. Cancel only closes the prompt and leaves the activity open.
     */
    private void doSendLog() {
        if (MainActivity_BLE.gLogger != null) {
            MainActivity_BLE.gLogger.putt("OptionsActiviry.doSendLog\n");
        }
        final EditText editPassword = new EditText(this);
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        dlgAskLogPassword = new AlertDialog.Builder(this);
        dlgAskLogPassword.setCancelable(true);
        dlgAskLogPassword.setView(editPassword);
        dlgAskLogPassword.setMessage("Please enter password for Log");
        dlgAskLogPassword.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        Calendar Cal = Calendar.getInstance();
                        // Yields yyyyMMdd_HHmmss with zero padding; each %t conversion consumes
                        // its own argument, so Cal is passed six times.
                        String strTime = String.format("%tY%tm%td_%tH%tM%tS", Cal, Cal, Cal, Cal, Cal, Cal);

                        String strLogname = m_strLogname;
                        // Keeps the text after the last slash, so /data/logs/app.txt gives
                        // app.txt; with no slash, lastIndexOf returns -1 and the whole name is
                        // kept.
                        strLogname = strLogname.substring(strLogname.lastIndexOf("/")+1);
                        Log.i(TAG,"log name: " + strLogname);

                        // With device id ABC and log app.txt this gives
                        // INTERNAL_FILES_PATH/Crash_ABC_<time>_app.txt. The next line then turns
                        // every .txt in the path into .zip, not only the extension.
                        strZipname = String.format("%s/Crash_%s_%s_%s", Constants.INTERNAL_FILES_PATH, m_strDeviceId, strTime,strLogname);
                        strZipname = strZipname.replace(".txt", ".zip");
                        Log.i(TAG,"zip name: " + strZipname);

                        m_strLogPassword = editPassword.getText().toString();

                        //Add Log file to zip
                        String[] strFiles = new String[1];
                        strFiles[0] = m_strLogname;
                        ApplicationYACK.addToZip(strFiles, strZipname);

                        // Reopens the logger on its own file in append mode, so later entries
                        // continue in the same file.
                        if (MainActivity_BLE.gLogger != null)
                            MainActivity_BLE.gLogger.open(MainActivity_BLE.gLogger.getFilename(), true);

                        // The zip, not the raw log, is uploaded; strZipname keeps its path so the
                        // response handlers can delete it.
                        doSendLog("yACK", m_strLogPassword, strZipname);

                    }
                });
        dlgAskLogPassword.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        dlgAskLogPassword.show();
    }

    /**
     * Shared upload step for both paths. It shows a progress dialog and passes this activity as
     * the listener, so the outcome arrives in onResponse or onErrorResponse.
     */
    void doSendLog(String nameForLoag, String logPw, String strFileForUpload){

        MainActivity_BLE.gLogger.putt("doSendLog: %s\n", strFileForUpload);
        showProgress(true,"Sending log to\nlogserver.example");
        CihEngine.getInstance().doCihUploadLog(this,this, nameForLoag, logPw, strFileForUpload);

    }

    /**
     * Each show inflates a new dialog and overwrites progressDialog. A hide dismisses only the
     * dialog stored last, and does nothing if none exists or it is already hidden. A null message
     * keeps the layout's own text.
     */
    private void showProgress(boolean bShow, String strMessage) {

        if (bShow) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.progress_dialog_with_text,null);

            if (strMessage != null) {
                TextView textProcess = (TextView) layout.findViewById(R.id.textProgressProcess);
                textProcess.setText(strMessage);
                textProcess.setTextColor(Color.GREEN);
            }

            progressDialog = new Dialog(this);
            // Back and outside taps cannot close it; only showProgress(false) does.
            progressDialog.setCancelable(false);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(layout);
            progressDialog.show();
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case MainActivity_BLE.REQUEST_ISL_UPLOAD_FILE:
                if (data != null){
                    String msg = data.getStringExtra("msg");
                    boolean bupload_ok = data.getBooleanExtra("upload_ok", false);
                    if (!bupload_ok) {
                        showAlert("yACK_BLE", msg);
                    } else {
                        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
                        askClearLog();
                    }
                }else{
                    finish();
                }
                break;
        }
    }

    /**
     * Pressing OK ends the activity, so this alert is the last screen of a failed flow.
     */
    private void showAlert(String strTitle, String strContent) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(strTitle);
        alertDialog.setMessage(strContent);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * The later setCancelable(false) overrides the earlier call, so the prompt closes only through
     * Yes or No. Both buttons finish the activity, and Yes first clears the shared logger.
     */
    private void askClearLog() {
        AlertDialog.Builder dlgAskLogClear = new AlertDialog.Builder(this);
        dlgAskLogClear.setCancelable(true);
        dlgAskLogClear.setCancelable(false);

        dlgAskLogClear.setMessage("Do you want to clear Log file?");
        dlgAskLogClear.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (MainActivity_BLE.gLogger != null) {
                            MainActivity_BLE.gLogger.clear();
                        }
                        finish();
                    }
                });
        dlgAskLogClear.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        dlgAskLogClear.show();
    }

    @Override
    public void onResponse(int iCmd, boolean bResult, String strCihMessage) {

        MainActivity_BLE.gLogger.putt("CIH response for command %d: %s, %s\n", iCmd, bResult ? "true" : "false", strCihMessage);

        switch (iCmd) {
            case Constants.CIH_CMD_UPLOAD_LOG: // log upload
                showProgress(false, null);
                if (bResult) {
                    Toast.makeText(getApplicationContext(), "CIH response: " + strCihMessage, Toast.LENGTH_LONG).show();
                    askClearLog();
                } else {
                    showAlert(getString(R.string.app_name), strCihMessage);
                }
                FileManager.DeleteFile(strZipname);
                break;
            default:
                break;
        }
    }
    @Override
    public void onErrorResponse(int iCmd, String strErrorMessage) {
        String s = strErrorMessage;
        if (s == null)
            s = "CIH response error.";
        showProgress(false, null);
        showAlert(getString(R.string.app_name), s);
        FileManager.DeleteFile(strZipname);

    }

}
