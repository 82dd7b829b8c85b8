/*
 * Shows help and device information: app version, web links, connection address and port, and
 * firmware and installation identifiers. onCreate checks the application state first. If the
 * installation is wrong or communications are blocked, it shows an alert and skips the device
 * query. Otherwise it shows the address and port and starts QueryAsyncTask, which sends an "OPF/"
 * query off the UI thread. It stores the reply fields in activity fields and passes a result code
 * through IncomingHandler to handleMessage, which fills in the views.
 */
package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelix.aeroflow.comms.UDPConnection;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;

import java.lang.ref.WeakReference;

public class HelpActivity extends Activity {

	private String LOG_TAG = "HelpActivity";
	private NexhoApplication mApplication = null;

	// AlertBox
	private AlertDialog.Builder mAlertBox;
	/**
	 * Carries result codes from QueryAsyncTask to handleMessage on the UI thread.
	 */
	private IncomingHandler mInHandler;
	
	private TextView mTVwebLink;
	private TextView mTVwebLinkPrivacyPolicy; 
	private TextView mTVfirmware;
	private TextView mTVinstId;
	private TextView mTVip;
	private TextView mTVport;
	private TextView mTVidu;
	
	/**
	 * Written in doInBackground before it returns FIRMW_INFO, so handleMessage, which runs after
	 * onPostExecute, sees them set.
	 */
	private String mFirmware;
	private String mIdaIdb;
	private String mIdu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the View Layout from a XML
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom title feature must be requested before setContentView, and setFeatureInt
		// needs the content view to be set.
		this.setContentView(R.layout.help_info);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		((TextView) findViewById(R.id.textTitle)).setText(R.string.help_title);

		// Link method to the instance of the application
		mApplication = (NexhoApplication) this.getApplication();

		// Create a handler
		mInHandler = new IncomingHandler(this);

		// Create the alert box
		createAlertDialog();
		
		// Get references to the view controls
		// Botón de enlace web
		mTVwebLink = (TextView) findViewById(R.id.tv_web_link);
		mTVwebLinkPrivacyPolicy = (TextView) findViewById(R.id.tv_web_link_privacy_policy);
		// Info de firmware
		mTVfirmware = (TextView) findViewById(R.id.tv_help_firmware);
		mTVinstId = (TextView) findViewById(R.id.tv_help_inst_id);
		mTVip = (TextView) findViewById(R.id.tv_help_ip);
		mTVport = (TextView) findViewById(R.id.tv_help_port);
		mTVidu = (TextView) findViewById(R.id.tv_help_idu);
		
		try {
			// Shows the version name; on failure the version field keeps its layout text.
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.tv_version_name)).setText("v" + pinfo.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setListeners();
		
		// A wrong installation takes priority over blocked communications, and in both cases no
		// query is sent.
		if (mApplication.isWrongInstallation()) {
			mAlertBox.setTitle(R.string.wrong_installation_title);
			mAlertBox.setMessage(R.string.wrong_installation_msg);
			mAlertBox.show();
		} else {
			if (mApplication.areCommunicationsBlocked()) {
				mAlertBox.setTitle(R.string.resynchronization_title);
				mAlertBox.setMessage(R.string.resynchronization_msg);
				mAlertBox.show();
			} else {
				// URL Info
				setURLInfo();
				
				// Do a query async task
				new QueryAsyncTask().execute();
			}
		}
	}
	
	/**
	 * Method to check resume status at every step
	 */
	@Override
	protected void onResume() {
		
		// When the app returns from the background, the task restarts at MainActivity and this
		// screen is dropped.
		super.onResume();	
		
		// Si la app vuelve del segundo plano, se reinicia desde la actividad principal
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(i.getComponent()));
		}
	}
	
	private void createAlertDialog() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

			// The button only closes the dialog.
			mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	}

	
	/**
	 * Method to manage all the UI controls listeners
	 */
	private void setListeners() {
		// Both links open an ACTION_VIEW intent for the browser; only the privacy policy address
		// comes from a string resource.
		mTVwebLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Uri uriUrl = Uri.parse("http://www.vendor.example");  
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
			}
		});

		mTVwebLinkPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Uri uriUrl = Uri.parse(getString(R.string.url_privacy_policy));  
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
			}
		});
	}
	
	/**
	 * Method to show the address and port of the connection
	 */
	private void setURLInfo() {
		// Empty text and port 0 mean "unknown"; these views are left unchanged in that case.
		String ipNT = "";
		int port = 0;
		
		try {
			ipNT = mApplication.getConnection().getAddressAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Called outside the try, so a failure here is not caught, unlike the address lookup
		// above.
		port = mApplication.getConnection().getPort();
		
		// A non-null getNT_IP replaces the address and uses REMOTE_PORT. For GATEWAY_NODE_JS
		// connections " [S1]" is appended when getNodeServerInUse() is 0, and " [S2]" otherwise.
		if (mApplication.getNT_IP() != null) {
			ipNT = mApplication.getNT_IP();
			port = Constants.REMOTE_PORT;
			if (mApplication.getConnection().getConnectionType() == UDPConnection.ConnType.GATEWAY_NODE_JS) {
				if (mApplication.getNodeServerInUse() == 0)
					ipNT += " [S1]";
				else
					ipNT += " [S2]";
			}
		}
		
		// Example: port 0 with an empty address leaves both fields as the layout set them.
		if (port != 0) mTVport.setText(String.valueOf(port));
		if (ipNT != null && !ipNT.equalsIgnoreCase("")) mTVip.setText(ipNT);
	}
	
	/**
	 * Method to handle the handler events
	 * @param msg
	 */
	private void handleMessage(Message msg)
	{
		// Codes come from QueryAsyncTask results via IncomingHandler.
		switch (msg.what) {

			// Shows whatever title and message the builder already holds.
			case Constants.SHOW_ALERTBOX: // Show alert box
	
				// Skipped while the activity is finishing, so the dialog is not shown on a window
				// that is going away.
				if (!HelpActivity.this.isFinishing()) {
					mAlertBox.show();
				}
				break;
				
			case Constants.IMP_CONNECT: // Impossible connection

				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				
				if (!HelpActivity.this.isFinishing()) {
					mAlertBox.show();
				}
				break;

			case Constants.QUERY_ERROR: // Command error

				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);

				if (!HelpActivity.this.isFinishing())
					mAlertBox.show();
				break;
			// Reached only after OK_PARAM with at least four fields, so mFirmware, mIdaIdb and
			// mIdu are set.
			case Constants.FIRMW_INFO: // Firmware info received

				int firmwareVersion = 0;
				try {
				
					// Keeps digits only. For example, "AB-200101" becomes 200101, which is not
					// below 190411, so the text is shown plain. With no digits, parsing throws,
					// firmwareVersion stays 0 and nothing is saved.
					String ver = mFirmware.replaceAll("\\D+","");
					firmwareVersion = Integer.valueOf(ver);
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("firmwVersion", firmwareVersion);
					edit.commit();
				} catch (Exception e) {
				}
				// Below the threshold, including after a parse failure, a centred toast is shown
				// and the firmware text is marked "(!)" in red.
				if (firmwareVersion < 190411) {
					showAuthToast("\n\n"+getApplicationContext().getResources().getString(R.string.nt_reset_title_ovh_update)+"\n\n");
					mTVfirmware.setText(mFirmware + "(!)");
					mTVfirmware.setTextColor(Color.RED);
				} else {
					mTVfirmware.setText(mFirmware);
				}
				// Installation field shows the second and third reply fields joined by "/"; the
				// third field is also shown on its own.
				mTVinstId.setText(mIdaIdb + "/" + mIdu);
				mTVidu.setText(mIdu);
				break;
		}
	}

	private void showAuthToast(String authStr){
		// Uses the application context and centres the toast.
		Toast toast = Toast.makeText(getApplicationContext(), authStr, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/******************************************************************************************************************************/
	/********************************* Asynchronous Methods ***********************************************************************/
	/******************************************************************************************************************************/

	private class QueryAsyncTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Not cancelable, so the screen stays blocked until the query finishes or fails.
		 */
		private ProgressDialog dialog = new ProgressDialog(HelpActivity.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// Envía datos, recibe y comprueba qué se ha recibido de vuelta
			String response = mApplication.getConnection().sendDataAndRcvResp("OPF/", 5, 5000);

			// Null means no reply came back, and the connection alert is shown.
			if (response == null) {
				// Impossible connection...
				return Constants.IMP_CONNECT;
			} else {
				String[] data = response.split(",");

				switch (DirectMessage.getRespCode(response)) {
	
					case OK_PARAM:
						
						// Fewer than four fields is handled as a query error, so data[1] to
						// data[3] are never read out of range.
						if (data.length < 4)
							return Constants.QUERY_ERROR;
	
						// Stored in activity fields because handleMessage needs them after this
						// background method returns.
						mFirmware = data[1];
						mIdaIdb = data[2];
						mIdu = data[3];
						
						return Constants.FIRMW_INFO;
	
					default:
						return Constants.QUERY_ERROR;
				}
			}
		}


		@Override
		protected void onPostExecute(Integer param) {
	
			// A dismiss failure is logged and the result is still passed on.
			try
			{
			  if (dialog.isShowing()) {
			    dialog.dismiss();
			  }
			}
			catch (IllegalArgumentException e)
			{
				Log.e(LOG_TAG, "QueryAsyncTask.onPostExecute()", e);
			}
	
			// Every path in doInBackground returns a code, so a message is always posted.
			if (param != null)
				mInHandler.sendEmptyMessage(param);
			super.onPostExecute(param);
		}
	}

	
	
	/******************************************************************************************************************************/
	/********************************* Handler Methods ****************************************************************************/
	/******************************************************************************************************************************/
	
	/**
	 * Handler to modify all the UI
	 */
	static class IncomingHandler extends Handler {
	    /**
	     * A weak reference, so pending messages do not keep a finished activity alive; messages
	     * arriving after it is collected are ignored.
	     */
	    private final WeakReference<HelpActivity> mActivity; 

	    IncomingHandler(HelpActivity activity) {
	        mActivity = new WeakReference<HelpActivity>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg)
	    {
	    	HelpActivity activity = mActivity.get();
	        if (activity != null) {
	            activity.handleMessage(msg);
	        }
	    }
	}
}
