/*
 * Shows either one doctor's prescriptions for a patient or the pages of one lab report as
 * swipeable, zoomable images. onCreate resolves the patient, loads the list that isPrescription
 * selects and picks the start page from intent ids; it finishes with a toast when any of these is
 * missing. TouchImageAdapter and the page listener both read whichever of mPrescriptions or
 * mReport that flag chose. Each page is filled by an SVGLoader task that decodes the background
 * file off the UI thread and, for prescriptions, draws the SVG overlay on it. The floating menu
 * shares, edits or adds documents, and onActivityResult reacts to edits and profile changes.
 */
package privotia.doxpatient;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.models.LabReport;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.models.Prescription;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.ExtendedViewPager;
import com.dalreren.privotia.view.ProfileImageView;
import com.dalreren.privotia.view.SVGImageView;
import com.dalreren.privotia.view.TouchImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PrescriptionActivity extends BaseActivity {

    DBAdapter db;
    ImageButton btnClose;
    /**
     * Chooses the mode for the whole screen; only the matching one of mPrescriptions or mReport is
     * loaded.
     */
    boolean isPrescription = true;
    ExtendedViewPager pager = null;
    TextView tvCount;
    TouchImageAdapter mAdapter = null;
    ArrayList<Prescription> mPrescriptions;
    LabReport mReport;
    /**
     * Set whenever the "sharehistory" extra is present at all, whatever its value; it hides the
     * share button.
     */
    boolean mIsHistory = false;
    String mDate = "";
    String mTitle = "";
    /**
     * Zero-based page to open first; it stays 0 when no id in the intent matches.
     */
    int mDefIndex = 0;
    FloatingActionsMenu fabMenu;
    FloatingActionButton fabAdd, fabEdit, fabShare;
    Patient mPatient;
    TextView tvName;
    String mDoctorId, mDoctorType;
    /**
     * The three request codes let onActivityResult tell edit results from profile results.
     */
    static final int REQ_PRESCRIPTION_EDIT = 234;
    static final int REQ_REPORT_EDIT = 123;
    static final int REQ_PROFILE = 345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription);
        mIsHistory = getIntent().hasExtra("sharehistory");
        db = new DBAdapter(this);

        // An explicit patient_id takes precedence over the app's active profile.
        if (getIntent().hasExtra("patient_id")) {
            mPatient = db.getPatientById(getIntent().getStringExtra("patient_id"));
        } else {
            mPatient = ((PrivotiaApp) getApplicationContext()).getActiveProfile();
        }

        if (mPatient == null) {
            Utils.showToast(this, "Patient details not available");
            finish();
            // Returning after finish() keeps the rest of onCreate from using a null patient.
            return;
        }

        tvName = (TextView) findViewById(R.id.textViewName);
        fabMenu = (FloatingActionsMenu) findViewById(R.id.fabMenu);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabShare = (FloatingActionButton) findViewById(R.id.fabShare);
        fabEdit = (FloatingActionButton) findViewById(R.id.fabEdit);


        isPrescription = getIntent().getBooleanExtra("is_prescription", true);

        if (isPrescription) {
            mDoctorId = getIntent().getStringExtra("doctor_id");
            mDoctorType = getIntent().getStringExtra("doctor_type");
            mPrescriptions = db.getPrescriptions(mDoctorId, mDoctorType, mPatient.getId());
            // An empty list ends the screen here, so later get(0) and get(position) calls can rely
            // on at least one prescription.
            if (mPrescriptions.size() <= 0) {
                Utils.showToast(this, "Prescriptions not available");
                finish();
                return;
            }

            Doctor doctor = db.getDoctorById(mDoctorId, mDoctorType);
            if (doctor != null)
                mTitle = "Dr. " + doctor.getFullName();
            if (mPrescriptions.size() > 0)
                mDate = Utils.formatDateDDMMYYYY(mPrescriptions.get(0).getCreated());

            // Smart prescriptions cannot be edited; onPageSelected keeps this visibility in step
            // with the shown page.
            fabEdit.setVisibility(mPrescriptions.get(0).isSmart() ? View.GONE : View.VISIBLE);

            String setId = getIntent().getStringExtra("set_id");
            if (!TextUtils.isEmpty(setId)) {
                for (int i = 0; i < mPrescriptions.size(); i++) {
                    if (setId.equals(mPrescriptions.get(i).getSetId())) {
                        mDefIndex = i;
                        break;
                    }
                }
            }

            // This search runs after the set_id search and overrides it on a match: if set_id
            // matches index 1 and prescription_id matches index 3, the pager opens at 3.
            String prescription_id = getIntent().getStringExtra("prescription_id");
            if (!TextUtils.isEmpty(prescription_id)) {
                for (int i = 0; i < mPrescriptions.size(); i++) {
                    if (prescription_id.equals(mPrescriptions.get(i).getId())) {
                        mDefIndex = i;
                        break;
                    }
                }
            }

        } else {
            mReport = db.getLabReports(getIntent().getStringExtra("report_id"));
            if (mReport == null) {
                Utils.showToast(this, "Report not available");
                finish();
                return;
            }

            mDate = Utils.formatDateDDMMYYYY(mReport.getDocumentDate());
            mTitle = mReport.getDocumentDescription();

            // Report pages are located by page id the same way, indexing mReport.getPages().
            String page_id = getIntent().getStringExtra("page_id");
            if (!TextUtils.isEmpty(page_id)) {
                for (int i = 0; i < mReport.getPages().size(); i++) {
                    if (page_id.equals(mReport.getPages().get(i).getId())) {
                        mDefIndex = i;
                        break;
                    }
                }
            }
        }

        tvCount = (TextView) findViewById(R.id.textViewCount);
        pager = (ExtendedViewPager) findViewById(R.id.pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (mAdapter.getCount() == 0) {
                    tvCount.setText(R.string.action_settings);
                } else {
                    // Positions are zero-based, so position 0 of 3 pages shows "1 of 3".
                    tvCount.setText((position + 1) + " of " + mAdapter.getCount());
                }

                if (isPrescription) {
                    // Each page carries its own smart flag and creation date, so both are
                    // refreshed on every page change.
                    fabEdit.setVisibility(mPrescriptions.get(position).isSmart() ? View.GONE : View.VISIBLE);
                    ((TextView) findViewById(R.id.textViewDate)).setText(Utils.formatDateDDMMYYYY(mPrescriptions.get(position).getCreated()));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        btnClose = (ImageButton) findViewById(R.id.imageButtonClose);
        // The close button is shown only while an image tap has put the screen into fullscreen.
        btnClose.setVisibility(View.GONE);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes what an image tap set up: it leaves fullscreen, shows the action bar and
                // hides this button again.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getSupportActionBar().show();
                btnClose.setVisibility(View.GONE);
            }
        });

        updateUI();
        // mDate and mTitle are already computed above, so the action bar can be filled right away.
        setUpCustomActionBar();
        setUpFloatingButtons();

    }

    void updateUI() {
        mAdapter = new TouchImageAdapter();
        pager.setAdapter(mAdapter);
        // The jump to mDefIndex and the counter update run 100 ms later on the main thread.
        // Setting the current item to the page already shown does not fire onPageSelected, so
        // updateCount sets the counter explicitly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(mDefIndex);
                updateCount();
            }
        }, 100);

    }

    void setUpFloatingButtons() {
        // Sharing is hidden when the screen was opened with the sharehistory extra.
        fabShare.setVisibility(mIsHistory ? View.GONE : View.VISIBLE);
        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapseImmediately();
                Intent intent = new Intent(getContext(), SharePrescriptionActivity.class);
                intent.putExtra("patient_id", mPatient.getId());
                if (isPrescription) {
                    // The shared model is the prescription or page currently on screen, read from
                    // the pager at tap time.
                    intent.putExtra("model_id", mPrescriptions.get(pager.getCurrentItem()).getId());
                    intent.putExtra("is_smart", mPrescriptions.get(pager.getCurrentItem()).isSmart());
                } else {
                    // For reports, the id of the shown page is shared rather than the report id.
                    intent.putExtra("model_id", mReport.getPages().get(pager.getCurrentItem()).getId());
                }
                intent.putExtra("is_prescription", isPrescription);
                startActivity(intent);
            }
        });

        fabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapseImmediately();
                Intent intent = new Intent(getContext(), EditDocumentActivity.class);
                if (isPrescription) {
                    intent.putExtra("doctor_id", mDoctorId);
                    intent.putExtra("doctor_type", mDoctorType);
                    intent.putExtra("id", mPrescriptions.get(pager.getCurrentItem()).getId());
                    intent.putExtra("type", EditDocumentActivity.TYPE_PRESCRIPTION);
                    startActivityForResult(intent, REQ_PRESCRIPTION_EDIT);
                } else {
                    // Report edits pass the whole report's id, while prescription edits pass the
                    // shown prescription's id.
                    intent.putExtra("id", mReport.getId());
                    intent.putExtra("type", EditDocumentActivity.TYPE_REPORT);
                    startActivityForResult(intent, REQ_REPORT_EDIT);
                }
            }
        });

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapseImmediately();
                Intent intent = new Intent(getContext(), AddDocumentOneActivity.class);
                startActivity(intent);
            }
        });

        // The frame_container_color view is shown only while the menu is expanded; tapping it
        // collapses the menu.
        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                findViewById(R.id.frame_container_color).setVisibility(View.VISIBLE);
            }

            @Override
            public void onMenuCollapsed() {
                findViewById(R.id.frame_container_color).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.frame_container_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapse();
            }
        });

    }

    /**
     * Also called again after a profile update, which inflates and installs a fresh custom view
     * with the reloaded patient.
     */
    void setUpCustomActionBar() {


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_actionbar, null);
        actionBar.setCustomView(v);
        v.findViewById(R.id.linearLayoutTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) v.findViewById(R.id.textViewDate)).setText(mDate);
        ((TextView) v.findViewById(R.id.textViewName)).setText(mTitle);

        ProfileImageView ivImage = (ProfileImageView) v.findViewById(R.id.imageViewProfilePic);
        ivImage.setBorderColor(getResources().getColor(R.color.green_light));

        // The photo is loaded only when a URL exists; a failed load shows the black profile
        // drawable.
        if (!TextUtils.isEmpty(mPatient.getPhotoUrl())) {
            Picasso.with(this).load(mPatient.getPhotoUrl()).error(R.drawable.ic_profile_black_listing).into(ivImage);
        }

        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PatientProfileActivity.class);
                intent.putExtra("patient_id", mPatient.getId());
                // The profile screen's "flag" result is handled under REQ_PROFILE in
                // onActivityResult.
                startActivityForResult(intent, REQ_PROFILE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    class TouchImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Uses the same flag as onCreate, so only the list that was loaded is ever read.
            return isPrescription ? mPrescriptions.size() : mReport.getPages().size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page starts as the inflated row layout with its progressLoading view visible;
            // SVGLoader later adds the image and hides the spinner.
            RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.row_prescriptions, null);
            SVGLoader svgLoader = new SVGLoader(rl);
            if (isPrescription) {
                // Prescriptions pass two parameters (background path and SVG text), while reports
                // pass only the background path; doInBackground branches on that count.
                String bkg = db.getFileToDownloadPath(mPrescriptions.get(position).getBkg());
                svgLoader.execute(new String[]{bkg, mPrescriptions.get(position).getSvg()});
            } else {
                String bkg = db.getFileToDownloadPath(mReport.getPages().get(position).getDocumentUrl());
                svgLoader.execute(new String[]{bkg});
            }

            container.addView(rl, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            return rl;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself, so identity
            // comparison is enough.
            return view == object;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    class SVGLoader extends AsyncTask<String, Void, Bitmap> {

        RelativeLayout rlContainer;

        public SVGLoader(RelativeLayout rl) {
            rlContainer = rl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The background image is decoded from the local file path that DBAdapter resolved.
            Bitmap b = BitmapFactory.decodeFile(params[0]);
            if (params.length == 2) {
                try {
                    // Only prescription tasks reach this step; the parsed SVG is rendered together
                    // with the decoded background into the bitmap that is shown.
                    b = SVGImageView.createBitmapFromSvg(SVG.getFromString(params[1]), b, 1.5f);
                } catch (SVGParseException e) {
                    // unparsable overlay: show the plain background
                }
            }
            // When the SVG fails to parse, the plain decoded background is returned.
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (rlContainer != null) {
                TouchImageView iv = new TouchImageView(getContext());
                // Tapping an image enters fullscreen, hides the action bar and shows the close
                // button, which reverses these steps.
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getSupportActionBar().hide();
                        btnClose.setVisibility(View.VISIBLE);
                    }
                });
                iv.setImageBitmap(result);
                rlContainer.addView(iv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // The spinner is hidden only once the image view has been added to this page.
                rlContainer.findViewById(R.id.progressLoading).setVisibility(View.GONE);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Shows the current position as 1-based against the adapter count, for example "2 of 5", or
     * the no_records string when the count is zero.
     */
    void updateCount() {
        if (mAdapter.getCount() == 0) {
            tvCount.setText(R.string.no_records);
        } else {
            tvCount.setText((pager.getCurrentItem() + 1) + " of " + mAdapter.getCount());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // setResult(RESULT_OK) tells the caller that data changed, both after an update and after
        // a deletion.
        if (requestCode == REQ_PROFILE && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("flag")) {
                // An "update" flag reloads the patient from the app and rebuilds the action bar; a
                // "delete" flag closes this screen.
                if (data.getStringExtra("flag").equals("update")) {
                    mPatient = ((PrivotiaApp) getApplicationContext()).getProfile(mPatient.getId());
                    setUpCustomActionBar();
                    setResult(RESULT_OK);
                } else if (data.getStringExtra("flag").equals("delete")) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == REQ_PRESCRIPTION_EDIT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == REQ_REPORT_EDIT && resultCode == RESULT_OK) {
            // A report edit that returns "updated" reloads the report and refreshes the date and
            // title labels while staying open; any other successful edit closes the screen.
            if (data != null && data.hasExtra("updated")) {
                mReport = db.getReport(mReport.getId());
                ((TextView) findViewById(R.id.textViewDate)).setText(Utils.formatDateDDMMYYYY(mReport.getDocumentDate()));
                tvName.setText(mReport.getDocumentDescription());
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Collapsing without animation on pause keeps the menu and its frame_container_color view
        // from still being open when the screen comes back.
        fabMenu.collapseImmediately();
        super.onPause();
    }
}
