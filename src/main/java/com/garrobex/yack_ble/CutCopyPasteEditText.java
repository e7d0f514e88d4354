/*
 * Wraps an EditText so a listener hears about cut, copy and paste from its context menu. The
 * EditText performs the action first, and only then is the listener told.
 */
package com.garrobex.yack_ble;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that tells a listener when the user cuts, copies or pastes through its context menu.
 */
public class CutCopyPasteEditText extends EditText {

	public interface OnCutCopyPasteListener {
		void onCut();
		void onCopy();
		void onPaste();
	}

	private OnCutCopyPasteListener mOnCutCopyPasteListener;

	public CutCopyPasteEditText(Context context) {
		super(context);
	}

	public CutCopyPasteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CutCopyPasteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnCutCopyPasteListener(OnCutCopyPasteListener listener) {
		mOnCutCopyPasteListener = listener;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// Running super first means the listener sees the text and clipboard after the action.
		// Other menu ids, or a missing listener, leave plain EditText behaviour.
		boolean consumed = super.onTextContextMenuItem(id);
		if (mOnCutCopyPasteListener != null) {
			if (id == android.R.id.cut) mOnCutCopyPasteListener.onCut();
			else if (id == android.R.id.copy) mOnCutCopyPasteListener.onCopy();
			else if (id == android.R.id.paste) mOnCutCopyPasteListener.onPaste();
		}
		// super's result is returned unchanged, so the listener cannot alter whether the item
		// counts as consumed.
		return consumed;
	}
}
