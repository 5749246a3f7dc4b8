/*
 * Runs a four-box PIN entry screen where each box holds one character. TextListener moves focus
 * forward as each box fills. When the fourth box gets its character, it joins all four and
 * compares the result with AppPreferences.getPin(). A match opens MainActivity and finishes this
 * screen; a mismatch shows a toast, clears the boxes and returns focus to the first one.
 * KeyListener moves focus back when delete is pressed in an empty box, and the forgot-PIN text
 * opens ForgotPinActivity.
 */
package privotia.doxpatient;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;

public class PinVerificationActivity extends BaseActivity
{

	TextView tvNewPin;
	TextView tvForgotPin;
	EditText pinBox1, pinBox2, pinBox3, pinBox4;
	PrivotiaApp mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mApplication = (PrivotiaApp) getApplicationContext();

		setContentView(R.layout.activity_pin_authentication);
		tvNewPin = (TextView) findViewById(R.id.textViewNewPasscode);
		tvForgotPin = (TextView) findViewById(R.id.textViewForgotPin);

		pinBox1 = (EditText) findViewById(R.id.editTextPin1);
		pinBox2 = (EditText) findViewById(R.id.editTextPin2);
		pinBox3 = (EditText) findViewById(R.id.editTextPin3);
		pinBox4 = (EditText) findViewById(R.id.editTextPin4);


		// pinBox1 gets no key listener because there is no earlier box to step back to.
		pinBox2.setOnKeyListener(keyListener);
		pinBox3.setOnKeyListener(keyListener);
		pinBox4.setOnKeyListener(keyListener);

		// With one character per box, afterTextChanged sees length 1 exactly when a box is filled
		// and 0 when it is emptied.
		pinBox1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
		pinBox2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
		pinBox3.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
		pinBox4.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});

		// Each watcher keeps its own box so that afterTextChanged can tell which box changed.
		pinBox1.addTextChangedListener(new TextListener(pinBox1));
		pinBox2.addTextChangedListener(new TextListener(pinBox2));
		pinBox3.addTextChangedListener(new TextListener(pinBox3));
		pinBox4.addTextChangedListener(new TextListener(pinBox4));

		setClickableInfo();
		// Clearing gives every box an empty text, and afterTextChanged ignores length 0, so this
		// neither moves focus nor checks a PIN.
		clear();
	}

	KeyListener keyListener = new KeyListener();

	class KeyListener implements View.OnKeyListener
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			EditText edittext = (EditText) v;
			String s = edittext.getText().toString().trim();
			// The key listener runs before the EditText handles the key, so s is the text before
			// this delete. A box holding a digit just loses it and keeps focus; a delete in an
			// already empty box moves focus back. Only the key-down counts: at the key-up the box
			// is already empty.
			if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (edittext == pinBox4) {
					if (s.length() == 0) {
						pinBox3.requestFocus();
					}
				} else if (edittext == pinBox3) {
					if (s.length() == 0) {
						pinBox2.requestFocus();
					}
				} else if (edittext == pinBox2) {
					if (s.length() == 0) {
						pinBox1.requestFocus();
					}
				}
			}
			// Returning false leaves the key to the EditText, so the delete itself still happens.
			return false;
		}
	}

	void clear()
	{
		pinBox1.setText("");
		pinBox2.setText("");
		pinBox3.setText("");
		pinBox4.setText("");
	}

	void setClickableInfo() {
		String skip = getString(R.string.forgot_pin);
		// The string resource is parsed as HTML before the click span is attached to its text
		// through Utils.
		SpannableString ss = new SpannableString(Html.fromHtml(skip));
		ClickableSpan clickableSpanRegister = new ClickableSpan() {

			@Override
			public void onClick(View textView) {
				startActivity(new Intent(getContext(), ForgotPinActivity.class));
				finish();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Keeps the span's link styling but drops the underline.
				ds.setUnderlineText(false);
			}
		};

		Utils.addClickableSpan(ss, clickableSpanRegister, getString(R.string.forgot_pin));
		tvForgotPin.setText(ss);
		// Without a LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		tvForgotPin.setMovementMethod(LinkMovementMethod.getInstance());
	}

	class TextListener implements TextWatcher
	{
		EditText edittext;

		public TextListener(EditText et)
		{
			edittext = et;
		}

		@Override
		public void afterTextChanged(Editable s) 
		{
			// Boxes are matched by reference; each box's filled state hands focus to the next one.
			if (edittext == pinBox1)
			{
				if (s.length() == 1)
					pinBox2.requestFocus();
			} else if (edittext == pinBox2)
			{
				if (s.length() == 1)
					pinBox3.requestFocus();
			} else if (edittext == pinBox3)
			{
				if (s.length() == 1)
					pinBox4.requestFocus();
			} else if (edittext == pinBox4)
			{
				if (s.length() == 1)
				{
					Utils.hideKeyboard(PinVerificationActivity.this);
					// Built in box order, so boxes holding 7, 0, 4, 2 give "7042", which must
					// equal the stored string exactly.
					String pin = pinBox1.getText().toString() + pinBox2.getText().toString() + pinBox3.getText().toString() + pinBox4.getText().toString();
					if (AppPreferences.getPin().equals(pin))
					{
						startActivity(new Intent(PinVerificationActivity.this, MainActivity.class));
						finish();
					}
					else
					{
						Utils.showToast(getContext(), "Invalid PIN");
						// Clearing empties all four boxes, which moves no focus, so focus is then
						// set on the first box explicitly.
						clear();
						pinBox1.requestFocus();
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) 
		{}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) 
		{}
	}

	/**
	 * Unlike KeyListener, this counts the raw text with no trimming.
	 */
	boolean isEmpty(EditText et)
	{
		return et.getText().length() == 0;
	}


}
