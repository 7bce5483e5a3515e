/*
 * Wires the number pad of a password layout to its edit field. Digit keys append their digit,
 * delete removes the last character, and cancel and forget-password go to the callback. Every
 * change of the field's text, from keys or typing, reports the whole current text through
 * passwordChanged, so the callback decides when a password is complete.
 */
package com.pritato.patternlock;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pritato.appslocker.R;

/* The number pad of number_pwd_input: digit keys, delete, cancel and "forgot password". */
public class NumberPwdViewHolder implements View.OnClickListener, TextWatcher {

	private static final int[] KEYS = { R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
			R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9 };

	public TextView mInputTitle;
	public TextView mForgetPwdText;
	public EditText mEditText;
	private NumberPwdCallback mCallback;

	public interface NumberPwdCallback {
		public void passwordChanged(String pwd);
		public void forgetPassword();
		public void exitPasswordInput();
	}

	public NumberPwdViewHolder(View parent) {
		mInputTitle = (TextView) parent.findViewById(R.id.number_pwd_input_title);
		mForgetPwdText = (TextView) parent.findViewById(R.id.forget_pwd);
		mEditText = (EditText) parent.findViewById(R.id.number_pwd_edit);
		mEditText.addTextChangedListener(this);
		for (int i = 0; i < KEYS.length; i++) {
			View key = parent.findViewById(KEYS[i]);
			// KEYS is ordered so that index i is key_i, and the tag holds that digit; key_7
			// appends "7".
			key.setTag(String.valueOf(i));
			key.setOnClickListener(this);
		}
		parent.findViewById(R.id.key_delete).setOnClickListener(this);
		parent.findViewById(R.id.key_cancel).setOnClickListener(this);
		mForgetPwdText.setOnClickListener(this);
	}

	public void setCallback(NumberPwdCallback callback) {
		mCallback = callback;
	}

	@Override
	public void onClick(View v) {
		Editable text = mEditText.getEditableText();
		int id = v.getId();
		if (id == R.id.key_delete) {
			// Delete on an empty field does nothing.
			if (text.length() > 0) {
				text.delete(text.length() - 1, text.length());
			}
		} else if (id == R.id.key_cancel) {
			// Without a callback, cancel and forget-password do nothing.
			if (mCallback != null) mCallback.exitPasswordInput();
		} else if (id == R.id.forget_pwd) {
			if (mCallback != null) mCallback.forgetPassword();
		} else {
			// Any other clicked view is a digit key, and its tag is the text appended.
			text.append((String) v.getTag());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Fires after each edit, including those made by onClick, with the full text: "12", then
		// "123".
		if (mCallback != null) mCallback.passwordChanged(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
