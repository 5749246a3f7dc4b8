/*
 * Shows the active patient's doctors and reports in two tab-switched lists on a home screen, and
 * starts and reports on background syncs. onCreate builds the whole view tree and two
 * cursor-loader callbacks once. updateProfileInfoUI, called from onCreateView, loads the active
 * patient and then calls refresh, which starts or restarts loader 0 (doctors) and loader 1
 * (reports) with the current search text. Search typing, update broadcasts, returning child
 * activities and sync completion all go back through refresh. The isSyncRunning flag is shared by
 * onRefresh, syncCompleted and updateProgress to choose between a pending-download summary and a
 * last-sync time.
 */
package com.dalreren.privotia.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreren.privotia.adapters.DoctorsAdapter;
import com.dalreren.privotia.adapters.ReportsAdapter;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.database.SQLCursorLoader;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;

import privotia.doxpatient.AddDocumentOneActivity;
import privotia.doxpatient.AppointmentFollowupActivity;
import privotia.doxpatient.BaseActivity;
import privotia.doxpatient.PrivotiaApp;
import privotia.doxpatient.PrivotiaService;
import privotia.doxpatient.MainActivity;
import privotia.doxpatient.PrescriptionActivity;
import privotia.doxpatient.R;

public class HomeFragment extends Fragment
        implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {


    /**
     * Request codes let onActivityResult tell which child screen returned; both lead to the same
     * reload.
     */
    public static final int REQ_PRESCRIPTION = 234;

    public static final int REQ_REPORT = 123;
    /**
     * Inflated once in onCreate and returned by every onCreateView call, so the views and their
     * listeners outlive view recreation.
     */
    View mView = null;
    TabLayout mTabLayout;
    ListView lvDoctors;
    ListView lvReports;
    FloatingActionButton fabAddDocument;
    DoctorsAdapter mDoctorsAdapter;
    ReportsAdapter mReportsAdapter;
    DBAdapter db;
    Patient mPatient;
    private SwipeRefreshLayout swipeRefreshLayout;
    TextView tvLastSync = null;
    /**
     * Starts true, so the refresh indicator and the syncing text show until syncCompleted clears
     * it.
     */
    boolean isSyncRunning = true;
    UpdateReceiver mUpdateReceiver = null;
    /**
     * Current search text; it starts empty and is put into the loader bundle under "search" on
     * each refresh.
     */
    String mSearchQuery = "";
    /**
     * False until the first refresh, which must use initLoader; later calls use restartLoader so a
     * changed search bundle is applied.
     */
    boolean isCursorInitilized = false;
    LoaderManager.LoaderCallbacks<Cursor> callBackDoctor;
    LoaderManager.LoaderCallbacks<Cursor> callBackReport;
    Handler mHandler;
    /**
     * Delayed search logger, rescheduled by refresh so that only a query left unchanged for one
     * second is logged.
     */
    Runnable mRunnableSearchLog;
    SearchView mSearchView;
    OnSearchListener mSearchListener;

    public static HomeFragment createInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All setup happens here rather than in onCreateView, so it runs once per fragment
        // instance.
        db = new DBAdapter(getActivity());
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home, null);
        lvDoctors = (ListView) mView.findViewById(R.id.listViewDoctor);
        lvReports = (ListView) mView.findViewById(R.id.listViewReport);
        mTabLayout = (TabLayout) mView.findViewById(R.id.tabLayout);
        fabAddDocument = (FloatingActionButton) mView.findViewById(R.id.fabAddDocument);
        lvDoctors.setOnItemClickListener(this);
        lvDoctors.setFastScrollEnabled(true);
        // Each list gets its own listener instance, and with it its own record of the last
        // first-visible position.
        lvDoctors.setOnScrollListener(new ListOnScrollListener());
        lvReports.setOnItemClickListener(this);
        lvReports.setFastScrollEnabled(true);
        lvReports.setOnScrollListener(new ListOnScrollListener());
        fabAddDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.log("HOME", "fabAddDocument", "tab:" + mTabLayout.getSelectedTabPosition());
                Intent i = new Intent(getContext(), AddDocumentOneActivity.class);
                startActivity(i);
            }
        });
        setUpTabs();
        mSearchListener = new OnSearchListener();

        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_layout);
        tvLastSync = (TextView) mView.findViewById(R.id.textViewLastSync);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Without this flag onCreateOptionsMenu would not be called and the search view would
        // never be set up.
        setHasOptionsMenu(true);
        // Created in onCreate, so the handler posts to the thread's looper and the search logger
        // runs there.
        mHandler = new Handler();
        mRunnableSearchLog = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(mSearchQuery)) {
                    EventLogger.log("HOME", "search", "q:" + mSearchQuery);
                }
            }
        };
        mUpdateReceiver = new UpdateReceiver();
        callBackDoctor = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, final Bundle data) {
                return new SQLCursorLoader(getActivity()) {
                    @Override
                    public Cursor loadInBackground() {
                        // mPatient must be set before the loader starts; updateProfileInfoUI sets
                        // it before calling refresh. The bundle from refresh is never null, so the
                        // empty-string fallback only covers other callers.
                        return db.getDoctor(data != null ? data.getString("search") : "", mPatient.getId());
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // The first result creates the adapter and attaches it; later results only swap
                // the cursor, so the list keeps its adapter across searches.
                if (mDoctorsAdapter == null) {
                    mDoctorsAdapter = new DoctorsAdapter((BaseActivity) getActivity(), data);
                    lvDoctors.setAdapter(mDoctorsAdapter);
                } else {
                    mDoctorsAdapter.swapCursor(data);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Clears the cursor from the adapter when the loader is reset; the adapter may
                // still be null if no load finished.
                if (mDoctorsAdapter != null) {
                    mDoctorsAdapter.swapCursor(null);
                }
            }
        };
        callBackReport = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, final Bundle data) {
                return new SQLCursorLoader(getActivity()) {
                    @Override
                    public Cursor loadInBackground() {
                        // Same search text and patient id as the doctor loader, so both tabs
                        // always show the same filter.
                        return db.getReports(data != null ? data.getString("search") : "", mPatient.getId());
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                if (mReportsAdapter == null) {
                    mReportsAdapter = new ReportsAdapter((BaseActivity) getActivity(), data);
                    lvReports.setAdapter(mReportsAdapter);
                } else {
                    mReportsAdapter.swapCursor(data);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                if (mReportsAdapter != null) {
                    mReportsAdapter.swapCursor(null);
                }
            }
        };
        // Matches the first tab, which TabLayout selects when it is added.
        lvDoctors.setVisibility(View.VISIBLE);
        lvReports.setVisibility(View.GONE);
        super.onCreate(savedInstanceState);
    }

    void setUpTabs() {
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView tv1 = (TextView) layoutInflater.inflate(R.layout.layout_tab, mTabLayout, false);
        tv1.setText(R.string.prescriptions);
        tv1.setGravity(Gravity.CENTER);
        // Tab order sets the positions used elsewhere: 0 for the doctor list, 1 for the report
        // list.
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(tv1));
        TextView tv2 = (TextView) layoutInflater.inflate(R.layout.layout_tab, mTabLayout, false);
        tv2.setText(R.string.reports);
        tv2.setGravity(Gravity.CENTER);
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(tv2));
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                EventLogger.log("HOME", "tab_switch", "tab:" + tab.getPosition());
                if (tab.getPosition() == 0) {
                    lvDoctors.setVisibility(View.VISIBLE);
                    lvReports.setVisibility(View.GONE);
                } else {
                    lvDoctors.setVisibility(View.GONE);
                    lvReports.setVisibility(View.VISIBLE);
                }
                // Slides the sync label back, as a scroll on the other list may have left it
                // hidden.
                showViews();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On a recreated view, the adapters built by earlier loads are reattached to the same list
        // views.
        if (mDoctorsAdapter != null) {
            lvDoctors.setAdapter(mDoctorsAdapter);
        }
        if (mReportsAdapter != null) {
            lvReports.setAdapter(mReportsAdapter);
        }
        // Restores the refresh indicator from the shared flag, for example after syncCompleted ran
        // while the view was gone.
        swipeRefreshLayout.setRefreshing(isSyncRunning);
        updateProgress();
        // Loads the active patient and triggers the first load or a reload of both lists.
        updateProfileInfoUI();
        return mView;
    }

    public void updateProfileInfoUI() {
        // getActivity is needed for the patient lookup, so nothing happens while the fragment is
        // not attached.
        if (isAdded()) {
            mPatient = ((PrivotiaApp) getActivity().getApplicationContext()).getActiveProfile();
            refresh();
        }
    }

    @Override
    public void onResume() {
        IntentFilter mintentFilter = new IntentFilter();
        mintentFilter.addAction("com.dalreren.privotia.DOCTOR_UPDATED");
        mintentFilter.addAction("com.dalreren.privotia.PATIENT_UPDATED");
        mintentFilter.addAction("com.dalreren.privotia.REPORT_UPDATED");
        // Paired with unregisterReceiver in onPause, so updates are only handled while the
        // fragment is resumed.
        getActivity().registerReceiver(mUpdateReceiver, mintentFilter);
        updateProgress();
        super.onResume();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mUpdateReceiver);
        super.onPause();
    }

    /**
     * While syncing, shows the syncing text plus only the nonzero pending counts; for example 3
     * doctors and 0 reports give syncing, the doctors label and 3, with no report part. Otherwise
     * it shows the last sync time.
     */
    void updateProgress() {
        if (isSyncRunning) {
            String sync = getString(R.string.syncing);
            String docToSync = String.valueOf(db.getDoctorsCountWhosePrescriptionsAreNotDownloaded());
            if (!docToSync.equals("0")) {
                sync = sync + " " + getString(R.string.doctors_) + " " + docToSync;
            }
            String reportToSync = String.valueOf(db.getReportsCountWhosePagesAreNotDownloaded());
            if (!reportToSync.equals("0")) {
                sync = sync + " " + getString(R.string.reports_) + " " + reportToSync;
            }
            tvLastSync.setText(sync);
        } else {
            // A stored last-sync time of 0 is shown as a failed sync rather than formatted as a
            // time.
            if (AppPreferences.getLastSyncPatientDevice() == 0) {
                tvLastSync.setText(R.string.last_sync_failed);
            } else {
                tvLastSync.setText(String.format(getString(R.string.last_sync), Utils.formatLastSyncTime(AppPreferences.getLastSyncPatientDevice())));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home, menu);
        mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        mSearchView.setOnQueryTextListener(mSearchListener);
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing restores the tabs, sync label, add button and notifications item
                // hidden on expand; returning true lets the collapse go ahead.
                EventLogger.log("HOME", "search", "collaps");
                mTabLayout.setVisibility(View.VISIBLE);
                tvLastSync.setVisibility(View.VISIBLE);
                fabAddDocument.setVisibility(View.VISIBLE);
                menu.findItem(R.id.action_notifications).setVisible(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                EventLogger.log("HOME", "search", "expand");
                mTabLayout.setVisibility(View.GONE);
                // INVISIBLE rather than GONE, so the label keeps its space in the layout while
                // search is open.
                tvLastSync.setVisibility(View.INVISIBLE);
                fabAddDocument.setVisibility(View.GONE);
                menu.findItem(R.id.action_notifications).setVisible(false);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the drawer and hides the add button; returning false leaves the item unconsumed.
        if (item.getItemId() == R.id.menu_search) {
            ((MainActivity) getActivity()).closeDrawer();
            fabAddDocument.setVisibility(View.GONE);
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selected tab decides which adapter the position belongs to, since both lists share
        // this listener.
        if (mTabLayout.getSelectedTabPosition() == 0) {
            EventLogger.log("HOME", "doctor_click", "id:" + mDoctorsAdapter.getDoctorId(position));
            Intent i = new Intent(getActivity(), AppointmentFollowupActivity.class);
            i.putExtra("doctor_id", mDoctorsAdapter.getDoctorId(position));
            i.putExtra("doctor_type", mDoctorsAdapter.getDoctorType(position));
            i.putExtra("is_prescription", true);
            // The fragment starts the child, so its result reaches this fragment's onActivityResult.
            startActivityForResult(i, REQ_PRESCRIPTION);
        } else {
            EventLogger.log("HOME", "report_click", "id:" + mReportsAdapter.getReportId(position));
            Intent i = new Intent(getActivity(), PrescriptionActivity.class);
            i.putExtra("report_id", mReportsAdapter.getReportId(position));
            // The report screen gets is_prescription false; the doctor branch sets it to true.
            i.putExtra("is_prescription", false);
            startActivityForResult(i, REQ_REPORT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only on RESULT_OK from one of the two request codes; any other result leaves the
        // lists as they are.
        if ((requestCode == REQ_REPORT || requestCode == REQ_PRESCRIPTION) && resultCode == Activity.RESULT_OK) {
            refresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Relies on onCreateOptionsMenu having set mSearchView; setting the view iconified closes the
     * search field.
     */
    public void cancelSearch() {
        if (!mSearchView.isIconified()) {
            mSearchView.setIconified(true);
        }
    }

    public void refresh() {
        Bundle bundle = new Bundle();
        bundle.putString("search", mSearchQuery);
        // Each non-empty query cancels the pending log and schedules a new one; the runnable reads
        // mSearchQuery when it runs, so typing "ab" quickly logs only "ab". An empty query leaves
        // any pending post, which then logs nothing.
        if (!TextUtils.isEmpty(mSearchQuery)) {
            mHandler.removeCallbacks(mRunnableSearchLog);
            mHandler.postDelayed(mRunnableSearchLog, 1000);
        }
        if (!isCursorInitilized) {
            getLoaderManager().initLoader(0, bundle, callBackDoctor);
            getLoaderManager().initLoader(1, bundle, callBackReport);
        } else {
            getLoaderManager().restartLoader(0, bundle, callBackDoctor);
            getLoaderManager().restartLoader(1, bundle, callBackReport);
        }
        isCursorInitilized = true;
    }

    /**
     * The flag is always cleared, so onCreateView shows the right state later; the view and loader
     * updates need the activity, so they run only while attached.
     */
    public void syncCompleted() {
        isSyncRunning = false;
        if (isAdded()) {
            swipeRefreshLayout.setRefreshing(false);
            updateProgress();
            refresh();
        }
    }

    @Override
    public void onRefresh() {
        // Sets the flag first so updateProgress shows pending counts; the sync itself runs in
        // PrivotiaService, and syncCompleted reports its end.
        isSyncRunning = true;
        updateProgress();
        Intent serviceIntent = new Intent(getActivity(), PrivotiaService.class);
        serviceIntent.setAction("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT");
        getActivity().startService(serviceIntent);
    }

    private void hideViews() {
        // Moves the sync label down by its own height, out of view, speeding up as it goes.
        tvLastSync.animate().translationY(tvLastSync.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();
    }

    private void showViews() {
        // Returns the label to its laid-out position, slowing down as it arrives.
        tvLastSync.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
    }

    class ListOnScrollListener implements AbsListView.OnScrollListener {
        private int mLastFirstVisibleItem;
        /**
         * Kept from the last position change, so a scroll event with no position change keeps the
         * previous direction.
         */
        private boolean mIsScrollingUp;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Reads the list of the selected tab rather than the view argument.
            int listViewFirstVisibleItem = 0;
            if (mTabLayout.getSelectedTabPosition() == 0) {
                listViewFirstVisibleItem = lvDoctors.getFirstVisiblePosition();
            } else {
                listViewFirstVisibleItem = lvReports.getFirstVisiblePosition();
            }
            // A higher first-visible position means the list moved toward later rows; for example
            // a last value of 5 and a current value of 3 set scrolling up.
            if (listViewFirstVisibleItem > mLastFirstVisibleItem) {
                mIsScrollingUp = false;
            } else if (listViewFirstVisibleItem < mLastFirstVisibleItem) {
                mIsScrollingUp = true;
            }

            mLastFirstVisibleItem = listViewFirstVisibleItem;
            // At rest after scrolling up the label slides back; when flinging or at rest after
            // scrolling down it hides; during a touch drag it stays where it is.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && mIsScrollingUp) {
                showViews();
            } else if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                hideViews();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Do nothing
        }
    }

    class OnSearchListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submitting does nothing more, as the lists already follow every text change.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Every keystroke stores the text and restarts both loaders with it, which also
            // reschedules the search log.
            mSearchQuery = s;
            refresh();
            return true;
        }
    }

    class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the doctor, patient or report update actions reloads both lists and refreshes
            // the sync text.
            refresh();
            updateProgress();
        }
    }
}
