/*
 * Walks the user through turning a four-digit passcode on, changing it, or turning it off. It uses
 * three rows of four single-character boxes: existing PIN, new PIN and confirmation. TextListener
 * moves focus forward as each box fills, and KeyListener moves it back when delete is pressed in
 * an empty box. updateToggleState picks which rows and which button label to show from the
 * toggle's selected state and isPinSet. onClick then branches on the button's current label, so
 * the label text acts as the current step. The existing PIN is checked against AppPreferences,
 * where "****" means no PIN is set, and a new PIN is sent through ApiClient.
 */
package privotia.doxpatient;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalreren.privotia.models.PinResponse;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;

import java.io.IOException;

import retrofit.Response;
import retrofit.Retrofit;

public class ChangePinActivity extends BaseActivity implements
		View.OnClickListener {
	Button btnSetPasscode;
	TextView tvConfirmePin, tvToggle, tvNewPin, tvInfo;
	/**
	 * One listener instance serves every box it is attached to; it tells boxes apart by comparing
	 * the view against these fields.
	 */
	KeyListener keyListener = new KeyListener();
	EditText pinBox1, pinBox2, pinBox3, pinBox4;
	/**
	 * Boxes for the current PIN, used both to verify before a change and to turn the passcode off.
	 */
	EditText pinOldBox1, pinOldBox2, pinOldBox3, pinOldBox4;
	EditText pinBoxConf1, pinBoxConf2, pinBoxConf3, pinBoxConf4;
	LinearLayout llOld, llNewPin;
	PrivotiaApp mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (PrivotiaApp) getApplicationContext();
		setContentView(R.layout.activity_pin_authentication_change);
		setTitle(getString(R.string.pin_authentication));
		tvConfirmePin = (TextView) findViewById(R.id.textViewConfirmPasscode);
		tvToggle = (TextView) findViewById(R.id.textViewPinToggle);
		tvToggle.setOnClickListener(this);
		tvNewPin = (TextView) findViewById(R.id.textViewNewPasscode);
		tvInfo = (TextView) findViewById(R.id.textViewNoProblem);
		btnSetPasscode = (Button) findViewById(R.id.buttonSetPasscode);
		llOld = (LinearLayout) findViewById(R.id.linearLayoutOld);
		llNewPin = (LinearLayout) findViewById(R.id.linearLayoutNew);
		btnSetPasscode.setOnClickListener(this);
		pinBox1 = (EditText) findViewById(R.id.editTextPin1);
		pinBox2 = (EditText) findViewById(R.id.editTextPin2);
		pinBox3 = (EditText) findViewById(R.id.editTextPin3);
		pinBox4 = (EditText) findViewById(R.id.editTextPin4);
		pinOldBox1 = (EditText) findViewById(R.id.editTextExistingPin1);
		pinOldBox2 = (EditText) findViewById(R.id.editTextExistingPin2);
		pinOldBox3 = (EditText) findViewById(R.id.editTextExistingPin3);
		pinOldBox4 = (EditText) findViewById(R.id.editTextExistingPin4);
		pinBoxConf1 = (EditText) findViewById(R.id.editTextConfirmPin1);
		pinBoxConf2 = (EditText) findViewById(R.id.editTextConfirmPin2);
		pinBoxConf3 = (EditText) findViewById(R.id.editTextConfirmPin3);
		pinBoxConf4 = (EditText) findViewById(R.id.editTextConfirmPin4);
		// Only pinBox2-4 and the four confirm boxes get the delete handler, so backspace never
		// leaves pinBox1 or the existing-PIN row. The confirm row chains back into pinBox4.
		pinBox2.setOnKeyListener(keyListener);
		pinBox3.setOnKeyListener(keyListener);
		pinBox4.setOnKeyListener(keyListener);
		pinBoxConf1.setOnKeyListener(keyListener);
		pinBoxConf2.setOnKeyListener(keyListener);
		pinBoxConf3.setOnKeyListener(keyListener);
		pinBoxConf4.setOnKeyListener(keyListener);
		// The one-character limit is what lets TextListener treat a text length of 1 as "box
		// filled" and advance focus.
		pinBox1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBox2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBox3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBox4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinOldBox1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				1) });
		pinOldBox2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				1) });
		pinOldBox3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				1) });
		pinOldBox4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				1) });
		pinBoxConf1
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBoxConf2
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBoxConf3
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBoxConf4
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBox1.addTextChangedListener(new TextListener(pinBox1));
		pinBox2.addTextChangedListener(new TextListener(pinBox2));
		pinBox3.addTextChangedListener(new TextListener(pinBox3));
		pinBox4.addTextChangedListener(new TextListener(pinBox4));
		pinOldBox1.addTextChangedListener(new TextListener(pinOldBox1));
		pinOldBox2.addTextChangedListener(new TextListener(pinOldBox2));
		pinOldBox3.addTextChangedListener(new TextListener(pinOldBox3));
		pinOldBox4.addTextChangedListener(new TextListener(pinOldBox4));
		pinBoxConf1.addTextChangedListener(new TextListener(pinBoxConf1));
		pinBoxConf2.addTextChangedListener(new TextListener(pinBoxConf2));
		pinBoxConf3.addTextChangedListener(new TextListener(pinBoxConf3));
		pinBoxConf4.addTextChangedListener(new TextListener(pinBoxConf4));
		// A stored value of "****" means no PIN. The toggle starts selected exactly when a real
		// PIN exists.
		isPinSet = !AppPreferences.getPin().equals("****");
		tvToggle.setSelected(isPinSet);
		// This also runs clear(), so the screen starts with all twelve boxes empty.
		updateToggleState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	}

	/**
	 * Each setText fires that box's TextListener with length 0, which matches no focus rule, so
	 * clearing never moves focus.
	 */
	void clear() {
		pinBox1.setText("");
		pinBox2.setText("");
		pinBox3.setText("");
		pinBox4.setText("");
		pinOldBox1.setText("");
		pinOldBox2.setText("");
		pinOldBox3.setText("");
		pinOldBox4.setText("");
		pinBoxConf1.setText("");
		pinBoxConf2.setText("");
		pinBoxConf3.setText("");
		pinBoxConf4.setText("");
	}

	/**
	 * Four layouts come from toggle × isPinSet. With a PIN set and the toggle switched off, the
	 * existing row is shown and the button reads turn-off. With no PIN and the toggle switched on,
	 * the new row is shown. In that last case the button label is not changed here, so onClick's
	 * final else branch handles it.
	 */
	void updateToggleState() {
		Drawable d = Utils
				.getCompoundDrawable(
						getContext(),
						tvToggle.isSelected() ? R.drawable.ic_toggle_gray_on
								: R.drawable.ic_toggle_gray_off);
		tvToggle.setCompoundDrawables(null, null, d, null);
		if (tvToggle.isSelected()) {
			if (isPinSet) {
				tvInfo.setText(R.string.turn_off_toggle);
				btnSetPasscode.setText(getString(R.string.change_passcode));
				btnSetPasscode.setVisibility(View.VISIBLE);
				llOld.setVisibility(View.GONE);
				llNewPin.setVisibility(View.GONE);
			} else {
				tvInfo.setText(R.string.enter_4_digit_passcode);
				btnSetPasscode.setVisibility(View.VISIBLE);
				llNewPin.setVisibility(View.VISIBLE);
				llOld.setVisibility(View.GONE);
			}
		} else if (tvToggle.isSelected() == false) {
			if (isPinSet) {
				tvInfo.setText(R.string.enter_existing_passcode);
				btnSetPasscode.setVisibility(View.VISIBLE);
				llOld.setVisibility(View.VISIBLE);
				llNewPin.setVisibility(View.GONE);
				btnSetPasscode.setText(R.string.turn_off_passcode);
			} else {
				tvInfo.setText(R.string.turn_on_toggle);
				btnSetPasscode.setVisibility(View.GONE);
				llNewPin.setVisibility(View.GONE);
				llOld.setVisibility(View.GONE);
			}
		}
		// Wiping every box on each layout switch keeps digits typed in one mode from being
		// submitted in another.
		clear();

	}

	/**
	 * Kept in step with storage: cleared when the passcode is turned off and set after the server
	 * accepts a new PIN.
	 */
	boolean isPinSet = false;

	@Override
	public void onClick(View v) {
		// Flipping the selection only changes the layout; nothing is stored until the button path
		// completes.
		if (v == tvToggle) {
			tvToggle.setSelected(!tvToggle.isSelected());
			updateToggleState();
		}
		if (v.getId() == btnSetPasscode.getId()) {

			// The button label is the step marker: change → next (verify old PIN) → set passcode
			// (enter new and confirm). If two of these strings had the same text, the earlier
			// branch would always win.
			if (btnSetPasscode.getText().toString()
					.equals(getString(R.string.change_passcode))) {
				tvInfo.setText(R.string.enter_existing_passcode);
				llOld.setVisibility(View.VISIBLE);
				llNewPin.setVisibility(View.GONE);
				btnSetPasscode.setText(R.string.next);
			} else if (btnSetPasscode.getText().toString()
					.equals(getString(R.string.next))) {
				// verify pin
				String existingPin = pinOldBox1.getText().toString()
						+ pinOldBox2.getText().toString()
						+ pinOldBox3.getText().toString()
						+ pinOldBox4.getText().toString();
				// This must match the stored PIN exactly. A partial entry such as "12" from two
				// filled boxes fails, and all boxes are cleared.
				if (!AppPreferences.getPin().equals(existingPin)) {
					Utils.showToast(ChangePinActivity.this,
							R.string.incorrect_existing_passcode);
					clear();
				} else {
					llOld.setVisibility(View.GONE);
					llNewPin.setVisibility(View.VISIBLE);
					btnSetPasscode.setText(R.string.set_passcode);
				}
			} else if (btnSetPasscode.getText().toString()
					.equals(getString(R.string.turn_off_passcode))) {
				// verify pin
				String existingPin = pinOldBox1.getText().toString()
						+ pinOldBox2.getText().toString()
						+ pinOldBox3.getText().toString()
						+ pinOldBox4.getText().toString();
				if (!AppPreferences.getPin().equals(existingPin)) {
					Utils.showToast(ChangePinActivity.this,
							R.string.incorrect_existing_passcode);
					clear();
				} else {
					// Writing the "****" marker is what makes onCreate treat the passcode as off
					// next time.
					AppPreferences.setPin("****");
					isPinSet = false;
					Utils.showToast(ChangePinActivity.this,"Passcode turned off");
					finish();
				}
			} else {

				// This branch handles every other label, including set_passcode and the no-PIN
				// turn-on layout.
				String pin = pinBox1.getText().toString()
						+ pinBox2.getText().toString()
						+ pinBox3.getText().toString()
						+ pinBox4.getText().toString();

				String pinConf = pinBoxConf1.getText().toString()
						+ pinBoxConf2.getText().toString()
						+ pinBoxConf3.getText().toString()
						+ pinBoxConf4.getText().toString();

				// Each box holds at most one character, so length 4 means all four are filled. For
				// example "12" + "3" + "" gives length 3, and only the new row is cleared and
				// refocused.
				if (pin.length() != 4) {

					// show error
					Utils.showToast(ChangePinActivity.this,
							R.string.passcode_invalid_new);
					pinBox1.setText("");
					pinBox2.setText("");
					pinBox3.setText("");
					pinBox4.setText("");
					pinBox1.requestFocus();
				} else if (pinConf.length() != 4) {
					// show error
					Utils.showToast(ChangePinActivity.this,
							R.string.passcode_invalid_confirm);
					pinBoxConf1.setText("");
					pinBoxConf2.setText("");
					pinBoxConf3.setText("");
					pinBoxConf4.setText("");
					pinBoxConf1.requestFocus();
				} else if (!pinConf.equals(pin)) {
					// show error
					Utils.showToast(ChangePinActivity.this,
							R.string.passcode_mismatch);
					clear();
					pinBox1.requestFocus();
				} else {
					setPin(pin);
				}
			}
		}
	}

	/**
	 * The request is asynchronous. The progress dialog is shown after enqueueing, and each
	 * callback path dismisses it before showing a toast.
	 */
	void setPin(String pin) {
		ApiClient.setPin(pin, new retrofit.Callback<PinResponse>() {

			@Override
			public void onResponse(retrofit.Response<PinResponse> response,
					Retrofit retrofit) {
				dismissProgressDialog();
				if (response.isSuccess()) {
					PinResponse resp = null;
					try {
						resp = response.body();
						// The server's returned secret is stored, not the typed PIN. A null body
						// throws here, and the catch below shows the exception message instead of
						// finishing.
						AppPreferences.setPin(resp.getSecret());
						isPinSet = true;
						Utils.showToast(getContext(), "PIN updated");
						finish();
					} catch (Exception e) {
						Utils.showToast(getContext(), e.getMessage());
					}
				} else {
					// Reading the error body can throw IOException; in that case its message is
					// shown instead.
					try {
						Utils.showToast(getContext(), response.errorBody()
								.string());
					} catch (IOException e) {
						e.printStackTrace();
						Utils.showToast(getContext(), e.getMessage());
					}
				}
			}

			@Override
			public void onFailure(Throwable t) {
				dismissProgressDialog();
				Utils.showToast(getContext(), t.getMessage());
			}
		});
		showProgressDialog();
	}

	boolean isEmpty(EditText et) {
		return et.getText().length() == 0;
	}

	/**
	 * Returning false lets the key event continue, so the platform still performs the delete
	 * itself.
	 */
	class KeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			EditText edittext = (EditText) v;
			String s = edittext.getText().toString().trim();
			// Only the key-down counts: at the key-up the box is already empty.
			if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
				// Focus moves back only when the box is already empty. Deleting an existing digit
				// stays in the same box.
				if (edittext == pinBoxConf4 && s.length() == 0) {
					pinBoxConf3.requestFocus();
				} else if (edittext == pinBoxConf3 && s.length() == 0) {
					pinBoxConf2.requestFocus();
				} else if (edittext == pinBoxConf2 && s.length() == 0) {
					pinBoxConf1.requestFocus();
				} else if (edittext == pinBoxConf1 && s.length() == 0) {
					pinBox4.requestFocus();
				} else if (edittext == pinBox4 && s.length() == 0) {
					pinBox3.requestFocus();
				} else if (edittext == pinBox3 && s.length() == 0) {
					pinBox2.requestFocus();
				} else if (edittext == pinBox2 && s.length() == 0) {
					pinBox1.requestFocus();
				}
			}
			return false;
		}
	}

	/**
	 * A TextWatcher is not told which view changed, so each instance keeps the box it was created
	 * for.
	 */
	class TextListener implements TextWatcher {

		EditText edittext;

		public TextListener(EditText et) {
			edittext = et;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Old-row entry ends by hiding the keyboard at pinOldBox4. The new row runs straight
			// into confirm1, and the keyboard hides after confirm4.
			if (edittext == pinOldBox1 && s.length() == 1) {
				pinOldBox2.requestFocus();
			} else if (edittext == pinOldBox2 && s.length() == 1) {
				pinOldBox3.requestFocus();
			} else if (edittext == pinOldBox3 && s.length() == 1) {
				pinOldBox4.requestFocus();
			} else if (edittext == pinOldBox4 && s.length() == 1) {
				Utils.hideKeyboard(getContext());
			} else if (edittext == pinBox1 && s.length() == 1) {
				pinBox2.requestFocus();
			} else if (edittext == pinBox2 && s.length() == 1) {
				pinBox3.requestFocus();
			} else if (edittext == pinBox3 && s.length() == 1) {
				pinBox4.requestFocus();
			} else if (edittext == pinBox4 && s.length() == 1) {
				pinBoxConf1.requestFocus();
			} else if (edittext == pinBoxConf1 && s.length() == 1) {
				pinBoxConf2.requestFocus();
			} else if (edittext == pinBoxConf2 && s.length() == 1) {
				pinBoxConf3.requestFocus();
			} else if (edittext == pinBoxConf3 && s.length() == 1) {
				pinBoxConf4.requestFocus();
			} else if (edittext == pinBoxConf4 && s.length() == 1) {
				Utils.hideKeyboard(ChangePinActivity.this);
			}

		}

	}
}
