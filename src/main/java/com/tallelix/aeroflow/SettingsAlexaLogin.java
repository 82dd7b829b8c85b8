/*
 * Lets the user sign in with an Amazon account, then push this installation's climate zones to an
 * Alexa server or ask that server to delete them. Sign-in goes through the Amazon authorization
 * library in two ways: the login button triggers an interactive authorize whose result reaches the
 * listener registered on requestContext, and onStart silently asks for a stored token. Both ways
 * end in fetchUserProfile, which posts message 45 so the handler shows the user name. Sync and
 * delete requests run in SendDeviceAsyncTask off the UI thread and report outcomes as integer
 * codes, which IncomingHandler passes to handleMessage on the UI thread.
 */
package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.tallelix.aeroflow.comms.AlexaConnection;
import com.tallelix.aeroflow.comms.Alexa_Json;
import com.tallelix.aeroflow.comms.Alexa_Response;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsAlexaLogin extends Activity{

	// Debugging...
	private static final String LOG_TAG = "AlexaLogin";

	/**
	 * TV_amazon_state is the in-progress label, visible from a login click until setUILogged runs;
	 * TV_amazonUser receives the profile name in message 45.
	 */
	private TextView TV_amazon_state, TV_amazonUser;
	private ImageButton B_login;
	private Button B_sync_devices, B_logout, B_del_this, B_del_all;
	/**
	 * setUILogged always shows exactly one of these two scroll views.
	 */
	private ScrollView SV_login, SV_logout;

	/**
	 * Created in onCreate for the activity's whole life and forwarded from onResume, so that
	 * pending authorization results reach the listener registered on it.
	 */
	private RequestContext requestContext;
	/**
	 * Set only by a successful profile fetch. AmazonID is the user key in every add and delete
	 * request, and a delete reply must echo it in rst.
	 */
	private String AmazonUserName;
	private String AmazonID;
	/**
	 * Failed add requests in the current sync. It is incremented by the task and reset by
	 * message 0 or 21.
	 */
	int erroredDevices = 0;

	/**
	 * IDs passed to showDialog; onCreateDialog builds the matching confirmation, and the activity
	 * reuses that dialog on later calls.
	 */
	private static final int DIALOG_CONFIRM_DEL_THIS = 1;
	private static final int DIALOG_CONFIRM_DEL_ALL = 2;
	private static final int DIALOG_CONFIRM_LOGOUT = 3;

	private NexhoApplication mApplication = null;

	private ArrayList<Zone> mZones;
	/**
	 * Fixed to the climate module type in onCreate, so getZones reads the Module and Zone tables
	 * rather than the load tables.
	 */
	private int mModuleType;
	/**
	 * Receives every result code; it is created before any button listener exists, so no task can
	 * post to a null handler.
	 */
	private IncomingHandler mInHandler;
	private AlertDialog.Builder mAlertBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Listener para el proceso de autorizacion de la APP
		requestContext = RequestContext.create(this);
		// Each view change in these callbacks is posted through runOnUiThread, so the callbacks
		// work whatever thread the library calls them on.
		requestContext.registerListener(new AuthorizeListener() {
			/* Authorization was completed successfully. */
			@Override
			public void onSuccess(AuthorizeResult result) {
				SettingsAlexaLogin.this.runOnUiThread(new Runnable() {
					public void run() {
						setUILogged(true);
					}
				});
				// Success alone does not show the user name; the name comes from this profile
				// fetch and message 45.
				fetchUserProfile();
			}

			/* There was an error during the attempt to authorize the application. */
			@Override
			public void onError(AuthError ae) {

				SettingsAlexaLogin.this.runOnUiThread(new Runnable() {
					public void run() {
						showAuthToast("Error during authorization.  Please try again.");
						setUILogged(false);
					}
				});

			}

			/* Authorization was cancelled before it could be completed. */
			@Override
			public void onCancel(AuthCancellation cause) {

				SettingsAlexaLogin.this.runOnUiThread(new Runnable() {
					public void run() {
						showAuthToast("Authorization cancelled");
						setUILogged(false);
					}
				});

			}
		});

		// Window features must be requested before setContentView or the framework throws, and the
		// custom title layout can only be applied after the content is set.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.settings_alexa_login);

		// Set up our custom title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,	R.layout.custom_title);

		TextView TextViewTitle = (TextView) findViewById(R.id.textTitle);
		TextViewTitle.setText(R.string.SettingsAlexaLogin_title);

		createAlertDialog();

		B_login = (ImageButton) findViewById(R.id.B_login);
		B_sync_devices = (Button) findViewById(R.id.B_sync_devices);
		B_del_this = (Button) findViewById(R.id.B_del_this);
		B_del_all = (Button) findViewById(R.id.B_del_all);
		TV_amazon_state = (TextView) findViewById(R.id.TV_amazon_state);
		TV_amazonUser = (TextView) findViewById(R.id.TV_amazonUser);
		B_logout = (Button) findViewById(R.id.B_logout);
		SV_login = (ScrollView) findViewById(R.id.SV_login);
		SV_logout = (ScrollView) findViewById(R.id.SV_logout);

		mApplication = ((NexhoApplication) getApplication());
		mZones = new ArrayList<Zone>();
		mModuleType = Constants.CLIMATIZACION_CODE;
		// Replaces the empty list above. getZones returns null on any database error, and
		// sendDevicesToAlexaServer then does nothing.
		mZones = getZones();

		mInHandler = new IncomingHandler(this);

		B_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label stays visible until one of the listener callbacks calls setUILogged.
				B_login.setVisibility(View.GONE);
				TV_amazon_state.setVisibility(View.VISIBLE);

				// Requests the profile and user ID scopes; the outcome arrives at the
				// requestContext listener, not here.
				AuthorizeRequest authrequest = new AuthorizeRequest.Builder(requestContext)
				.addScopes(ProfileScope.profile(), ProfileScope.userId())
				.build();
				AuthorizationManager.authorize(authrequest);
			}

		});

		B_sync_devices.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendDevicesToAlexaServer();
		}});

		B_logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_LOGOUT);
			}
		});

		B_del_this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_DEL_THIS);
			}
		});

		B_del_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_DEL_ALL);
			}
		});

	}

	/**
	 * Every call restores the login button and hides the progress label. logged true shows
	 * SV_logout, and false shows SV_login.
	 */
	private void setUILogged(boolean logged) {
		// Set the UI controls to the proper state depending on whether a user is logged in
		// to a logged out state
		B_login.setVisibility(View.VISIBLE);
		TV_amazon_state.setVisibility(View.GONE);
		SV_login.setVisibility(logged?View.GONE:View.VISIBLE);
		SV_logout.setVisibility(logged?View.VISIBLE:View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestContext.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The silent token check uses these scopes. A non-null token means a session exists, so
		// the profile is fetched and the logged-in view follows through message 45. With no token
		// or an error, the login view is left unchanged.
		final Scope[] SCOPES = {
				ProfileScope.profile(), ProfileScope.postalCode()
		};
		try{
			AuthorizationManager.getToken(this, SCOPES, new Listener<AuthorizeResult, AuthError>() {
				/* Authorization completed successfully. */
				@Override
				public void onSuccess(AuthorizeResult result) {
					if (result.getAccessToken() != null) {
						fetchUserProfile();
					}
				}
				/* There was an error during the attempt to get the token. */
				@Override
				public void onError(AuthError ae) {
					// Do nothing
				}
			});
		}catch (Exception e){
			// Any exception from the library lands here: the login button and progress label are
			// hidden so no login can start, and the cause is logged.
			TV_amazon_state.setVisibility(View.GONE);
			B_login.setVisibility(View.GONE);
			Log.e(LOG_TAG, "*** (START) Amazon: Alexa AuthorizationManager ERROR - La APP tiene que estar firmada");

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Every confirmation is non-cancelable, so the user must answer. Yes starts the matching
		// task or the logout, and No only closes the dialog.
		switch(id) {
		case DIALOG_CONFIRM_DEL_THIS:
			try{
				dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.SettingsAlexaLogin_delThis_title)
				.setMessage(R.string.SettingsAlexaLogin_delThis_message)
				.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DEL_THIS removes only this installation's devices, identified by the IDU
						// stored in Prefs.
						new SendDeviceAsyncTask().execute("DEL_THIS");

					}
				})
				.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}})
					.create();
			}catch(WindowManager.BadTokenException e){
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
				// If the window token is bad, the base class implementation supplies the dialog
				// instead.
				dialog = super.onCreateDialog(id);	//TODO mejorar el control
			}
			break;
		case DIALOG_CONFIRM_DEL_ALL:
			try{
				dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.SettingsAlexaLogin_delAll_title)
				.setMessage(R.string.SettingsAlexaLogin_delAll_message)
				.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new SendDeviceAsyncTask().execute("DEL_ALL");

					}
				})
				.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}})
					.create();
			}catch(WindowManager.BadTokenException e){
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
				dialog = super.onCreateDialog(id);	//TODO mejorar el control
			}
			break;
		case DIALOG_CONFIRM_LOGOUT:
			try{
				dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.SettingsAlexaLogin_logout_title)
				.setMessage(R.string.SettingsAlexaLogin_logout_message)
				.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logout goes through the handler as message 46, so the UI reset and the
						// sign-out call happen in handleMessage.
						mInHandler.sendEmptyMessage(46);
					}
				})
				.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}})
					.create();
			}catch(WindowManager.BadTokenException e){
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
				dialog = super.onCreateDialog(id);	//TODO mejorar el control
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/* Fetch User Profile information */
	private void fetchUserProfile() {
		// On success, the ID and name are stored before message 45 is posted, so the handler reads
		// fresh values. On error, the view returns to logged out.
		User.fetch(this, new Listener<User, AuthError>() {
			/* fetch completed successfully. */
			@Override
			public void onSuccess(User user) {
				AmazonID = user.getUserId();
				AmazonUserName = user.getUserName();
				mInHandler.sendEmptyMessage(45);

			}

			/* There was an error during the attempt to get the profile. */
			@Override
			public void onError(AuthError ae) {

				SettingsAlexaLogin.this.runOnUiThread(new Runnable() {
					public void run() {
						setUILogged(false);
						Toast toast = Toast.makeText(getApplicationContext(), "Error retrieving profile information.\nPlease log in again", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});

			}
		});
	}

	private void sendDevicesToAlexaServer(){

		// mZones is null only when getZones failed. An empty list still starts the task, which
		// then sends nothing and posts no result.
		if (mZones != null){
			new SendDeviceAsyncTask().execute("ADD");
		}
	}

	/** Obtengo las Zones definidas con el tipo local = 199 */
	private ArrayList<Zone> getZones(){
		// Two passes: first the associated zone codes of all modules of mModuleType, then one name
		// lookup per code. For modules tied to zones 3 and 5, the result is Zone(3, name of 3) and
		// Zone(5, name of 5).
		Cursor c = null;
		ArrayList<Zone> zones = null;
		List<Integer> codes = null;
		String projection = "name";
		SQLiteDatabase db = mApplication.getDb();

		try {
			//cargo todos los zone_codes que tienen modulos del tipo clima

			if (mModuleType == Constants.CARGAS_CODE ){
				// The order "1 ASC" sorts by the first selected column, id.
				c = db.query("ModuleLoad", new String[]{"id", "associatedZone"}, "moduleType = " + mModuleType, null, null, null, "1 ASC");
			} else {
				c = mApplication.getDb().query("Module", new String[]{"id", "associatedZone"}, "moduleType = " + mModuleType, null, null, null, "1 ASC");
			}

			// Column 1 is associatedZone, so the codes come from that column.
			codes = Constants.getIntegerList(c, 1, true);
			zones = new ArrayList<Zone>();

			if(codes != null){

				for(int zone_code : codes){

					// The previous cursor is closed before c is reassigned; the finally block
					// closes the last one.
					c.close();
					if (mModuleType == Constants.CARGAS_CODE ){
						c = db.query("ZoneLoad", new String[]{projection}, "identifier = " + zone_code, null, null, null, null);
					} else {
						c = mApplication.getDb().query("Zone", new String[]{projection}, "identifier = " + zone_code, null, null, null, null);
					}

					// Only the first row matching the identifier supplies the name.
					c.moveToFirst();
					zones.add(new Zone(zone_code, c.getString(c.getColumnIndex("name"))));
				}

			}

}catch (Exception e){
	e.printStackTrace();
	// Null tells the caller that no zones are available; the finally block still closes the
	// cursor.
	return null;
}finally{
	if(c!=null)
		c.close();
}

		return zones;
}

private void createAlertDialog(){

	// Built once and reused: handleMessage sets the title and message on this builder before each
	// show, and each show creates a new dialog. The OK button only closes it.
	mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
	mAlertBox.setPositiveButton(R.string.ok_alertbox,
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	});

}

/**
 * The single string parameter selects the operation: ADD, DEL_THIS or DEL_ALL. A non-null Integer
 * result is forwarded to the handler as a message code.
 */
private class SendDeviceAsyncTask extends AsyncTask<String, Void, Integer> {

	/**
	 * Shown in onPreExecute and dismissed in onPostExecute. It cannot be cancelled, so the user
	 * waits for the requests to finish.
	 */
	private ProgressDialog dialog = new ProgressDialog(SettingsAlexaLogin.this, R.style.MyDialogTheme);

	@Override
	protected void onPreExecute() {
		dialog.setMessage(SettingsAlexaLogin.this.getString(R.string.sending_consigment));
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {

		Alexa_Json mAlexaJson;
		Alexa_Response mAlexaResp;

		switch (params[0]){

		case "ADD":

			Zone mZone;
			// Zones are sent in list order, and zonePosition carries each zone's 0-based index, so
			// three zones go out with positions 0, 1 and 2.
			Iterator<Zone> it = mZones.iterator();
			AlexaConnection connection = new AlexaConnection();
			int zonePosition = 0;
			while (it.hasNext()) {
				mZone = it.next();
				int nDev = mApplication.getDbHelper().getNumberOfModules(mModuleType, mZone.getCode());
				// A zone without modules ends the run at once with 21. Requests for earlier zones
				// stay sent, and later zones are skipped: for zones A with 2 modules, then B with
				// 0, then C, only A is sent.
				if (nDev <= 0){
					return 21;	//devuelvo error
				}
				mAlexaJson = new Alexa_Json();
				int mIdServer = mApplication.getNodeServerInUse();
				// Integer.parseInt needs the stored IDU to be a decimal integer. The module type
				// sent is always the climate code, and the manufacturer and description come from
				// string resources.
				String json = mAlexaJson.addDevice(AmazonID, Integer.parseInt(Prefs.getIdu(SettingsAlexaLogin.this)), Constants.CLIMATIZACION_CODE, mZone, nDev,
						getResources().getString(R.string.SettingsAlexaLogin_manufacturer), getResources().getString(R.string.SettingsAlexaLogin_description_clima), mIdServer,zonePosition);
				zonePosition++;
				// Requests go out one at a time and block this background thread until each reply
				// or failure.
				mAlexaResp = connection.sendtoAlexaandRcvResp(json);
				if(mAlexaResp == null){
					// A null response means the request got no reply.
					erroredDevices++;
				} else
					if(!mAlexaResp.getRst().equals("ASOK")){
					erroredDevices++;
				}
			}
			// After the loop, any failures post message 0 once, which shows the error alert and
			// resets the counter. A run without failures shows nothing.
			if(erroredDevices>0){
				mInHandler.sendEmptyMessage(0);
			}
			break;
		case "DEL_THIS":
		case "DEL_ALL":
			String json;
			mAlexaJson = new Alexa_Json();

			if(params[0].equals("DEL_ALL")){
				json = mAlexaJson.DelAll(AmazonID, 1);	// IDM = 1
			}else{
				int IDD = Integer.parseInt(Prefs.getIdu(SettingsAlexaLogin.this));
				json = mAlexaJson.DelThis(AmazonID, IDD, 1);
			}
			// Both delete kinds share this send and check. DEL_ALL targets every device of the
			// Amazon user, and DEL_THIS targets only the IDU from Prefs.
			AlexaConnection connection2 = new AlexaConnection();

			mAlexaResp = connection2.sendtoAlexaandRcvResp(json);
			if (mAlexaResp == null){ //Error
				return 3;
			}else{
				// Either DEL or DELALL is accepted for both request kinds. Any other rst, idm or
				// command returns 3, the delete-error alert.
				if(mAlexaResp.getRst().equals(AmazonID) && mAlexaResp.getIdm()==1 && (mAlexaResp.getCmd().equals("DEL") || mAlexaResp.getCmd().equals("DELALL"))){ //controlo si ha borrado bien
				}else{
					return 3;
				}
			}

			break;
		}

		// A sync or a delete that finishes returns null, so onPostExecute posts nothing. Add errors
		// were already sent to the handler after the loop; a failed delete returned 3 above.
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		try{
			if(dialog.isShowing())
				dialog.dismiss();
		}catch(IllegalArgumentException e){
			Log.e(LOG_TAG, "SendDeviceAsyncTask", e);
		}

		if(result != null)
			mInHandler.sendEmptyMessage(result);

		super.onPostExecute(result);
	}

}

/**
 * Holds the activity only through a WeakReference, so queued messages do not keep a finished
 * activity alive. Messages that arrive after it is collected are dropped.
 */
static class IncomingHandler extends Handler{

	private final WeakReference<SettingsAlexaLogin> mActivity;

	IncomingHandler (SettingsAlexaLogin activity){

		mActivity = new WeakReference<SettingsAlexaLogin>(activity);
	}

	@Override
	public void handleMessage(Message msg) {

		SettingsAlexaLogin activity = mActivity.get();

		if(activity != null){
			activity.handleMessage(msg);
		}
	}
};

/**
 * Message codes: 0 and 21 (a zone without modules stopped the sync) show the add-error alert and
 * reset the counter, 1 counts one failed request, 2 re-shows the alert with its last title and
 * message, 3 shows the delete-error alert, 45 shows the fetched profile, 46 performs
 * the confirmed logout. A BadTokenException raised while showing a dialog is caught so the app
 * does not crash.
 */
private void handleMessage(Message msg){

	try{
		switch (msg.what)
		{

		case 21:
		case 0:
			erroredDevices = 0;
			mAlertBox.setTitle(R.string.SettingsAlexaLogin_addDevicesProgress);
			mAlertBox.setMessage(R.string.SettingsAlexaLogin_addDevicesProgressError);
			mAlertBox.show();
			break;
		case 1:
			erroredDevices++;
			break;
		case 2:
			mAlertBox.show();
			break;
		case 3:
			mAlertBox.setTitle(R.string.error);
			mAlertBox.setMessage(R.string.op_err);
			mAlertBox.show();
			break;
		case 45:
			// Shows the name stored by fetchUserProfile, then switches to the logged-out panel
			// view, SV_logout.
			TV_amazonUser.setText(AmazonUserName);
			TV_amazon_state.setVisibility(View.GONE);
			setUILogged(true);
			break;
		case 46:
			TV_amazon_state.setVisibility(View.VISIBLE);
			setUILogged(false);
			try{
				// The sign-out result is ignored either way, and the UI was already set to logged
				// out before the call, so the user sees logged out even if sign-out fails.
				AuthorizationManager.signOut(this, new Listener<Void, AuthError>() {
					/* signOut completed successfully. */
					@Override
					public void onSuccess(Void response) {
						// Do nothing
					}

					/* There was an error during signOut. */
					@Override
					public void onError(AuthError ae) {
						// Do nothing
					}
				});}catch (Exception e){
					// As in onStart, a library exception hides the login controls and is logged.
					TV_amazon_state.setVisibility(View.GONE);
					B_login.setVisibility(View.GONE);
					Log.e(LOG_TAG, "*** (SIGNOUT) Amazon: Alexa AuthorizationManager ERROR - La APP tiene que estar firmada");

				}

				break;
		}
	}catch(WindowManager.BadTokenException e){
		Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
	}
}

/**
 * Uses the application context and centers the toast, as the profile-error toast in
 * fetchUserProfile does.
 */
private void showAuthToast (String message) {
	Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);

	toast.setGravity(Gravity.CENTER, 0, 0);
	toast.show();
}

}
