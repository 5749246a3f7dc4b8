/*
 * Lets the user choose a four-digit passcode by typing it into four one-character boxes and again
 * into four confirmation boxes. TextListener moves focus forward as each box fills and enables the
 * set button only when all eight are filled; KeyListener moves focus back on backspace in an empty
 * box. On a click the two entries are compared: a mismatch clears all boxes, while a match is sent
 * to the server and the returned secret is stored before MainActivity opens. A skip link stores a
 * fixed value and opens MainActivity without any server call.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalreren.privotia.models.PinResponse;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;

import java.io.IOException;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class NewPinActivity extends BaseActivity implements View.OnClickListener {

	EditText pinBox1;
	EditText pinBox2;
	EditText pinBox3;
	EditText pinBox4;
	
	EditText pinBoxConf1;
	EditText pinBoxConf2;
	EditText pinBoxConf3;
	EditText pinBoxConf4;
	
	Button btnSetPasscode;

	TextView tvConfirmePin;
	TextView tvNewPin;
	TextView tvInfo;
	TextView tvSkip;

	/**
	 * One shared listener for the seven boxes that have a previous box to go back to; pinBox1 has
	 * none, so it gets no listener.
	 */
	KeyListener keyListener=new KeyListener();
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pin_authentication_new);

		tvConfirmePin = (TextView) findViewById(R.id.textViewConfirmPasscode);
		tvNewPin = (TextView) findViewById(R.id.textViewNewPasscode);
		tvInfo = (TextView) findViewById(R.id.textViewNoProblem);
		tvSkip = (TextView) findViewById(R.id.textViewSkip);

		btnSetPasscode = (Button) findViewById(R.id.buttonSetPasscode);
		btnSetPasscode.setOnClickListener(this);

		// Stays disabled until onTextChanged sees all eight boxes filled.
		btnSetPasscode.setEnabled(false);

		pinBox1 = (EditText) findViewById(R.id.editTextPin1);
		pinBox2 = (EditText) findViewById(R.id.editTextPin2);
		pinBox3 = (EditText) findViewById(R.id.editTextPin3);
		pinBox4 = (EditText) findViewById(R.id.editTextPin4);

		pinBoxConf1 = (EditText) findViewById(R.id.editTextConfirmPin1);
		pinBoxConf2 = (EditText) findViewById(R.id.editTextConfirmPin2);
		pinBoxConf3 = (EditText) findViewById(R.id.editTextConfirmPin3);
		pinBoxConf4 = (EditText) findViewById(R.id.editTextConfirmPin4);
		
		pinBox2.setOnKeyListener(keyListener);
		pinBox3.setOnKeyListener(keyListener);
		pinBox4.setOnKeyListener(keyListener);
		pinBoxConf1.setOnKeyListener(keyListener);
		pinBoxConf2.setOnKeyListener(keyListener);
		pinBoxConf3.setOnKeyListener(keyListener);
		pinBoxConf4.setOnKeyListener(keyListener);
		
		// Each box holds at most one character, so a length of 1 means the box is full.
		pinBox1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBox2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBox3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBox4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });

		pinBoxConf1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBoxConf2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBoxConf3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
		pinBoxConf4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });

		pinBox1.addTextChangedListener(new TextListener(pinBox1));
		pinBox2.addTextChangedListener(new TextListener(pinBox2));
		pinBox3.addTextChangedListener(new TextListener(pinBox3));
		pinBox4.addTextChangedListener(new TextListener(pinBox4));

		pinBoxConf1.addTextChangedListener(new TextListener(pinBoxConf1));
		pinBoxConf2.addTextChangedListener(new TextListener(pinBoxConf2));
		pinBoxConf3.addTextChangedListener(new TextListener(pinBoxConf3));
		pinBoxConf4.addTextChangedListener(new TextListener(pinBoxConf4));

		setClickableInfo();
	}

	/**
	 * Turns the skip string, parsed as HTML, into a clickable span without underline. Tapping it
	 * stores a fixed pin value, opens MainActivity and finishes this screen.
	 */
	void setClickableInfo() {
		String skip = getString(R.string.skip);

		SpannableString ss = new SpannableString(Html.fromHtml(skip));

		ClickableSpan clickableSpanRegister = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View textView) {
				AppPreferences.setPin("****");
				startActivity(new Intent(getContext(), MainActivity.class));
				finish();
			}
		};

		Utils.addClickableSpan(ss, clickableSpanRegister,
				getString(R.string.skip), getResources().getColor(R.color.textColorBlack54));

		tvSkip.setText(ss);
		tvSkip.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == btnSetPasscode.getId()) {
			
			// Concatenates the four boxes in order; for example, boxes holding 1, 2, 3 and 4 give
			// "1234".
			String pin = pinBox1.getText().toString()+pinBox2.getText().toString()+pinBox3.getText().toString()+pinBox4.getText().toString();
			String pinConf = pinBoxConf1.getText().toString()+pinBoxConf2.getText().toString()+pinBoxConf3.getText().toString()+pinBoxConf4.getText().toString();
			
			// On a mismatch every box is cleared and focus returns to the first box, so both
			// entries must be typed again.
			if(!pinConf.equals(pin)){
				
				 pinBox1.setText("");
				 pinBox2.setText("");
				 pinBox3.setText("");
				 pinBox4.setText("");
				 
				 pinBoxConf1.setText("");
				 pinBoxConf2.setText("");
				 pinBoxConf3.setText("");
				 pinBoxConf4.setText("");
				 
				 pinBox1.requestFocus();
				 
				 Utils.showToast(this, R.string.passcode_mismatch);
			}
			else{
				setPin(pin);
			}
		}
	}
	
	
	/**
	 * Starts the request and then shows the progress dialog, which both callbacks dismiss. A
	 * successful response stores the secret from the body, not the typed pin. An unsuccessful one
	 * shows the error body text, and a network failure shows its message.
	 */
	void setPin(String pin){
	 
		ApiClient.setPin(pin, new Callback<PinResponse>() {
			@Override
			public void onResponse(Response<PinResponse> response,
					Retrofit retrofitInstance) {
				
				dismissProgressDialog();
				
				if (response.isSuccess()) {
					// Any exception while storing the secret or starting MainActivity is shown as
					// a toast, and this screen stays open.
					try {
						AppPreferences.setPin(response.body().getSecret());
					
						startActivity(new Intent(getContext(), MainActivity.class));
						finish();
					} catch (Exception e) {
						Utils.showToast(getContext(), e.getMessage());
					}
				} else {
					try {
						Utils.showToast(getContext(), response.errorBody().string());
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
	
	/**
	 * One instance is attached to each of the eight boxes; it remembers its box so
	 * afterTextChanged knows which box to move focus to next.
	 */
	class TextListener implements TextWatcher {

		EditText edittext;

		public TextListener(EditText et) {
			this.edittext = et;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			// When a box reaches one character, focus moves to the next box. The fourth pin box
			// leads to the first confirmation box, and the last box hides the keyboard instead.
			// Clearing a box moves nothing, since its length is then 0.
			if(edittext==pinBox1){
				if(s.length()==1){
					pinBox2.requestFocus();
				}
			}
			else if(edittext==pinBox2){
				if(s.length()==1){
					pinBox3.requestFocus();
				}
			}
			else if(edittext==pinBox3){
				if(s.length()==1){
					pinBox4.requestFocus();
				}
			}
			else if(edittext==pinBox4){
				if(s.length()==1){
					pinBoxConf1.requestFocus();
				}
			}
			else if(edittext==pinBoxConf1){
				if(s.length()==1){
					pinBoxConf2.requestFocus();
				}
			}
			else if(edittext==pinBoxConf2){
				if(s.length()==1){
					pinBoxConf3.requestFocus();
				}
			}
			else if(edittext==pinBoxConf3){
				if(s.length()==1){
					pinBoxConf4.requestFocus();
				}
			}
			else if(edittext==pinBoxConf4){
				if(s.length()==1){
					Utils.hideKeyboard(NewPinActivity.this);
				}
			}
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Every change in any box rechecks all eight, so deleting a single digit disables the
			// button again.
			btnSetPasscode.setEnabled(!(isEmpty(pinBox1)
							 || isEmpty(pinBox2) || isEmpty(pinBox3) || isEmpty(pinBox4)
							 || isEmpty(pinBoxConf1) || isEmpty(pinBoxConf2) || isEmpty(pinBoxConf3) || isEmpty(pinBoxConf4)));
		}

	}

	class KeyListener implements View.OnKeyListener{

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			EditText edittext = (EditText)v;
			String s = edittext.getText().toString().trim();
			
			// on backspace in an empty box, move focus to the previous box; only the key-down
			// counts, as at the key-up the box is already empty
			if(keyCode==KeyEvent.KEYCODE_DEL && event.getAction()==KeyEvent.ACTION_DOWN){
				if(edittext == pinBoxConf4){
					if(s.length()==0){
						pinBoxConf3.requestFocus();
					}
				}
				else if(edittext == pinBoxConf3){
					if(s.length()==0){
						pinBoxConf2.requestFocus();
					}
				}
				else if(edittext == pinBoxConf2){
					if(s.length()==0){
						pinBoxConf1.requestFocus();
					}
				}
				else if(edittext == pinBoxConf1){
					if(s.length()==0){
						pinBox4.requestFocus();
					}
				}
				else if(edittext == pinBox4){
					if(s.length()==0){
						pinBox3.requestFocus();
					}
				}
				else if(edittext == pinBox3){
					if(s.length()==0){
						pinBox2.requestFocus();
					}
				}
				else if(edittext == pinBox2){
					if(s.length()==0){
						pinBox1.requestFocus();
					}
				}
			}
			// Returning false lets the box still process the key, so backspace in a filled box
			// deletes its digit as usual.
			return false;
		}
	}
	
	/**
	 * A box counts as empty only with zero characters, without the trimming that KeyListener
	 * applies.
	 */
	boolean isEmpty(EditText et) {
		return et.getText().length() == 0;
	}
}
