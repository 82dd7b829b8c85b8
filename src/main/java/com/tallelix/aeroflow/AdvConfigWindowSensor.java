/*
 * Lets the user view and set an on/off state for a zone's modules of a given type, talking to them
 * through the application's connection. After onCreate checks the intent and finds at least one
 * module, a query task reads the current state into the toggle. Accept starts an order task that
 * carries the toggle value as its second parameter; a plain OK reply to that order leads to a
 * heater reboot order on the same task type. Both tasks post integer result codes to a shared
 * handler, which sets the toggle, shows the alert whose text the task prepared, or closes the
 * screen.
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
import android.widget.ToggleButton;

import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

public class AdvConfigWindowSensor extends Activity implements View.OnClickListener {

	private static final String LOG_TAG = "AdvConfigWindowSensor";
	private Zone mZone;
	/**
	 * mZoneModuleNumber holds the module count for this type and zone and is sent as the third
	 * field of each command; a count of zero or less ends the activity in onCreate.
	 */
	private int mModuleType, mZoneModuleNumber;
	private ToggleButton mTBstate;
    private NexhoApplication mApplication = null;
    /**
     * Once a handler code sets this to true, the alert's OK button also finishes the activity.
     */
    private boolean goBack = false;
    /**
     * Filled in by the query task off the main thread and used by the handler for code 13, which
     * is posted only after that task is done.
     */
    private boolean button_state = false;
	/**
	 * Reused by every task: title and message are written in the background, then the handler
	 * shows the dialog for the posted code.
	 */
	private AlertDialog.Builder mAlertBox;
	/**
	 * Request codes for params[0]; COMMAND_DONE is also a handler code, and its negative value
	 * keeps it apart from the non-negative result codes.
	 */
	private static final int FORCE_HEATER_REBOOT = -128,
							 SEND_WINDOW_STATE = -126,
							 COMMAND_DONE = -127;

	private IncomingHandler mInHandler;

	/**
	 * Keeps only a weak reference, so a pending message never holds a finished activity in memory;
	 * once that reference is cleared, the message is ignored.
	 */
	static class IncomingHandler extends Handler {
        private final WeakReference<AdvConfigWindowSensor> mActivity;
        IncomingHandler(AdvConfigWindowSensor activity) { 
        	mActivity = new WeakReference<AdvConfigWindowSensor>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            AdvConfigWindowSensor activity = mActivity.get();
            if (activity != null)
            	activity.handleMessage(msg);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.adv_config_window_sensor);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle))
			.setText(R.string.advanced_settings);
		mApplication = (NexhoApplication)getApplication();		
		// Built on the main thread so that codes posted by background tasks are handled on the
		// main looper.
		mInHandler = new IncomingHandler(this);

        Intent intent = getIntent();
        // -1 is the default for a missing extra and ends the activity before the database is
        // queried.
        if((mModuleType = intent.getIntExtra("ModuleType", -1))==-1) {
        	finish();
        	return;
        }
        mZone = (Zone)intent.getSerializableExtra("Zone");
        // With no module of this type in the zone there is nothing to address, so the screen
        // closes.
        if((mZoneModuleNumber = mApplication.getDbHelper()
        		.getNumberOfModules(mModuleType, mZone.getCode()))<=0) {
        	finish();
        	return;
        }
        
        // The alert builder has to exist before setup launches the query, which sets its text.
        createAlertDialog();
        setup();
	}
	
	/*
	 * Method to handle click events
	 */
	public void onClick(View v) {
		// The toggle state is passed as 1 or 0 in params[1], which the order task reads for the
		// SEP command.
		if (v.getId() == R.id.b_accept) {
	        new OrderAsyncTask().execute(SEND_WINDOW_STATE,
	        		mTBstate.isChecked() ? 1:0);
		}
	}

	private void setup(){
		mTBstate = (ToggleButton) findViewById(R.id.tb_conf_holiday_date_state);
		findViewById(R.id.b_accept).setOnClickListener(this);
        new QueryAsyncTask().execute();
	}

	private void createAlertDialog() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, 
			new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    if (goBack) finish();
                }
            }
        );
	}

	/**
	 * Handles every posted code on the main thread: 0 only shows the alert, 1 and 2 show it and
	 * make OK close the screen, 21 only marks the screen to close, and 22 finishes directly.
	 */
	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			// The SEP order answered with a plain OK lands here and starts the heater reboot order.
			// The state argument only fills params[1] for it.
			case COMMAND_DONE:
		    	// Send command to check and reboot heater
				new OrderAsyncTask().execute(FORCE_HEATER_REBOOT,
		        		mTBstate.isChecked() ? 1:0);
				break;

	        case 13:
	        	// Query result received
    			mTBstate.setChecked(button_state);
	            break;
			case 0:
			    mAlertBox.show();
				break;
			case 1:
				goBack = true;
			    mAlertBox.show();
				break;
			case 2:
				goBack = true;
			    mAlertBox.show();
				break;
			case 21:
				goBack = true;
				break;
			case 22:
				// Order accepted by the module
				finish();
				break;
			default:
				// do nothing
				break;
			}	
		}catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}

	}
	

   /**
    * Runs once from setup: it queries with '?E' and converts the reply into a handler code.
    */
   private class QueryAsyncTask extends AsyncTask<Void, Void, Integer> {
       private ProgressDialog dialog = new ProgressDialog
           (AdvConfigWindowSensor.this, R.style.MyDialogTheme);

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
		    // The same layout as the SEP order, with the same trailing 0 and 6; the order then
		    // appends the new state.
		    String sep_cmd2srv = "D#"+mZone.getCode()+"#"+mZoneModuleNumber+"#"+0+"#"+0+"*"+"?E" + "#"+ 0 +"#"+6 +"/";
		    String sep_resp = mApplication.getConnection()
		    		.sendDataAndRcvResp(sep_cmd2srv, 5, 5000);		
			if(sep_resp==null){				
    			mAlertBox.setTitle(R.string.impossible_conn);
    			mAlertBox.setMessage(R.string.check_conn);
	            return 2;
	        }
			// Both the ER and OK_PARAM cases read the split fields: for 'X,0' the second field is
			// 0, so the toggle will be cleared; an ER reply of four fields reports 3 in the
			// message.
			String[] sep_resp_splited = sep_resp.split(",");
			switch(DirectMessage.getRespCode(sep_resp)){
			case ER:
				mAlertBox.setMessage(String.format(
					getResources().getString(R.string.impossible_to_comm_with), 
					sep_resp_splited.length-1, mZoneModuleNumber, mZone.getName()));
				return 1;
			case OK_PARAM:
				button_state = Integer.valueOf(sep_resp_splited[1]) != 0;
				return 13;
			default:					
    			mAlertBox.setTitle(R.string.command_error_title);
    			mAlertBox.setMessage(R.string.command_error_msg);
				return 0;
			}
	    }

	   /**
	    * Closes the progress dialog, tolerating the IllegalArgumentException that dismissing a
	    * detached dialog can raise, then posts the code.
	    */
	   protected void onPostExecute(Integer result) {
           try {
               if (dialog.isShowing()) {
                   dialog.dismiss();
               }
           } catch (IllegalArgumentException e) {
        	   Log.e(LOG_TAG, "QueryCommAsyncTask", e);
            }
		   if(result != null) mInHandler.sendEmptyMessage(result);
		   super.onPostExecute(result);
	    }
   }


	 /**
	  * Sends either the SEP state order or the '-TU' reboot order, chosen by params[0]; a plain OK
	  * to SEP leads the handler to run this task again for the reboot.
	  */
	 private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {
		   private ProgressDialog dialog = new ProgressDialog
		       (AdvConfigWindowSensor.this, R.style.MyDialogTheme);
		   private String resp="";

		    @Override
		    protected void onPreExecute() {
		        dialog.setMessage(getString(R.string.sending_consigment));
		 	    dialog.setCancelable(false);
		    	dialog.setIndeterminate(true);
		        dialog.show();
		        super.onPreExecute();
		    }

		    @Override
			protected Integer doInBackground(Integer... params) {
			    String order_cmd2srv = null;
				// params[1] must be present, because it is read before the branch even for the
				// reboot order; both callers pass it as 1 or 0.
				int state = params[1];
		    	// The reboot order takes fixed fields and ignores state; only the SEP order
		    	// appends the state as its last field.
		    	if (params[0] == FORCE_HEATER_REBOOT) {
		    		order_cmd2srv = "D#"+mZone.getCode()+"#"
				    	+mZoneModuleNumber+"#"+0+"#"+0+"*"+"-TU" + "#"
				    	+ 0 + "#" +0 + "#" + 0 + "#" + 0 + "#" + 2+"/";				
		    	} 
		    	else {
		    		order_cmd2srv = "D#"+mZone.getCode()+"#"
					    	+mZoneModuleNumber+"#"+0+"#"+0+"*"+"SEP" + "#" + 0
					    	+"#"+6 + "#" + state +"/";
		    	}
		    	
				resp = mApplication.getConnection().sendDataAndRcvResp(order_cmd2srv, 5, 5000);			
				if(resp==null){					
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return 2;
				}
				switch(DirectMessage.getRespCode(resp)){
				case OK:
					// The reboot order's own OK ends the exchange as accepted.
					return params[0] == FORCE_HEATER_REBOOT ? 22 : COMMAND_DONE;
				// A reply with parameters ends either order as accepted, so the reboot is not
				// chained.
				case OK_PARAM:
					return 22;
				case ER:
					String[] resp_splited = resp.split(",");
					mAlertBox.setMessage(String.format(
							getResources().getString(R.string.impossible_to_comm_with), 
						resp_splited.length-1, mZoneModuleNumber, mZone.getName()));
					// Code 0 is posted here and null returned, so onPostExecute adds no second
					// code; the alert appears but the screen stays open.
					mInHandler.sendEmptyMessage(0);
					return null;
				default:					
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					// Unrecognised reply codes fall back to code 2, the same outcome as a lost
					// connection.
					return 2;
				}

		   }
		   
		   protected void onPostExecute(Integer result) {
	            try {
	                if (dialog.isShowing()) {
	                    dialog.dismiss();
	                }
	            } catch (IllegalArgumentException e) {
	            	Log.e(LOG_TAG, "OrderAsyncTask", e);
	            }
  		    	// Skipping null matters because the ER branch has already posted its code.
  		    	if(result != null) mInHandler.sendEmptyMessage(result);
	  		   	super.onPostExecute(result);
		    }
	   }
}
