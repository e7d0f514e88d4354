/*
 * Shows the action settings from the preference_action XML and keeps each item's summary showing
 * its current value. onCreate fills the summaries once. While the fragment is resumed, a
 * shared-preferences listener refreshes the matching summary after every change. The listener is
 * registered in onResume and removed in onPause, so changes made while paused only show after the
 * next onCreate. The command suffix is stored as a code and shown as text from the type_suffix
 * array, and turning on reconnect shows an explanatory alert.
 */
package com.garrobex.yack_ble.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.yack_ble.R;

public class ActionPreferenceFragment  extends PreferenceFragment 
implements  SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Preference objects looked up once in onCreate and read again by onSharedPreferenceChanged,
     * so they must be assigned before the listener is registered in onResume.
     */
    ListPreference LPcommand_suffix;
    EditTextPreference ETmax_block_ble;
    EditTextPreference ETinter_character_delay;
    CheckBoxPreference PrefAutoreconnect_ble;
    EditTextPreference ETdelay_write_data;
    EditTextPreference Eencrypt_key_value;
    EditTextPreference Esession_key_password_value;
    
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_action);
        LPcommand_suffix	= (ListPreference)    findPreference("command_suffix");
        // Stored codes "1" to "5" map to type_suffix entries 0 to 4, so "3" shows st[2]; any other
        // stored value is shown unchanged as the summary.
        String s = LPcommand_suffix.getValue().toString();
        Resources res = getResources();
        String [] st = res.getStringArray(R.array.type_suffix);
        if (s.equals("1")) s = st[0];
        else if (s.equals("2")) s = st[1];
        else if (s.equals("3")) s = st[2];
        else if (s.equals("4")) s = st[3];
        else if (s.equals("5")) s = st[4];
        LPcommand_suffix.setSummary(s);

        // Each text preference shows its raw stored text as the summary.
        ETmax_block_ble		=(EditTextPreference)findPreference("max_block_ble");
        ETmax_block_ble.setSummary(ETmax_block_ble.getText().toString());

		ETinter_character_delay =(EditTextPreference )findPreference("inter_character_delay");
        ETinter_character_delay.setSummary(ETinter_character_delay.getText().toString());

        Esession_key_password_value =(EditTextPreference )findPreference("session_key_password_value");
        Esession_key_password_value.setSummary(Esession_key_password_value.getText().toString());


		ETdelay_write_data =(EditTextPreference )findPreference("delay_write_data");
		ETdelay_write_data.setSummary(ETdelay_write_data.getText().toString());

		Eencrypt_key_value =(EditTextPreference )findPreference("encrypt_key_value");
		Eencrypt_key_value.setSummary(Eencrypt_key_value.getText().toString());
 		
		
		PrefAutoreconnect_ble=(CheckBoxPreference)findPreference("reconnect_ble");
		// Runs before the new checkbox value is saved; returning true always lets the change
		// through, and the alert only appears when reconnect is being turned on.
		PrefAutoreconnect_ble.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()	{
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A CheckBoxPreference passes a Boolean, so its string form is "true" or "false".
				boolean bReconnect_ble = Boolean.valueOf(newValue.toString());
				if (bReconnect_ble)
				{
					String title="Autoreconnect wireless devices";
					String message="With reconnect enabled, manual disconnect on some Android devices may not remove the device from BLE cache.\n"
							+"As a result, reconnect will occur to last device even when another device is selected after the manual disconnect.\n"
							+"BLE cache is cleared with disable/enable of Android BT, or quit/launch of yACK FAST app";
					showAlert(title, message);
				}
				return true;
			}
		});

	}

	/**
	 * Shows a cancelable alert with the given title and text; the OK button only dismisses it.
	 */
	private void showAlert(String strTitle,String strContent) { 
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
     * Shows an alert titled with the app name and a Done button that only dismisses it.
     */
    private void showAlert(String strMessage) { 
		AlertDialog.Builder alertDialog  = new AlertDialog.Builder(getActivity()); 
		alertDialog.setTitle(getString(R.string.app_name));
		alertDialog.setMessage(strMessage );
		alertDialog.setPositiveButton("Done", new DialogInterface.OnClickListener() { 
		    public void onClick(DialogInterface dialog,int which) { 
		    } 
		}); 
		alertDialog.show(); 
    } 


	 @Override
     public void onResume() { 
            super.onResume();
             getPreferenceScreen().getSharedPreferences()
                     .registerOnSharedPreferenceChangeListener(this); 
      } 
      @Override 
      public void onPause() { 
            super.onPause(); 
             getPreferenceScreen().getSharedPreferences()
                     .unregisterOnSharedPreferenceChangeListener(this); 
        } 
   
     /**
      * Refreshes just the summary for the changed key by reading the value back from the cached
      * preference object; keys not listed here, such as reconnect_ble, are ignored.
      */
     public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) { 
            if(key.equals("command_suffix")) { 
                // Same code-to-text mapping as in onCreate, so both places must change together if
                // type_suffix gains entries.
                String s = LPcommand_suffix.getValue().toString();
                Resources res = getResources();
                String [] st = res.getStringArray(R.array.type_suffix);
                if (s.equals("1")) s = st[0];
                else if (s.equals("2")) s = st[1];
                else if (s.equals("3")) s = st[2];
                else if (s.equals("4")) s = st[3];
                else if (s.equals("5")) s = st[4];
                LPcommand_suffix.setSummary(s);
            } 
            else if(key.equals("max_block_ble")) { 
                ETmax_block_ble.setSummary(ETmax_block_ble.getText().toString());
            } 
            else if(key.equals("inter_character_delay")) { 
                ETinter_character_delay.setSummary(ETinter_character_delay.getText().toString());
            } 
            else if(key.equals("delay_write_data")) { 
                  ETdelay_write_data.setSummary(ETdelay_write_data.getText().toString());
            } 
            else if(key.equals("session_key_password_value")) {
                Esession_key_password_value.setSummary(Esession_key_password_value.getText().toString());
            }
            else if(key.equals("encrypt_key_value")) { 
                Eencrypt_key_value.setSummary(Eencrypt_key_value.getText().toString());
            } 
      }
}
