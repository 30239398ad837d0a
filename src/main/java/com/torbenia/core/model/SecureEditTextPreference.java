/*
 * Text preference whose setText stores the value run through one class-wide DesEncrypter when the
 * dialog's edit box is non-empty, and unchanged otherwise; the static decrypt reverses the
 * encrypted form.
 */
package com.torbenia.core.model;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.torbenia.core.util.DesEncrypter;

public class SecureEditTextPreference extends EditTextPreference  {


	static final DesEncrypter mEncrypt = new DesEncrypter("ENCRYPTION_PASSPHRASE_PLACEHOLDER");
	
	
	public SecureEditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SecureEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecureEditTextPreference(Context context) {
		super(context);
	}


	@Override
	public void setText(String text) {
		if (getEditText().getText().toString().length() > 0){
			super.setText(mEncrypt.encrypt(text));
		}else{
			super.setText(text);
		}
	}

	/**
	 * Left empty, so no persisted or default text is loaded at setup.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue){
	}

	@Override
	public String getText() {
		// Always null, so the stored text is never returned here.
		return null;
	}
	
	public static String decrypt(String text){
		return mEncrypt.decrypt(text);
	}

}
