/*
 * Shows the logging settings and runs the send-log flow when the send_log item is clicked. A click
 * reloads the stored name and password and asks for a log password, with options for logcat, chat
 * and a note. If no name is stored, it asks for one before sending. doSendLog gathers the log,
 * history database, exported preferences and optional files into one zip, then starts
 * ForceCloseActivity with the zip path and credentials.
 */
package com.garrobex.yack_ble.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.yack_ble.ApplicationYACK;
import com.garrobex.yack_ble.Constants;
import com.garrobex.yack_ble.ForceCloseActivity;
import com.garrobex.yack_ble.MainActivity_BLE;
import com.garrobex.yack_ble.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class LoggingPreferenceFragment  extends PreferenceFragment {
	protected final static int REQUEST_SEND_LOG = 0;

	Preference Pref_seng_log;
	EditTextPreference ETlogging_size;

	/**
	 * Name and log password held between the dialogs and passed to ForceCloseActivity; loaded from
	 * the username and password keys of the default shared preferences.
	 */
	String 	isl_user 			="";
	String 		isl_logpassword		="";
	/**
	 * One builder reused for both prompts; each call to show builds a dialog from whatever view,
	 * message and buttons were set last.
	 */
	AlertDialog.Builder dlgAskLogPassword = null;

	/**
	 * Description typed in the password dialog; a non-empty value is written to a notes file and
	 * added to the zip.
	 */
	String noteStr ="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		addPreferencesFromResource(R.xml.preference_logging);

		loadPreferences();
		
		dlgAskLogPassword 	= new AlertDialog.Builder(getActivity());

		Pref_seng_log =	findPreference("send_log");
		Pref_seng_log .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Reloading here picks up any name or password changed since onCreate.
				MainActivity_BLE.gLogger.putt("LoggingPreferenceFragment.onPreferenceClick\n");
				loadPreferences();
				askForLogPassword();
				return true;
			}
		});
		ETlogging_size	=(EditTextPreference) findPreference("logging_size");
		ETlogging_size.setSummary(ETlogging_size.getText().toString());
	}
	public void loadPreferences()	{
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity()); 	
		isl_user		= mySharedPrefs.getString("username"				,"");
		isl_logpassword= mySharedPrefs.getString("password","");
	}
	public void savePreferences()	{
		MainActivity_BLE.gLogger.putt("LoggingPreferenceFragment.savePreferences\n");
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		SharedPreferences.Editor editor = mySharedPrefs.edit();

		editor.putString("username"				,isl_user);
		editor.putString("password"			,isl_logpassword);
		editor.commit();
	}


	private void askForLogPassword()	{
		MainActivity_BLE.gLogger.putt("LoggingPreferenceFragment.askForLogPassword\n");

		LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.log_password,
				(ViewGroup)getActivity().findViewById(R.id.llLogPassword));


		EditText editPassword = (EditText) layout.findViewById(R.id.editLogPassword);
		CheckBox checkSendLogcat = (CheckBox)layout.findViewById(R.id.checkSendLogcat);
		CheckBox checkSendChat = (CheckBox)layout.findViewById(R.id.checkSendChat);
		EditText editTextDescription = (EditText)layout.findViewById(R.id.editTextDescription);
		checkSendLogcat.setChecked(true);
		checkSendChat.setChecked(true);
	 	dlgAskLogPassword.setCancelable(true);
		dlgAskLogPassword.setOnCancelListener(new DialogInterface.OnCancelListener()	{
			@Override
			public void onCancel(DialogInterface dialog)	{
			}
		});

		dlgAskLogPassword.setView(layout);
		dlgAskLogPassword.setMessage("Please enter password for Log");
		dlgAskLogPassword.setPositiveButton("OK", new DialogInterface.OnClickListener()	{
			@Override
			public void onClick(DialogInterface arg0, int arg1)	{
				// Reads every field when OK is pressed; the typed password overwrites
				// isl_logpassword in memory but is only saved if the name prompt follows.
				boolean bSendLogcat	=	checkSendLogcat.isChecked();
				boolean bSendChat	=	checkSendChat.isChecked();
				noteStr	=	editTextDescription.getText().toString();
				isl_logpassword = editPassword.getText().toString();
 
				// With no stored name the name prompt runs first and sends the log itself;
				// otherwise the log is sent straight away.
				if(isl_user.length() == 0)
				{
					askForIslLogin(bSendLogcat,bSendChat);
				}
				else
				{
					doSendLog(MainActivity_BLE.gLogger.getFilename(), bSendLogcat,bSendChat);
				}
			}
		});
		dlgAskLogPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1)	{
			}
		});
		dlgAskLogPassword.show();
	}

	/**
	 * Copies the flags into final locals for the click listener, then replaces the shared
	 * builder's view, message and buttons with a plain text field.
	 */
	private void askForIslLogin(boolean bSendLogcat,boolean bSendChat)	{
		final boolean bSendLog = bSendLogcat;
		final boolean bSendCh = bSendChat;
		EditText editPassword  = new EditText(getActivity());
		editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		dlgAskLogPassword.setOnCancelListener(new DialogInterface.OnCancelListener()	{
			@Override
			public void onCancel(DialogInterface dialog)	{
			}
		});
		dlgAskLogPassword.setCancelable(true);
		dlgAskLogPassword.setView(editPassword);
		dlgAskLogPassword.setMessage("Please enter a name to associate with log files");
		dlgAskLogPassword.setPositiveButton("OK", new DialogInterface.OnClickListener()	{
			@Override
			public void onClick(DialogInterface arg0, int arg1)	{
				isl_user = editPassword.getText().toString();
				// An empty name shows a toast and sends nothing; a non-empty one is saved together
				// with the current password before sending.
				if(isl_user.length() > 0)
				{
					savePreferences();
					doSendLog(MainActivity_BLE.gLogger.getFilename(),bSendLog, bSendCh);
				}
				else
					Toast.makeText(getActivity().getApplicationContext(), "Name is required to send log.", Toast.LENGTH_LONG).show();
			}
		});
		dlgAskLogPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener()	{
			@Override
			public void onClick(DialogInterface arg0, int arg1)	{
 			}
		});
		dlgAskLogPassword.show();
	}

	
	/**
	 * Returns false without zipping when the log name is empty or ends in '/'; otherwise always
	 * returns true.
	 */
	private boolean doSendLog(String strLogname, boolean bSendLogcat,boolean bSendChat){
  		String strTime=null;
  		Calendar Cal = Calendar.getInstance();
	    // Builds a stamp of year, month, day, underscore, hour, minute and second, each field
	    // zero-padded, in the form YYYYMMDD_HHMMSS.
	    strTime = String.format("%tY%tm%td_%tH%tM%tS",Cal, Cal, Cal,Cal,Cal,Cal);
		// Keeps the part after the last '/', or the whole name if there is none; "/logs/run.txt"
		// gives "run.txt".
		String strShortLogname = strLogname.substring(strLogname.lastIndexOf("/")+1);
 		String m_strZipFile;
  		if(strShortLogname.length()==0)
  		{
 			MainActivity_BLE.gLogger.putt("Log file not found or it is empty\n");
    		showAlert("yACK_BLE","Log file not found or it is empty");
    		return false;
  		}
		// Names the zip INTERNAL_FILES_PATH/<device id>_<stamp>_<short name>, then replaces every
		// ".txt" in the whole path with ".zip", so run.txt yields a name ending in _run.zip.
		m_strZipFile = String.format("%s/%s_%s_%s",Constants.INTERNAL_FILES_PATH, MainActivity_BLE.getDeviceID(),strTime,strShortLogname).replace(".txt", ".zip");
 		MainActivity_BLE.gLogger.putt(MainActivity_BLE.sAppInfo);
		MainActivity_BLE.gLogger.putt("Try add to zip log file:\n%s\n",m_strZipFile);
  		// The logger is closed before its file is zipped and reopened with the same filename only
  		// after the zip is built.
  		MainActivity_BLE.gLogger.close();
		// Shared preferences are exported to SHARED_PREF_FILE first because that path is in the
		// zip list.
		File SharedPrefFile = new File(Constants.SHARED_PREF_FILE);
		((ApplicationYACK)this.getActivity().getApplication()).saveSharedPreferencesToFile(SharedPrefFile);

		String strLogcatFile = Constants.FOLDER_PATH+"/Logcat.txt";
		ArrayList<String> 	strFiles = new ArrayList<String>();
		strFiles.add(strLogname);
		strFiles.add(Constants.HISTORY_DB);
		strFiles.add(Constants.SHARED_PREF_FILE);
		if(bSendChat)	{
			strFiles.add(Constants.CHAT_TXT);
		}
		if(bSendLogcat)	{
			strFiles.add(strLogcatFile);
			// Logcat is written after its path is listed but before addToZip, and the temporary
			// file is deleted after addToZip returns.
			ApplicationYACK.doWriteLogcat(strLogcatFile);
		}
		if(noteStr!=null && noteStr.length()>0)	{
			// The note goes to FOLDER_PATH/Notes/description.txt, the same path added to the list
			// next.
			generateNoteOnSD(this.getActivity(), "description.txt", noteStr);
			strFiles.add(Constants.FOLDER_PATH+"/Notes/description.txt");
		}

		ApplicationYACK.addToZip(strFiles.toArray(new String[strFiles.size()]), m_strZipFile);	// zip to m_strZipFile    
		if(bSendLogcat)	{
			File logcat = new File(strLogcatFile);
			if(logcat.exists())
				logcat.delete();
		}
		MainActivity_BLE.gLogger.open(MainActivity_BLE.gLogger.getFilename(), true);
        openForceClose(m_strZipFile);
        return true;
	}


	/**
	 * Passes the zip path, log name, app title, stored name and password and a prompt message to
	 * ForceCloseActivity as intent extras, with exception set to 0.
	 */
	private void openForceClose(String logFile){
		Intent intent = new Intent(this.getActivity(), ForceCloseActivity.class);
		intent.putExtra("exception", 0);
		intent.putExtra("logname", MainActivity_BLE.gLogger.getFilename());
		intent.putExtra("title", this.getString(R.string.app_name));
		intent.putExtra("logFile", logFile);
		intent.putExtra("isl_user", isl_user);
		intent.putExtra("isl_logpassword", isl_logpassword);
		intent.putExtra("message",this.getString(R.string.do_yo_want_send_log_to_cih));	
		startActivity(intent);
    }
	private void showAlert(String strTitle, String strContent){
		// Create Alert using Builder
		AlertDialog.Builder alertDialog  = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(strTitle);
		alertDialog.setMessage(strContent);
		alertDialog.setCancelable(true);

		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{

			}
		});


		alertDialog.show();
	}
	/**
	 * Creates the Notes folder if needed and overwrites the file with sBody; an IOException is
	 * only printed, and doSendLog still lists the file.
	 */
	public void generateNoteOnSD(Context context, String sFileName, String sBody) {
		try {
			File root = new File(Constants.FOLDER_PATH, "Notes");
			if (!root.exists()) {
				root.mkdirs();
			}
			File gpxfile = new File(root, sFileName);
			FileWriter writer = new FileWriter(gpxfile);
			writer.append(sBody);
			writer.flush();
			writer.close();
 		} catch(IOException e) {
			e.printStackTrace();
 		}
	}

}
