/*
 * Attaches live validation to EditText fields: after every edit the full text is checked as an
 * integer, an email address or a non-empty string. The result goes to validateOk, which does
 * nothing here, so subclasses override it to react.
 */
package com.cylevik.pxl;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * Simple utilities for basic string validation
 * 
 */
public class CylevikUtils {
	private Context context;

	public static enum Validator_Type {
		Numeric, Email, String
	}

	public CylevikUtils(Context context) {
		super();
		this.context = context;
	}

	/***
	 * Add text watcher with specific {@link Validator_Type}. Every time user
	 * changes text within the specific field, it will be validated according to
	 * {@link Validator_Type}.
	 * 
	 * @param editText
	 *            the filed to look for.
	 * @param type
	 *            specific {@link Validator_Type}
	 */
	public void addTextVerifaction(final EditText editText,
			final Validator_Type type) {
		// Only afterTextChanged does work; the other two callbacks are required by TextWatcher.
		editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable text) {
				switch (type) {

				case Numeric:
					if (checkForNumericValue(text)) {
						validateOk(editText, true);
					} else {
						validateOk(editText, false);
					}
					break;

				case Email:
					if (isValidEmail(text)) {
						validateOk(editText, true);
					} else {
						validateOk(editText, false);
					}
					break;

				case String:
					// Any non-empty text passes, including text that is only spaces.
					if (text != null && (text.length() > 0)) {
						validateOk(editText, true);
					} else {
						validateOk(editText, false);
					}
					break;

				}
			}
		});
	}

	/***
	 * Override this method to get callback of string validation.
	 * 
	 * @param editText
	 *            the field you changed.
	 * @param isValid
	 *            flag: if the last text changed was valid.
	 */
	protected void validateOk(EditText editText, boolean isValid) {
	}

	protected boolean isValidEmail(Editable textEmail) {
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(textEmail);
		return matcher.matches();
	}

	protected boolean checkForNumericValue(Editable text) {
		// Valid only for text Integer.valueOf accepts: "-42" passes, while empty text, "1.5" and
		// "2147483648", which is above the int range, fail.
		if (text != null && text.length() != 0) {

			try {
				Integer.valueOf(text.toString());
			} catch (NumberFormatException e) {
				return false;
			}

		} else {
			return false;
		}

		return true;
	}
}
