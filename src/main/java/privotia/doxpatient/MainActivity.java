/*
 * Hosts the signed-in main screen: a navigation drawer whose rows call back into onClick, and a
 * single container whose fragment displayFragment swaps by screen constant. onCreate first sends
 * an incomplete profile to sign-up and finishes. Otherwise it builds the drawer, registers a
 * receiver for sync-complete and profile-updated broadcasts, starts the background service, shows
 * home and routes any notification carried by the launching intent. currentScreen and the reused
 * mHomeFragment are shared by navigation, back handling and the receiver, which onDestroy
 * unregisters. Sign-out runs an AsyncTask that deletes the device on the server, clears
 * preferences, database and downloads, then opens login.
 */
package privotia.doxpatient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dalreren.privotia.adapters.NavDrawerListAdapter;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.fragments.AddProfileFragment;
import com.dalreren.privotia.fragments.HomeFragment;
import com.dalreren.privotia.fragments.SettingsFragment;
import com.dalreren.privotia.fragments.ShareHistoryFragment;
import com.dalreren.privotia.models.NotificationEx;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.net.SyncDeviceTask;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	DBAdapter db;
	
	Patient mPatient;
	
	NavDrawerListAdapter mDrawerAdapter = null;
	
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
 
	// slide menu items
    private ListView mDrawerList;
 
	/**
	 * Screen constant currently shown; -1 means none yet, so the first
	 * displayFragment(HOME_FRAGMENT) call in onCreate is never skipped by the same-screen check.
	 */
	private int currentScreen = -1;
	
	UpdateReceiver mUpdateReceiver = null;
	
	/**
	 * Kept across navigation so that returning home reuses one instance, while the other screens
	 * get a new fragment each time. Profile switches and UpdateReceiver also call into it
	 * directly.
	 */
	HomeFragment  mHomeFragment;
	
	/**
	 * Time of the last back press that showed the exit warning. It starts at creation time, so a
	 * back press on home within two seconds of start exits at once.
	 */
	long last_back_press=System.currentTimeMillis();
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Checked before any view setup: an incomplete profile sends the user to sign-up and
		// finishes, leaving db and the receiver null.
		boolean isNew = ((PrivotiaApp) getApplicationContext()).isProfileIncomplete();

		if (isNew) {
			Intent intent = new Intent(this, SignUpActivity.class);
			startActivity(intent);

			finish();
			return;
		}

		db = new DBAdapter(this);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		mDrawerAdapter = new NavDrawerListAdapter(getApplicationContext(), this);
		mDrawerList.setAdapter(mDrawerAdapter);
    
	
		mUpdateReceiver=new UpdateReceiver();
		
		// The two actions here must match the strings compared in UpdateReceiver.onReceive; the
		// receiver stays registered until onDestroy.
		IntentFilter filter = new IntentFilter();
	    filter.addAction("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT_COMPLETED");
	    filter.addAction("com.dalreren.privotia.PROFILE_UPDATED");
	    
	    registerReceiver(mUpdateReceiver,filter);
        
    	mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.app_name, R.string.app_name) {

			@Override
			public void onDrawerClosed(View view) {
				// collapse the profile list when the drawer closes
				mDrawerAdapter.isProfileList = false;
				mDrawerAdapter.notifyDataSetChanged();
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};

        mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Aligns the toggle's indicator with the drawer's current open or closed state.
		mDrawerToggle.syncState();
		
		startService(new Intent(this, PrivotiaService.class));
		
		displayFragment(HOME_FRAGMENT);
		
		// Sends the push token to the server only when a token exists and it has not yet been
		// marked as sent.
		if(!TextUtils.isEmpty(AppPreferences.getPushToken()) && !AppPreferences.isPushTokenSent()){
			new SyncDeviceTask( MainActivity.this ).execute();
		}

		handleNotifications(getIntent());
		db.copy_db();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		boolean callSuper = true;
		
		// The home/up button toggles the drawer and, on the home screen, cancels any search in
		// progress; returning true consumes the event so the superclass never sees it.
		if (item.getItemId() == android.R.id.home) {
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				EventLogger.log("MAIN", "menu", "open");
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
			if(currentScreen==HOME_FRAGMENT){
				mHomeFragment.cancelSearch();
			}
			callSuper = false;
		} else if (item.getItemId() == R.id.action_notifications) {
			EventLogger.log("MAIN", "option_menu", "notification");
			
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
			Intent intent = new Intent(getContext(), NotificationsActivity.class);
			startActivity(intent);
		}

		if (callSuper)
			return super.onOptionsItemSelected(item);
		else
			return true;
	}
	
	
	/**
	 * Returns true only when it actually closed an open drawer, which lets onBackPressed spend a
	 * back press on closing the drawer alone.
	 */
	public boolean closeDrawer(){
		
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			return true;
		}
		return false;
	}
 

	 @Override
	    protected void onNewIntent(Intent intent) {
	        // The new intent replaces the one the activity was started with, so the recents check
	        // reads this one's flags.
	        setIntent(intent);
	        handleNotifications(intent);
	        super.onNewIntent(intent);
	    }
	 
	 
	 /**
	  * Masks the launched-from-history flag out of the current intent's flags; when it is set,
	  * handleNotifications does nothing.
	  */
	 protected boolean wasLaunchedFromRecents() {
		    return (  (getIntent().getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)== Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
 	} 
	 
	 /**
	  * Reads a serialized NotificationEx from the "notification" extra and opens the matching
	  * screen with doctor id, patient id and doctor type. Appointments also drop the app's cached
	  * appointment list first. Other types, or notifications without details, are only logged.
	  */
	 void handleNotifications( Intent data ){
			
		 if(!wasLaunchedFromRecents() )
		 {
			
			 
			 NotificationEx notification = (NotificationEx) data.getSerializableExtra("notification");
			 if(notification==null){
				 EventLogger.log("MAIN", "handle_notification", "null");
				 return ;
			 }
			  
			 EventLogger.log("MAIN", "handle_notification", notification.getType());
			 
			 if(notification.isAppointment() && notification.getData().getDetails()!=null){
			 
				 ((PrivotiaApp)getApplicationContext()).setAppointments(null);
				 
				 Intent intent = new Intent(getContext(), AppointmentFollowupActivity.class);
				 
				 intent.putExtra("doctor_id", notification.getData().getDetails().getDoctorId());
				 intent.putExtra("patient_id", notification.getData().getDetails().getPatientId());
				 intent.putExtra("doctor_type", notification.getData().getDetails().getDoctorType());
				   
				 startActivity(intent);
			}
			else if(notification.isSmartPrescription() && notification.getData().getDetails()!=null){
				
				Intent intent=new Intent(getContext(), PrescriptionActivity.class);
				
				intent.putExtra("doctor_id", notification.getData().getDetails().getDoctorId());
				intent.putExtra("doctor_type", notification.getData().getDetails().getDoctorType());
				intent.putExtra("patient_id", notification.getData().getDetails().getPatientId());
				intent.putExtra("is_prescription", true);
				 
				startActivity(intent);
			}
				
		 }
	 }
	 

	/**
	 * These values are the case labels in displayFragment.
	 */
	private final static int HOME_FRAGMENT=0;
	private final static int ADD_PROFILE_FRAGMENT=1;
	private final static int SHARE_HISTORY_FRAGMENT=2;
	private final static int SETTINGS_FRAGMENT=3;
	
	/**
	 * Always closes the drawer first, then stops if pos is already shown. Otherwise it cancels a
	 * running home search, builds or reuses the fragment, sets the title and replaces the
	 * container's content. An unknown pos leaves the fragment unchanged but is still stored as
	 * currentScreen.
	 */
	void displayFragment(int pos){
		
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		} 
		
		if(pos==currentScreen)
			return;
		
		if(currentScreen==HOME_FRAGMENT){
			mHomeFragment.cancelSearch();
		}
		
		Fragment fragment=null;
	    switch(pos)
		{
			case HOME_FRAGMENT:{
						if(mHomeFragment==null){
						 mHomeFragment = HomeFragment.createInstance();
						}
						fragment=mHomeFragment;
						setTitle(getString(R.string.app_name_home));
			
					}
					break;
			
			case ADD_PROFILE_FRAGMENT:fragment = AddProfileFragment.createInstance();
					setTitle(getString(R.string.add_a_profile));
				break;
				
			case SHARE_HISTORY_FRAGMENT:fragment=ShareHistoryFragment.createInstance();
					setTitle(getString(R.string.share_history));
				break;
				
			case SETTINGS_FRAGMENT: fragment = SettingsFragment.createInstance();
					setTitle(getString(R.string.setings));
				break;
		}
	
	
		if (fragment != null) {
			// Insert the fragment by replacing any existing fragment
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();
	 
			mDrawerLayout.closeDrawer(mDrawerList);
			
		}
		currentScreen=pos;
	}
	
	@Override
	protected void onDestroy() {
	 
		// Not registered when onCreate sent an incomplete profile to sign-up.
		if (mUpdateReceiver != null)
			unregisterReceiver(mUpdateReceiver);
		super.onDestroy();
	}
	
	/**
	 * Handles clicks from the drawer's views, since the adapter was given this activity as its
	 * listener. Menu rows navigate by screen constant; the profile header and profile rows refresh
	 * the adapter's menu state.
	 */
	@Override
	public void onClick(View v) {
		

		if (v.getId() == R.id.textViewHome) {
			
			EventLogger.log("MAIN", "Menu", "home");
			
			displayFragment(HOME_FRAGMENT);
		} else if (v.getId() == R.id.textViewAddProfile) {
			
			EventLogger.log("MAIN", "Menu", "add_profile");
			
			displayFragment(ADD_PROFILE_FRAGMENT);
		
		} else if (v.getId() == R.id.textViewShareHistory) {
			
			EventLogger.log("MAIN", "Menu", "history");
			
			displayFragment(SHARE_HISTORY_FRAGMENT);
		} else if (v.getId() == R.id.textViewSettings) {
			
			EventLogger.log("MAIN", "Menu", "settings");
			
			displayFragment(SETTINGS_FRAGMENT);
		} else if (v.getId() == R.id.relativeLayoutProfile) {
		 
			mDrawerAdapter.updateMenuState();
			mDrawerAdapter.notifyDataSetChanged();
		    
		} else if (v.getId() == R.id.relativeLayoutDrawer) {
			
			// Logs the profile id that was active before the switch; the new id comes from the
			// Patient stored in the row's tag.
			EventLogger.log("MAIN", "Menu", "profile_switch:"+AppPreferences.getActiveProfileId());
			
			AppPreferences.setActiveProfileId(((Patient)v.getTag()).getId());
			mDrawerAdapter.updateMenuState();
			mDrawerAdapter.notifyDataSetChanged();
			
			mHomeFragment.updateProfileInfoUI();
			
			displayFragment(HOME_FRAGMENT);
			closeDrawer();
		} else if (v.getId() == R.id.imageViewMasterProfilePic
				|| v.getId() == R.id.imageViewProfilePic) {
			
			EventLogger.log("MAIN", "Menu", "profile_view:"+AppPreferences.getActiveProfileId());
			
			// A profile row's picture opens its tagged profile; the header picture, the active one.
			mPatient = v.getId() == R.id.imageViewProfilePic ? (Patient) v.getTag() : ((PrivotiaApp) getApplicationContext()).getActiveProfile();
			Intent intent = new Intent(this, PatientProfileActivity.class);
			intent.putExtra("patient_id", mPatient.getId());
			startActivity(intent);
			
			closeDrawer();
		}
	}
	
	/**
	 * Back first closes an open drawer, then returns to home from any other screen; on home it
	 * takes two presses within 2000 ms to exit. Example: presses at t=5000 and t=6500 exit, since
	 * 1500 is not above 2000, while presses at t=5000 and t=7500 only show the warning again.
	 */
	@Override
	public void onBackPressed() {
		
		if(!closeDrawer()){
			if (!(currentScreen==HOME_FRAGMENT)) {
				displayFragment(HOME_FRAGMENT);			
			}else{
			
			 if( System.currentTimeMillis()-last_back_press>2000 ){
				 Utils.showToast(this, R.string.app_exit_warning);
				 last_back_press = System.currentTimeMillis();
			 }else{
				 EventLogger.log("MAIN", "exit_app", "back_press");
				 super.onBackPressed(); 
			 }
		  }
		}
	  
	}
	

	public void signOut(){
		new SignOut().execute();
	}
	 
	class SignOut extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			showProgressDialog("Signing out. Please wait..");
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Any exception from the server call is caught, so local data is cleared whether or
			// not the device delete succeeds.
			try{ ApiClient.devicesDelete(AppPreferences.getServerDeviceId());}
			catch (Exception e) {
			}
			// Preferences, database and downloaded files are cleared on the background thread;
			// login starts only afterwards, in onPostExecute.
			AppPreferences.clear(getContext());
			db.clearAll();
			((PrivotiaApp) getApplicationContext()).clearDownloadDirectory();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgressDialog();
			startActivity( new Intent(MainActivity.this, LoginActivity.class) );
			finish();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Reacts to the two actions registered in onCreate. Sync completion goes to the home fragment,
	 * with any error extra shown as a toast. A profile update refreshes home only while it is
	 * attached, and always redraws the drawer.
	 */
	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		  
			if(intent.getAction().equals("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT_COMPLETED")){
				
				if(mHomeFragment!=null){
					mHomeFragment.syncCompleted();
					
					 if(intent.hasExtra("error"))
					  {
						  Utils.showToast(MainActivity.this, intent.getStringExtra("error"));
					  }
				}
			}else if(intent.getAction().equals("com.dalreren.privotia.PROFILE_UPDATED")){
				
				if(mHomeFragment!=null && mHomeFragment.isAdded() ){
					mHomeFragment.updateProfileInfoUI();
				}
				mDrawerAdapter.notifyDataSetChanged();
			}
		}
	}
 
}
