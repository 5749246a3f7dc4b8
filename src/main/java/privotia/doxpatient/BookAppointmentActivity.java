/*
 * Lets the user pick one of a doctor's clinics and a date, then book one of that doctor's
 * appointment slots. onCreate loads the doctor from the local database and closes at once if the
 * doctor has no clinics; otherwise it wires the clinic popup and date slider, then makes one
 * network fetch of every slot for the doctor. The fetched list stays in mSlots and is filtered in
 * memory. loadSlots builds the slider's dates for the clinic held in tvLocation's tag, and
 * showSlots lists that clinic's slots for the chosen date. Booking goes from slot row to
 * confirmation dialog to bookAppointment, which returns RESULT_OK and closes on success.
 */
package privotia.doxpatient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalreren.privotia.adapters.LocationAdapter;
import com.dalreren.privotia.adapters.SlotsAdapter;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Appointment;
import com.dalreren.privotia.models.AppointmentSlot;
import com.dalreren.privotia.models.Clinic;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.models.MyDate;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.DateSlider;

import java.util.ArrayList;
import java.util.List;

import retrofit.Response;
import retrofit.Retrofit;

public class BookAppointmentActivity extends BaseActivity {

    TextView tvEmpty;
    TextView tvLocation;
    ListView lvSlots;
    DateSlider mDateSlider;
    Doctor mDoctor;
    ListPopupWindow mLocationPopUp;

    /**
     * Every slot returned for the doctor, across all clinics and dates; null until a fetch
     * succeeds, which showSlots checks before filtering.
     */
    List<AppointmentSlot> mSlots;
    /**
     * The doctor's clinics in popup order, so a popup position indexes straight into this list.
     */
    List<Clinic> mLocations=new ArrayList<Clinic>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_appointment);
        // The doctor id comes from the launching intent; the returned doctor supplies clinics,
        // name and id for the rest of the screen.
        mDoctor=new DBAdapter(this).getDoctorById(getIntent().getStringExtra("doctor_id"),"real");
        
        // A doctor with no clinics cannot be booked, and setUpLocationPicker reads the first
        // clinic, so the screen closes before any view is wired; the return keeps the rest of
        // onCreate from running after finish.
        if(mDoctor.getClinics()==null||mDoctor.getClinics().size()<=0){
            Utils.showToast(getContext(),"Dr clinic information is not available");
            finish();
            return;
        }

        setTitle(mDoctor.getFullName());
        tvLocation= (TextView) findViewById(R.id.textViewLocation);
        mDateSlider= (DateSlider) findViewById(R.id.dateSlider);
        lvSlots= (ListView)findViewById(R.id.listViewSlots);
        tvEmpty= (TextView) findViewById(R.id.textViewEmpty);
        lvSlots.setEmptyView(tvEmpty);
        // A date change only re-filters the slots already fetched; no new request is made.
        mDateSlider.setOnDateListener(new DateSlider.OnDateListener() {
            @Override
            public void onDateChanged(MyDate date) {
                EventLogger.log("BOOK_APPOINTMENT","date_switch","");
                showSlots(date);
            }
        });
        // Runs before fetchSlots so tvLocation's tag already holds a clinic when loadSlots and
        // showSlots read it.
        setUpLocationPicker();
        fetchSlots();
    }

    void setUpLocationPicker(){
        mLocationPopUp = new ListPopupWindow(getContext());
        mLocationPopUp.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mLocationPopUp.setAnchorView(tvLocation);

        for(Clinic clinic:mDoctor.getClinics()){
            mLocations.add(clinic);
        }
        mLocationPopUp.setAdapter(new LocationAdapter(getContext(), mLocations));
        mLocationPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the clinic already shown only closes the popup; a different clinic
                // replaces the text and tag, then rebuilds the dates for it.
                if(!TextUtils.equals(((Clinic)tvLocation.getTag()).getId(), mLocations.get(position).getId())) {
                    EventLogger.log("BOOK_APPOINTMENT","location_switch",mLocations.get(position).getId());
                    tvLocation.setText(mLocations.get(position).toString());
                    tvLocation.setTag(mLocations.get(position));
                    // loadSlots also empties the slot list, so slots from the previous clinic are
                    // not left on screen.
                    loadSlots();
                }
                mLocationPopUp.dismiss();
            }
        });


        // The arrow goes back to pointing down however the popup closes, by a pick or by a tap
        // outside it.
        mLocationPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable dr=getResources().getDrawable(R.drawable.ic_down_arrow);
                dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
                tvLocation.setCompoundDrawables(null, null, dr, null);
            }
        });

        // Tapping the location row turns the arrow up and opens the popup; the dismiss listener
        // turns it back down.
        findViewById(R.id.linearLayoutLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Drawable dr=Utils.getCompoundDrawable(getContext(),R.drawable.ic_up_arrow);
                tvLocation.setCompoundDrawables(null, null, dr, null);
                mLocationPopUp.show();
            }
        });

        // The first clinic starts selected; the filters compare against the tag's clinic id, not
        // the displayed text.
        tvLocation.setText(mLocations.get(0).toString());
        tvLocation.setTag(mLocations.get(0));
    }

    /**
     * Keeps only slots whose date string equals the chosen date formatted as year-month-day and
     * whose hospital id equals the selected clinic's id. For example, with three slots on the
     * chosen date, one of them at another clinic, two rows are shown.
     */
    void showSlots(MyDate date){
        if(mSlots!=null){
            List<AppointmentSlot> slots=new ArrayList<AppointmentSlot>();
            String strDate=Utils.formatYYYYMMDD(date.getDate());
            String clinic=((Clinic)tvLocation.getTag()).getId();
            for(AppointmentSlot slot:mSlots){
                if(strDate.equals(slot.getDate())&&clinic.equals(slot.getHospital())){
                    slots.add(slot);
                }
            }
            SlotsAdapter adapter=new SlotsAdapter(this,slots);
            // Each row's book control carries its slot as the view tag, and that slot is handed to
            // the confirmation dialog.
            adapter.setOnBookListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        showConfirmationDialog((AppointmentSlot)view.getTag());

                }
            });
            lvSlots.setAdapter(adapter);
        }
    }

    /**
     * Collects one date per distinct slot date among the selected clinic's slots, in fetch order.
     * The first slot seen on a date supplies that date's status, so five slots spread over two
     * dates give the slider two entries.
     */
    void loadSlots() {
        List<String> dates=new ArrayList<String>();
        List<MyDate> myDates=new ArrayList<MyDate>();
        for(AppointmentSlot slot:mSlots){
            if(!dates.contains(slot.getDate())&&slot.getHospital().equals(((Clinic)tvLocation.getTag()).getId())){
                dates.add(slot.getDate());
                myDates.add(new MyDate(Utils.parseDateYYYYMMdd(slot.getDate()),slot.getStatus()));
            }
        }

        mDateSlider.init(myDates, true);
        // The separator is hidden when the selected clinic has no dates.
        findViewById(R.id.separator).setVisibility(myDates.size()>0?View.VISIBLE:View.GONE);
        // With no adapter, the list falls back to its empty view until a date is picked.
        lvSlots.setAdapter(null);
    }

     /**
      * Shows a progress dialog and requests all of the doctor's slots. On success the list is
      * stored and the dates are built. An error response and a network failure both end in
      * showRetry with their message.
      */
     void fetchSlots(){
         showProgressDialog(getString(R.string.please_wait));
         ApiClient.getSlots(mDoctor.getId(),new retrofit.Callback<List<AppointmentSlot>>() {
             @Override
             public void onResponse(Response<List<AppointmentSlot>> response, Retrofit retrofitInstance) {
                 dismissProgressDialog();
                 if (response.isSuccess()) {
                     mSlots = response.body();
                     loadSlots();
                 } else {
                  showRetry(ApiClient.parseError(response.errorBody()));
                 }
             }

             @Override
             public void onFailure(Throwable t) {
                 dismissProgressDialog();
                 showRetry(t.getMessage());
             }
         });
     }

    /**
     * The dialog cannot be dismissed without a choice: Retry runs fetchSlots again, and Cancel
     * closes the activity.
     */
    void showRetry(String message){
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(message);
        dlgAlert.setTitle("Error");
        dlgAlert.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                fetchSlots();
            }
        });
        dlgAlert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dlgAlert.setCancelable(false);
        dlgAlert.create().show();
    }

    /**
     * Sends the doctor id, the active profile id and the slot id. On success the caller gets
     * RESULT_OK and the screen closes. On failure only a toast is shown and the screen stays open,
     * so another slot can be tried.
     */
    void bookAppointment(String slot){
        showProgressDialog(getString(R.string.please_wait));
        EventLogger.log("BOOK_APPOINTMENT","fetch_slots","start");
        ApiClient.bookAppointments(mDoctor.getId()
                , AppPreferences.getActiveProfileId(),slot,new retrofit.Callback<Appointment>() {
                    @Override
                    public void onResponse(Response<Appointment> response, Retrofit retrofitInstance) {
                        dismissProgressDialog();
                        if (response.isSuccess()) {
                            EventLogger.log("BOOK_APPOINTMENT","fetch_slots","success");
                            Utils.showToast(getContext(),R.string.appointment_booked);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            EventLogger.log("BOOK_APPOINTMENT","fetch_slots","fail");
                            Utils.showToast(getContext(),ApiClient.parseError(response.errorBody()));
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        dismissProgressDialog();
                        Utils.showToast(getContext(),t.getMessage());
                    }
                });
    }

    /**
     * Shows the doctor, the active patient profile, the slot date and its start and end times for
     * the user to check. Only Confirm books, by slot id; Cancel just closes the dialog.
     */
    void showConfirmationDialog(final AppointmentSlot slot){
        View v=getLayoutInflater().inflate(R.layout.dialog_appointment_confirm,null);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.book_appointment);
        builder.setView(v);

        ((TextView)v.findViewById(R.id.textViewDoctor)).setText(mDoctor.getFullName());
        ((TextView)v.findViewById(R.id.textViewPatient)).setText(((PrivotiaApp)getApplicationContext()).getActiveProfile().getFullName());
        ((TextView)v.findViewById(R.id.textViewDate)).setText(slot.getDate());
        ((TextView)v.findViewById(R.id.textViewTime)).setText(Utils.tohhmma(slot.getStart_time())+" - "+Utils.tohhmma(slot.getEnd_time()));

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog , int id) {
                bookAppointment(slot.getId());
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
