/*
 * Hosts the main settings fragment and lets an optional OnBackPressedListener take over both
 * toolbar home and the system back button. With no listener set, home finishes the activity and
 * back uses the default behavior.
 */
package com.garrobex.yack_ble.settings;

import android.preference.PreferenceFragment;

public class MainPreferenceActivity extends BasePreferenceActivity {
    protected OnBackPressedListener onBackPressedListener;
    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }
    public interface OnBackPressedListener {
        void doBack();
    }
    @Override
    public PreferenceFragment getPreferenceFragment() {  
        return new MainPreferenceFragment();
    }

 
 	@Override 
	public void onToolbarHomePressed() {
	   if (onBackPressedListener != null)
			onBackPressedListener.doBack();
	  else 
		finish(); 
	}
	@Override
	public void onBackPressed() { 
	  if (onBackPressedListener != null) 
		onBackPressedListener.doBack();
	   else
	     super.onBackPressed();
    }
    @Override
    public void onDestroy(){
    	// Clearing the listener keeps the destroyed activity from holding on to the object that
    	// registered it.
    	onBackPressedListener=null;
 
    	super.onDestroy();
    }

}
