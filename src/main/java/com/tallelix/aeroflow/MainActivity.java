/*
 * Builds the main menu: a radio group picks the kind of equipment, and each function button opens
 * its screen with that type as an extra. On every resume it runs ConnectionAsyncTask, which reads
 * the stored installation and sets the application's connection for LAN or the remote gateway. The
 * task's result returns through IncomingHandler to the UI thread. There, a missing installation
 * shows a dialog that leads to SettingsCommunications; coming back from that screen resumes this
 * one and repeats the check.
 */
package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tallelix.aeroflow.comms.UDPConnection;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.Utils;
import com.tallelix.aeroflow.utils.dbentities.General;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;

/**
 * The start of the application: the main menu. The user picks a kind of equipment and a function,
 * and every other screen restarts here when the application comes back from the background.
 */
public class MainActivity extends Activity {

	private static final String LOG_TAG = "MainActivity";

	private NexhoApplication mApplication = null;
	private IncomingHandler mInHandler;
	/**
	 * Built once in onCreate and shown each time the check finds no installation. It cannot be
	 * cancelled, so OK is the only way out of it.
	 */
	private AlertDialog.Builder mNewInstallationDialog;

	private RadioGroup mRGmoduleType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede setContentView, and the custom title layout can only be set after the
		// content.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.main);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.app_name);

		mApplication = (NexhoApplication) this.getApplication();
		mInHandler = new IncomingHandler(this);

		createNewInstallationDialog();

		mRGmoduleType = (RadioGroup) findViewById(R.id.rg_module_type);
		setButtonsActions();
	}

	/**
	 * Every resume clears the background flag and points the connection at the installation.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		MyLifecycleHandler.setApplicationIsInForeground();
		// Runs off the UI thread because it reads the database. Its result reaches handleMessage
		// through mInHandler.
		new ConnectionAsyncTask().execute();
	}

	private void createNewInstallationDialog() {
		mNewInstallationDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mNewInstallationDialog.setTitle(R.string.initial_installation);
		mNewInstallationDialog.setMessage(R.string.initial_installation_msg);
		mNewInstallationDialog.setCancelable(false);
		mNewInstallationDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(MainActivity.this, SettingsCommunications.class));
			}
		});
	}

	/**
	 * The chosen kind of equipment: 199 heating, 200 other loads, 201 lights, 202 blinds.
	 */
	private int getModuleType() {
		// getCheckedRadioButtonId returns -1 when nothing is checked, which falls through to
		// heating like any other unmatched id.
		int checked = mRGmoduleType.getCheckedRadioButtonId();
		if (checked == R.id.rb_others) return Constants.CARGAS_CODE;
		if (checked == R.id.rb_lights) return Constants.ILUMINACION_CODE;
		if (checked == R.id.rb_blinds) return Constants.PERSIANAS_CODE;
		return Constants.CLIMATIZACION_CODE;
	}

	/**
	 * Opens a function's screen for the chosen kind of equipment.
	 */
	private void setFunctionButton(int buttonId, final Class<? extends Activity> screen) {
		// The type is read when the button is clicked, not when it is wired, so the selection at
		// that moment is sent.
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, screen);
				intent.putExtra(Constants.MODULE_TYPE_TAG, getModuleType());
				startActivity(intent);
			}
		});
	}

	private void setButtonsActions() {
		setFunctionButton(R.id.b_main_control, MenuSelectZone.class);
		setFunctionButton(R.id.b_main_favorites, FavoritesMenu.class);
		setFunctionButton(R.id.b_main_programs, ProgramsMain.class);
		setFunctionButton(R.id.b_main_configuration, Configuration.class);
		setFunctionButton(R.id.b_main_settings, Settings.class);
		setFunctionButton(R.id.b_main_help, HelpActivity.class);
	}

	/**
	 * Method to handle the handler events
	 * @param msg
	 */
	private void handleMessage(Message msg) {
		// Codes come from ConnectionAsyncTask, and CONNECTION_OK needs no change to the screen.
		switch (msg.what) {
			case Constants.SHOW_NEW_INSTALLATION_DIALOG:
				if (!MainActivity.this.isFinishing()) {
					mNewInstallationDialog.show();
				}
				break;
			case Constants.CONNECTION_OK:
				break;
		}
	}

	/******************************************************************************************************************************/
	/********************************* Asynchronous Methods ***********************************************************************/
	/******************************************************************************************************************************/

	/**
	 * Reads the installation stored in General and points the application's connection at it:
	 * the NT itself on the home Wi-Fi, the remote gateway otherwise.
	 */
	private class ConnectionAsyncTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			DataBaseHelper dbh = mApplication.getDbHelper();
			General general = dbh.getGeneral();
			InetSocketAddress ntAddress = dbh.getNexhoNTlocalAddress();
			// Either row missing counts as no installation. The connection is left untouched and
			// the dialog asks for setup.
			if (general == null || ntAddress == null) {
				return Constants.SHOW_NEW_INSTALLATION_DIALOG;
			}
			try {
				UDPConnection connection = mApplication.getConnection();
				// On Wi-Fi the connection goes straight to the stored NT address, using
				// getHostString, which does no reverse lookup. NT_IP is cleared.
				if (Utils.isWifiConnected(MainActivity.this)) {
					mApplication.setConnectionAddress(ntAddress.getHostString(), ntAddress.getPort(), UDPConnection.ConnType.LAN);
					mApplication.setNT_IP(null);
				} else {
					// Away from home the requests travel through the remote gateway in use.
					mApplication.setNodeServer(general.getNodeServerToUse());
					mApplication.setConnectionGw();
					mApplication.setNT_IP(connection.getRemotePublicAddress());
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "ConnectionAsyncTask", e);
			}
			return Constants.CONNECTION_OK;
		}

		/**
		 * Runs on the UI thread and forwards the code through the handler, which drops it if the
		 * activity has been collected.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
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
		 * A weak reference, so a queued message does not keep the activity alive.
		 */
		private final WeakReference<MainActivity> mActivity;

		IncomingHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
