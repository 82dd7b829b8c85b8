package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Main menu of options to modify communications, passwords, holidays and Alexa setup of the device.
 *
 */
public class Settings extends Activity {

    private static final String LOG_TAG = "Settings";

    // references to activity resources
    private Button mBcomm, mBpasswords, mBholidays, mBalexa;
    private NexhoApplication mApplication = null;
    private IncomingHandler mInHandler;
    private AlertDialog.Builder mAlertBox;
    private List<Zone> mZonesWith = new ArrayList<>();
    private LinearLayout mLLalexa;
    private String mFirmwareVersion = null;


    /**
     * Callback before activity creation that initializes activity resources
     * @param savedInstanceState	Bundle with previous state if was saved
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// This must come before setContentView, and setFeatureInt must come after it, or the
		// custom title fails.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings);
        createAlertBox();

		
		mApplication = (NexhoApplication) getApplication();
		
		// ****** Custom Title ******
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(R.string.configuration_title);
		
		mBcomm = (Button) findViewById(R.id.b_settings_comm);
		mBpasswords = (Button) findViewById(R.id.b_settinsg_pwd);
		mBholidays = (Button) findViewById(R.id.b_settings_holidays);
        mBalexa = (Button) findViewById(R.id.b_settings_alexa_setup);

		mInHandler = new IncomingHandler(this);
		mLLalexa = (LinearLayout) findViewById(R.id.ll_alexa);
        // The Alexa row stays hidden until a firmware reply proves the version is high enough.
        mLLalexa.setVisibility(View.GONE);

        new getFirmwareVersionAsyncTask().execute();

		// Holidays is disabled only when the lookup returns null. This also replaces the initial
		// empty list with that null.
		if (((mZonesWith = Zone.getZonesWithMod(mApplication.getDb(), Constants.CLIMATIZACION_CODE)) == null)) {
			mBholidays.setEnabled(false);
			mBholidays.setFocusable(false);
        }

		setButtonsActions();
	}
	
	private void callback() {
	    
	    Log.e("KDEV", "HA FUNCIONADO");
	}

    /**
     * Callback called if activity is resumed
     */
    @Override
	protected void onResume() {
		super.onResume();

        //check if we return from background
        if(MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            startActivity(Intent.makeRestartActivityTask(
                    new Intent(getApplicationContext(), MainActivity.class).getComponent()));

        }
	}


    /**
     * Method to create custom alert box dialogs
     */
	private void createAlertBox() {
	    mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,new DialogInterface.OnClickListener()
			{
				// Empty on purpose: the button only closes the dialog.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	}
	
	
	/**
	 * Method to set the actions for each button in the activity
	 */
	private void setButtonsActions() {

		mBcomm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Settings.this, SettingsCommunications.class);
				startActivity(i);
			}
		});

		mBpasswords.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // On a wrong installation the button does nothing and shows no feedback.
                if(mApplication.isWrongInstallation())
                    return;

				Intent i = new Intent(Settings.this, SettingsPasswords.class);
				startActivity(i);
			}
		});

		mBholidays.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Settings.this, SettingsHolidays.class);
				startActivity(i);
			}
		});

        mBalexa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Settings.this, SettingsAlexaLogin.class);
                startActivity(i);
            }
        });

	}


    /**
     * Method to check whether the alexa option should be shown based on firmware version
     */
    private void checkAlexaOption() {

        Integer firmwVersion = 0;

        //we assume we got a version number as a result of OPF/ answer:
        try {
            // Keeps only the digits and reads them as one number, e.g. "19.04.11" becomes 190411.
            // A null version, no digits or too many digits throws, and the catch below swallows
            // it: Alexa stays hidden, no toast appears and nothing is stored.
            firmwVersion = Integer.valueOf(mFirmwareVersion.replaceAll("\\D+",""));
            if (firmwVersion >= 190118)
                mLLalexa.setVisibility(View.VISIBLE);

            // Versions from 190118 to 190410 both show Alexa and get this notice.
            if(firmwVersion<190411) {
                showAuthToast("\n\n"+ getString(R.string.nt_reset_title_ovh_update)  + "\n\n");
            }

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "ShPrefIDs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("firmwVersion", firmwVersion);
            // This writes synchronously on the main thread.
            editor.commit();

        }
        catch ( Exception ex)  {
        }
    }


    /**
     * Method to handle messages received on the message queue
     * @param msg		Message received on the queue by the handler
     */
	private void handleMessage(Message msg){
		switch(msg.what){
		case 0:
			// Showing a dialog on a finishing activity would fail, because its window is going
			// away.
			if (!isFinishing())
				mAlertBox.show();
			break;

		// connection error
		case 2:
			// The builder is shared, so this title and message stay set for later shows, including
			// code 0, which reuses whatever was set last.
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			if (!isFinishing())
				mAlertBox.show();
			break;

		// command error
		case 1:
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			if (!isFinishing())
				mAlertBox.show();
			break;

        // firmware version received
        case 14:
            checkAlexaOption();
            break;
		}
	}

    private void showAuthToast(String txt) {
		Context context = getApplicationContext();
		CharSequence text = txt;
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}


	/**
	 * Handler of the message queue of the activity
	 */
	static class IncomingHandler extends Handler{
		private final WeakReference<Settings> mActivity;
		IncomingHandler(Settings activity){
			mActivity = new WeakReference<Settings>(activity);
		}
		
        /**
         * Method of the handler to handle the message received 
         * @param msg		Message received on the activity queue
         */
		@Override
	    public void handleMessage(Message msg){
			// The weak reference keeps queued messages from holding a destroyed activity. Messages
			// that arrive after it is collected are dropped.
			Settings activity = mActivity.get();
			if (activity != null) {
	        	activity.handleMessage(msg);
			}
		}
	}

    /**
     *  Get firmware version to enable some features to new firmw version or yet unreleased
     */

    private class getFirmwareVersionAsyncTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog dialog = new ProgressDialog(Settings.this,R.style.MyDialogTheme);

        @Override
        protected void onPreExecute()
        {
            dialog.setMessage(getString(R.string.checking));
            // Not cancelable, so the screen is blocked until the request gets a reply or gives up.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();

            super.onPreExecute();
        }

        @Override
        protected  Integer doInBackground(final Void... args) {

            String openMessage = mApplication.getConnection().sendDataAndRcvResp("OPF/",
                    5, 5000);

            // no response: connection error
            if (openMessage == null)
                return 2;

            switch (DirectMessage.getRespCode(openMessage)) {
                case OK_PARAM:

                    // The reply must have at least four comma-separated fields, although only
                    // field 1, the version, is read.
                    if ((openMessage.split(",")).length < 4) {
                        return 1;
                    } else {
                        // This is written on the worker thread and read in checkAlexaOption once
                        // onPostExecute has posted code 14.
                        mFirmwareVersion = (openMessage.split(","))[1];
                        return  14;
                    }

                default:
                    return 1;
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {

            //close dialog
            try {
                // Dismissing can throw IllegalArgumentException when the activity's window is
                // already detached.
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e(LOG_TAG, "QueryAsyncTask.onPostExecute()", ex);
            }

            if (result != null)
                mInHandler.sendEmptyMessage(result);

            super.onPostExecute(result);
        }
    }
}
