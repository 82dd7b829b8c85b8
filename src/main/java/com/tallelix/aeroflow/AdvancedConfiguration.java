/*
 * Shows the advanced settings menu for the modules of one zone and module type given in the
 * starting intent. Four buttons open sub-screens; the frost button is handled here. The frost flow
 * runs in steps: an AsyncWorker queries the current value over the application connection, and its
 * result code goes through IncomingHandler to handleMessage, which opens a temperature picker. The
 * picked value comes back in onActivityResult and is sent by a second worker; an OK reply makes a
 * third worker send a follow-up command. The frostTemp field carries the value between these steps
 * and is written on the worker thread.
 */
package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

public class AdvancedConfiguration extends Activity implements View.OnClickListener {

	private static final String LOG_TAG = "AdvancedConfiguration";
	private static final int REQUEST_CODE_FROST_TEMP = 1;
	/**
	 * These negative codes travel both as AsyncWorker parameters and as Message.what values, so
	 * they must stay distinct from each other and from the codes 0, 2 and 22 that the worker also
	 * returns.
	 */
	private static final int COMMAND_DONE = -127;
	private static final int FORCE_HEATER_REBOOT = -128;
	private static final int AW_ASK_FROST_TEMP = -2;
	private static final int AW_PUT_FROST_TEMP = -3;
	/**
	 * All five values are passed to the picker as extras. MIN and MAX also bound the value read
	 * back from the modules, and DEFAULT replaces anything outside that range.
	 */
	private static final double FROST_THRESHOLD = 0.05;	
	private static final double INC_FROST_TEMP = 1.0;
	private static final double OFF_FROST_TEMP = 0.0;	
    private static final double MIN_FROST_TEMP = 0.0;
    private static final double MAX_FROST_TEMP = 17.0;
    private static final double DEFAULT_FROST_TEMP = 5.0;
	
    
	/**
	 * Carries the frost temperature from the query to the picker and from the picker to the write;
	 * it starts at 5 until a query succeeds.
	 */
	private int frostTemp = (int) DEFAULT_FROST_TEMP;
	private int mModuleType;			// General equipment type (199-Heating, others)
	private int mZoneModuleNumber;	// Number of elements for a given zone
	private Zone mZone;					// Zone where equipment is placed
	private IncomingHandler mInHandler;
	private AlertDialog.Builder mAlertBox;
	private NexhoApplication mApplication = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.advanced_configuration);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView t = (TextView) findViewById(R.id.textTitle);
        mApplication = (NexhoApplication) getApplication();
        mInHandler = new IncomingHandler(this); 
        
        Intent intent = getIntent();
        // Both extras are needed: a missing module type closes the screen at once, and the zone is
        // dereferenced on the next lookup.
        mModuleType = intent.getIntExtra("ModuleType", -1);
        if (mModuleType == -1) {
        	finish();
        	return;
        }
        mZone = (Zone) intent.getSerializableExtra("Zone");	// Get zone object from previous activity      
	  	
        // The count is looked up per type and zone and is embedded in every command string the
        // worker builds; a count of zero or less ends the activity.
        mZoneModuleNumber = mApplication.getDbHelper().getNumberOfModules(mModuleType, mZone.getCode());
      	if (mZoneModuleNumber <= 0) {
      		finish();
      	}
        
      	createAlertDialog();
      	
        displayTitle(mModuleType, t);
    
        // Link buttons to action
        View button = findViewById(R.id.b_config_windows);
        button.setOnClickListener(this);
        button = findViewById(R.id.b_config_sas);
        button.setOnClickListener(this);
        button = findViewById(R.id.b_config_offset);
        button.setOnClickListener(this);
        button = findViewById(R.id.b_config_frost);
        button.setOnClickListener(this);
        button = findViewById(R.id.b_config_holiday);
        button.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.b_config_windows:
			intent = new Intent(this, AdvConfigWindowSensor.class);
			intent.putExtra("ModuleType", mModuleType);
			intent.putExtra("Zone", mZone);
			startActivity(intent);
			break;
		case R.id.b_config_sas:
			intent = new Intent(this, AdvConfigSas.class);
			intent.putExtra("ModuleType", mModuleType);
			intent.putExtra("Zone", mZone);
			startActivity(intent);
			break;
		case R.id.b_config_offset:
			intent = new Intent(this, AdvConfigOffset.class);
			intent.putExtra("ModuleType", mModuleType);
			intent.putExtra("Zone", mZone);
			startActivity(intent);
			break;
		case R.id.b_config_frost:
			(new AsyncWorker()).execute(AW_ASK_FROST_TEMP);			
			break;
		case R.id.b_config_holiday:
			intent = new Intent(this, AdvConfigHoliday.class);
			intent.putExtra("ModuleType", mModuleType);
			intent.putExtra("Zone", mZone);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the app comes back from the background, the task is restarted at MainActivity
		// instead of resuming this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = Intent.makeRestartActivityTask((new Intent(getApplicationContext(), MainActivity.class)).getComponent());
			startActivity(intent);
		}

	}
	
	private void displayTitle(int moduleType, TextView t) {		
		switch (moduleType) {	
		case 199:	// Heating
			t.setText(R.string.temp);
			break;
		default:	// Others
			t.setText(R.string.others);
			break;
		}
	}
	
	private void createAlertDialog() {
		// Create here an alertBox
        mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		// The OK button has no action of its own and only closes the dialog; the worker sets the
		// title and message before each show.
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
	}
	
    /**
     * Holds the activity weakly so a pending message does not keep a finished activity in memory;
     * messages that arrive after it is gone are dropped.
     */
    static class IncomingHandler extends Handler {
    	private final WeakReference<AdvancedConfiguration> mActivity; 
    	
    	IncomingHandler(AdvancedConfiguration activity) {
    		mActivity = new WeakReference<AdvancedConfiguration>(activity);
    	}
    	
    	@Override
    	public void handleMessage(Message message) {  		
    		AdvancedConfiguration activity = mActivity.get();
    		if (activity != null) {
    			activity.handleMessage(message);
    		}
    	}
    }
    
	/**
	 * Runs worker result codes on the UI thread: -2 opens the picker with the current frostTemp,
	 * and COMMAND_DONE starts the follow-up command. 0 and 2 show the prepared alert, while any
	 * other code, such as 22 or -3, is ignored.
	 */
	private void handleMessage(Message message) {
		
		try {
			switch (message.what) {
			
			case AW_ASK_FROST_TEMP:
			    Intent iTemp = new Intent(AdvancedConfiguration.this, AdvConfigGetTemp.class);
			    iTemp.putExtra("temperature", (double)frostTemp);
			    iTemp.putExtra("decimals", 0);
			    iTemp.putExtra("increments", INC_FROST_TEMP);
			    iTemp.putExtra("max", MAX_FROST_TEMP);
			    iTemp.putExtra("min", MIN_FROST_TEMP);
			    iTemp.putExtra("off", OFF_FROST_TEMP);
			    iTemp.putExtra("threshold", FROST_THRESHOLD);
			    iTemp.putExtra("subtitle", getString(R.string.anti_ice_temperature));
			    startActivityForResult(iTemp, REQUEST_CODE_FROST_TEMP);
				break;
			
	        case COMMAND_DONE:
	              (new AsyncWorker()).execute(FORCE_HEATER_REBOOT);
	              break;
	              
			case 0:
			// 2: no reply; the worker set the connection-error title and message.
			case 2:
				mAlertBox.show();
				break;
		
			default:
				break;
			}
		} catch (WindowManager.BadTokenException exception) {
			Log.e(LOG_TAG,"BadTokenException: " + exception.getMessage());	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_CODE_FROST_TEMP){
				// -100 is the fallback when no temperature extra came back, and then nothing is
				// sent. A returned 7.0 becomes frostTemp 7 and is written by a new worker.
				double t = data.getDoubleExtra("temperature", -100);
				if(t == -100){
					return;
				}
				frostTemp = (int)t;
				(new AsyncWorker()).execute(AW_PUT_FROST_TEMP);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class AsyncWorker extends AsyncTask<Integer, Void, Integer> {
		
		/**
		 * Created with the task on the UI thread and made non-cancelable, so the user waits until
		 * the reply is handled.
		 */
		private ProgressDialog dialog = new ProgressDialog(AdvancedConfiguration.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.sending_consigment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer...params) {
			String data = "";
			
			switch (params[0]) {
					
			case FORCE_HEATER_REBOOT:
				// This command uses its own send arguments and ignores the reply; returning 22
				// makes handleMessage do nothing.
				data = "D#" + mZone.getCode() + "#" + mZoneModuleNumber + "#0#0*-TU#0#0#0#0#2/";
	            mApplication.getConnection().sendDataAndRcvResp(data, 1, 1000);
				return 22;
				
			case AW_ASK_FROST_TEMP:
				data = "D#" + mZone.getCode() + "#" + mZoneModuleNumber + "#0#0*?E#1#20/";
				break;			
			
			case AW_PUT_FROST_TEMP:
				data = "D#" + mZone.getCode() + "#" + mZoneModuleNumber + "#0#0*SEP#1#20#" + frostTemp + "/";
				break;
			}  
			
          	// A null reply means no answer arrived; the alert is prepared here and code 2 tells
          	// the handler to show it.
          	String resp = mApplication.getConnection().sendDataAndRcvResp(data, 5, 5000);			
			if (resp == null) {
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				return 2;
			}
			
			String params_array[] = resp.split(",");

			switch (DirectMessage.getRespCode(resp)) {
			
			// A plain OK reply to any request yields COMMAND_DONE, which chains into the
			// FORCE_HEATER_REBOOT command.
			case OK:				
				return COMMAND_DONE;
				
			case OK_PARAM:				
				switch (params[0]) {

				case FORCE_HEATER_REBOOT:
					return 22;

				case AW_ASK_FROST_TEMP:				
					// A reply whose second field is 8 sets frostTemp to 8. A reply of 25 is
					// outside 0..17 and becomes 5. Returning -2 then makes the handler open the
					// picker.
					frostTemp = Integer.valueOf(params_array[1]);
					if ( (frostTemp > MAX_FROST_TEMP) || (frostTemp < MIN_FROST_TEMP))
						frostTemp = (int) DEFAULT_FROST_TEMP;
					break;				
					
				}		
				return params[0];
					
			case ER:
				// The number of fields after the first is shown against the expected module count.
				// The message is posted here and null is returned, so onPostExecute posts nothing
				// more.
				mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),params_array.length-1,mZoneModuleNumber,mZone.getName()));
				mInHandler.sendEmptyMessage(0);
				return null;
				
			default:
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				return 0;
			}
		}
			
		@Override
		protected void onPostExecute(Integer result) {
			// The dialog may no longer be attached to a window by now, which makes dismiss throw
			// IllegalArgumentException; that is logged.
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "AsyncWorker", e);
			}
			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);

		}	
	};	
	
}
