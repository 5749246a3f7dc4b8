/*
 * Collects the second step of adding a document: a profile, a date, and either a doctor for a
 * prescription or a description for a report. The "type" extra picks which field is shown and
 * required. A confirmed click validates the form, builds a Document and hands it to
 * AddDocumentThreeActivity with the chosen profile's id and the type, then finishes once that step
 * returns RESULT_OK. The autocomplete listeners fill or clear the picked-doctor fields, and the
 * date picker writes mCalendar, which the submit step reads.
 */
package privotia.doxpatient;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Spinner;

import com.dalreren.privotia.adapters.DoctorAutoCompleteAdapter;
import com.dalreren.privotia.adapters.ProfileSpinnerAdapter;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.models.Document;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.SingleLineAutoCompleteTextView;
import com.dalreren.privotia.view.TextInput;

import java.util.Calendar;

public class AddDocumentTwoActivity extends BaseActivity implements  View.OnClickListener {
	/**
	 * Values read from and forwarded as the "type" extra. Any value other than TYPE_PRESCRIPTION
	 * takes the report branch in onCreate.
	 */
	public static int TYPE_PRESCRIPTION = 0, TYPE_REPORT = 1;
	int mType = TYPE_PRESCRIPTION;
	Spinner sprProfiles;
	EditText etDate;
	TextInput etDescription;
	SingleLineAutoCompleteTextView acDoctorName;
	TextInputLayout llDoctorName;
	Calendar mCalendar;
	DBAdapter db;
	ProfileSpinnerAdapter mAdapter;
	Document mDocument;

	DoctorAutoCompleteAdapter mAutoCompleteAdapter;
	/**
	 * These start as empty strings, not null, so the equals and isEmpty checks below work before
	 * any suggestion is picked. mDoctorType is not cleared by the text watcher, but it is only
	 * read when mDoctorId is set, and the two are always set together.
	 */
	String mDoctorId = "", mDoctorName = "", mDoctorType = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_prescription_add_document);
		db = new DBAdapter(this);
		etDate = (EditText) findViewById(R.id.editTextDate);
		etDescription = (TextInput) findViewById(R.id.editTextReportName);
		sprProfiles = (Spinner) findViewById(R.id.spinnerProfile);
		acDoctorName = (SingleLineAutoCompleteTextView) findViewById(R.id.autoCompleteDoctorName);
		llDoctorName = (TextInputLayout) findViewById(R.id.inputLayoutDoctorName);

		etDate.setOnClickListener(this);
		Intent intent = this.getIntent();

		// Both optional fields are hidden first, and only the one matching the type is shown
		// again.
		llDoctorName.setVisibility(View.GONE);
		etDescription.setVisibility(View.GONE);
		mType = intent.getIntExtra("type", TYPE_PRESCRIPTION);
		if(mType == TYPE_PRESCRIPTION){
			setTitle(getString(R.string.add_prescription));
			llDoctorName.setVisibility(View.VISIBLE);
			// The first cursor is built with an empty query, while the filter below passes null
			// for an empty constraint.
			mAutoCompleteAdapter = new DoctorAutoCompleteAdapter(getApplicationContext(), getCursorForAutocomplete(""));
			mAutoCompleteAdapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					return getCursorForAutocomplete(TextUtils.isEmpty(constraint) ? null : constraint.toString());
				}
			});

			mAutoCompleteAdapter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's tag is parsed as its adapter position, which indexes the name, id
					// and type getters.
					int position = Integer.parseInt(v.getTag().toString());
					mDoctorName = mAutoCompleteAdapter.getDoctorNameAtPosition(position);
					mDoctorId = mAutoCompleteAdapter.getDoctorIdAtPosition(position);
					mDoctorType = mAutoCompleteAdapter.getDoctorTypeAtPosition(position);
					// mDoctorName is assigned before setText. This way the text watcher sees
					// matching text and keeps the id just picked. Swapping the order would clear
					// it.
					acDoctorName.setText(mDoctorName);
					acDoctorName.setSelection(mDoctorName.length());
					acDoctorName.dismissDropDown();
				}
			});

			acDoctorName.setAdapter(mAutoCompleteAdapter);
			// Suggestions start after the first typed character.
			acDoctorName.setThreshold(1);
			acDoctorName.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable editable) {
					// Typed text no longer matches the picked doctor
					if(!mDoctorName.equals(editable.toString())){
						mDoctorName = "";
						mDoctorId = "";
					}
				}
			});
		}else{
			setTitle(getString(R.string.add_report));
			etDescription.setVisibility(View.VISIBLE);
		}



		etDescription.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit clears a "required" error left by a failed submit.
				etDescription.setError(null);
			}
		});

		findViewById(R.id.buttonProceedCamera).setOnClickListener(this);

		mAdapter = new ProfileSpinnerAdapter(this);
		mAdapter.setProfiles(((PrivotiaApp) getApplicationContext()).getProfileRelations());
		sprProfiles.setAdapter(mAdapter);
		mCalendar = Calendar.getInstance();
	}

	Cursor getCursorForAutocomplete(String query){
		return db.getDoctorAutoCompleteCursor(query);
	}

	@Override
	public void onClick(View v) {
		// The button is looked up again on each click and compared by identity.
		if(v == findViewById(R.id.buttonProceedCamera)){
			boolean isError = false;
			if(TextUtils.isEmpty(etDate.getText().toString())){
				etDate.setError(getString(R.string.error_required));
				isError = true;
			}

			if(mType == TYPE_REPORT && TextUtils.isEmpty(etDescription.getText())){
				etDescription.setError(getString(R.string.error_required));
				isError = true;
			}

			if(mType == TYPE_PRESCRIPTION && Utils.isEmpty(acDoctorName)){
				acDoctorName.setError(getString(R.string.error_required));
				isError = true;
			}

			if(!isError){

				mDocument = new Document();
				// The stored date comes from mCalendar, not from the text in etDate. The date is
				// only taken from a picker choice, because an empty etDate fails validation.
				mDocument.setDocumentDate(Utils.formatDateyyyyMMddTHHmmssSSZ(mCalendar.getTime()));
				if(mType == TYPE_REPORT){
					mDocument.setDocumentDescription(etDescription.getText());
				}else{
					// If "Smith" is typed without picking a suggestion, mDoctorId is empty, so the
					// name is looked up. If no match is found, the document keeps the name with
					// type "virtual" and no id. If a match is found, its type and id replace
					// those.
					if(TextUtils.isEmpty(mDoctorId)){
						// Name typed by hand: look it up, otherwise keep it as a virtual doctor
						Doctor doc = db.getDoctorByName(Utils.getText(acDoctorName));
						mDocument.setDoctorName(Utils.getText(acDoctorName));
						mDocument.setDoctorType("virtual");
						if(doc != null){
							mDocument.setDoctorType(doc.getDoctorType());
							mDocument.setDoctorId(doc.getId());
						}
					}else{
						mDocument.setDoctorName(mDoctorName);
						mDocument.setDoctorId(mDoctorId);
						mDocument.setDoctorType(mDoctorType);
					}
				}
				Intent intent = new Intent(this, AddDocumentThreeActivity.class);
				// The patient id is that of the profile at the spinner's current position.
				intent.putExtra("patient_id", mAdapter.getItem(sprProfiles.getSelectedItemPosition()).getId());
				intent.putExtra("document", mDocument);
				intent.putExtra("type", mType);
				// Request code 123 is matched in onActivityResult.
				startActivityForResult(intent, 123);

			}
		}else if(v == etDate){
			// The picker opens on mCalendar's date, which is the creation time until a date is
			// accepted.
			int year = mCalendar.get(Calendar.YEAR);
			int month = mCalendar.get(Calendar.MONTH);
			int day = mCalendar.get(Calendar.DAY_OF_MONTH);


			DatePickerDialog dpp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int yearVal, int monthOfYear, int dayOfMonth) {

					Calendar c = Calendar.getInstance();
					// set() keeps the time of day from when mCalendar was created, so a date
					// picked for today may not be before c; isToday covers that case. A rejected
					// date gives mCalendar back the date shown, which the document takes.
					long shown = mCalendar.getTimeInMillis();
					mCalendar.set(yearVal, monthOfYear, dayOfMonth);
					// Only today or past dates are accepted
					if(DateUtils.isToday(mCalendar.getTime().getTime()) || mCalendar.before(c) ) {
						etDate.setError(null);
						String dateFormat = "%02d/%02d/%d";
						// monthOfYear is zero-based, hence the +1. For example, day 5 and
						// monthOfYear 2 give "05/03/" followed by the year.
						String date = String.format(dateFormat, dayOfMonth, monthOfYear + 1, yearVal);
						etDate.setText(date);
					}else{
						mCalendar.setTimeInMillis(shown);
						etDate.setError(getString(R.string.invalid_date));
						Utils.showToast(getContext(), R.string.invalid_date);
					}
				}
			}, year, month, day);
			dpp.show();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful later step closes this form too. Other results leave it open for another
		// try, and super is still called in both cases.
		if(requestCode == 123 && resultCode == Activity.RESULT_OK){
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// The up arrow closes the screen and reports the item as handled. Other items are left to
		// the superclass.
		if(item.getItemId() == android.R.id.home){
			AddDocumentTwoActivity.this.finish();
		}else{
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
}
