/*
 * Lets the user activate, deactivate or edit the programs of one or more zones of a single module
 * type, all passed in by intent. onCreate reads the extras, then fills the title with the module
 * type and a comma-joined list of zone names. onStart reads the stored status from the local
 * database when exactly one zone is shown. Activate and Deactivate run OrderAsyncTask. It sends
 * one order per zone over the application's connection, updates the stored status and the matching
 * sync counter in the General table, and reports back through IncomingHandler. That handler runs
 * the activity's handleMessage on the UI thread.
 */
package com.tallelix.aeroflow.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tallelix.aeroflow.MainActivity;
import com.tallelix.aeroflow.MyLifecycleHandler;
import com.tallelix.aeroflow.NexhoApplication;
import com.tallelix.aeroflow.R;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

public class ProgOptionsMenu extends Activity 
{
	private static final String LOG_TAG = ProgOptionsMenu.class.getSimpleName();
		
	/**
	 * Passed as the AsyncTask parameter and compared in doInBackground to pick the ON or OFF order
	 * suffix.
	 */
	private static final int ACTIVATE = 1;
	private static final int DEACTIVATE = 2;
	
	private Button mBactivate, mBdeactivate, mBedit;
	private TextView mTVzones, mTVstatus;
	
	//Other stuff
	private AlertDialog.Builder mAlertBox;
	/**
	 * Lets the background task post UI updates without touching views from its own thread.
	 */
	private IncomingHandler mInHandler;
	private NexhoApplication mApplication = null;
	private int mModuleType;
	/**
	 * Comes from the "zones" extra and is forwarded unchanged to ProgDaySelection by the edit
	 * button.
	 */
	private List<Zone> mZoneList;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.programs_options);
		mApplication = (NexhoApplication)getApplication();
		// Created in onCreate, so its messages are handled on the UI thread.
		mInHandler = new IncomingHandler(this);
		
		createAlertBox();
		// Must run before the title and zone-name code, which read mModuleType and mZoneList.
		getExtras();
		
		//Custom title showing the module type
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView title = (TextView) findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, title); 
				
		mTVzones = (TextView)findViewById(R.id.tv_zones_to_be_prog);
		mTVstatus = (TextView)findViewById(R.id.tv_zone_is_prog);
		mBactivate = (Button)findViewById(R.id.b_prog_activate);
		mBdeactivate = (Button)findViewById(R.id.b_prog_deactivate);
		mBedit = (Button)findViewById(R.id.b_prog_edit);
		
		setButtonsActions();
		
		// Joins names with ", " and no separator before the first, so zones A, B, C show as "A, B,
		// C" and an empty list shows empty text.
		String zoneNames = "";
		boolean firstElement = true;
		
		for (Zone zone : mZoneList)
		{
			if (firstElement)
			{
				firstElement = false;
				zoneNames = zoneNames + zone.getName();
			}
			else zoneNames = zoneNames + ", " + zone.getName();
		}
		
		mTVzones.setText(zoneNames);
		
	}//fin de onCreate()
	
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// When Application is resumed, check if it was killed before. In that case, 
		// launch MainActivity (the only one which can lunch properly this application)
		if (MyLifecycleHandler.isApplicationInBackground())
		{
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent());
			startActivity(intent);
		}
		
	}//fin de onResume
	
	
	@Override
	protected void onStart()
	{			
		// With several zones the status line is not set here, since one status cannot describe
		// them all.
		if (mZoneList.size() == 1)
			mTVstatus.setText(getProgramStatus(mZoneList.get(0).getCode()));
		
		super.onStart();
		
	}//fin de onStart()
	
	
	
	private void createAlertBox()
	{
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{}
		});
		
	}//fin de createAlertBox
	
	
	
	
	@SuppressWarnings("unchecked")
	protected void getExtras()
	{
		Intent intent = this.getIntent();
		
		// -1 is the fallback when the extra is missing, and it is treated like a missing zone
		// list.
		mModuleType = intent.getIntExtra("ModuleType", -1);
		mZoneList = (List<Zone>)intent.getSerializableExtra("zones");
		
		if (mModuleType == -1 || mZoneList == null)
			finish();
		
	}//fin de getExtras
	
	
	
	
	//Returns the program status of the zone as text
	private String getProgramStatus(int codeZone)
	{
		Cursor row = null;

		try
		{
			String command;
			String table;

			// Load programs are kept in ProgramLoad keyed by associatedZoneLoad. Other types share
			// Program and are also filtered by programType.
			if (mModuleType == Constants.CARGAS_CODE){
				command = "associatedZoneLoad=" + codeZone;
				table = "ProgramLoad";
			} else {
				command = "associatedZone=" + codeZone+ " AND programType=" + mModuleType;
				table = "Program";
			}

			row = mApplication.getDb().query(table, new String[] {"status"}, command, null, null, null, null);

			// Only the first matching row is read, and no row means the zone has no program.
			if (row.moveToFirst())
				return Zone.getProgramStatusAsString(this, row.getInt(0));
			else return Zone.getProgramStatusAsString(this, Constants.PROGRAM_STATUS.NOT_PROGRAMMED);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return Zone.getProgramStatusAsString(this, Constants.PROGRAM_STATUS.NOT_PROGRAMMED);
		}
		finally
		{
	        // Runs on both the return and the exception path, so the cursor is closed whichever
	        // way the method ends.
	        if (row != null && !row.isClosed())
	        	row.close();
	    }
	    
	}//fin de getProgramStatus()
	
	
	
	
	private void setButtonsActions()
	{
		mBactivate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Each tap starts a new task instance, since an AsyncTask can execute only once.
				new OrderAsyncTask().execute(ACTIVATE);
			}
		});
		
		
		mBdeactivate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new OrderAsyncTask().execute(DEACTIVATE);
			}
		});
		
		
		mBedit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes on the same module type and zone list that this screen received.
				Intent intent = new Intent(ProgOptionsMenu.this, ProgDaySelection.class);
				intent.putExtra("ModuleType", mModuleType);
				intent.putExtra("zones", (Serializable)mZoneList);
				startActivity(intent);
			}
		});
		
	}//fin de setButtonsActions
	
	
	
	
	private void handleMessage(Message msg)
	{
		// Code 0 shows the alert box with the text its message carries; code 2 shows it with the
		// text the background task set before returning it.
		// Codes 7 and 8 only update the status line when exactly one zone is shown.
		switch(msg.what)
		{
			case 0:
				mAlertBox.setMessage((String) msg.obj);
				mAlertBox.show();
				break;
				
			case 2:
				mAlertBox.show();
				break;
				
			case 7:
				if (mZoneList.size() == 1)
					mTVstatus.setText(getString(R.string.prog_active));	
				break;
				
			case 8:
				if (mZoneList.size() == 1)
					mTVstatus.setText(getString(R.string.prog_inactive));	
				break;
		}
		
	}//fin de handleMessage()
	
	
	
	
	static class IncomingHandler extends Handler
	{
		//Forwards messages to the activity while it is still alive
		private final WeakReference<ProgOptionsMenu> mActivity;
		
		IncomingHandler(ProgOptionsMenu mainActivity)
		{
			mActivity = new WeakReference<ProgOptionsMenu>(mainActivity);
		}

		
		@Override
		public void handleMessage(Message msg)
		{
			ProgOptionsMenu activity = mActivity.get();
			if (activity != null)
				activity.handleMessage(msg);
		}
	}//fin de IncomingHandler
	
	
	
	
	//Asynchronously sends activate or deactivate order
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> 
	{
		private ProgressDialog dialog;
		
		public OrderAsyncTask()
		{
			// Built in the constructor with the activity as context, so it is shown over this
			// screen.
			dialog = new ProgressDialog(ProgOptionsMenu.this, R.style.MyDialogTheme);
		}
		
		
		@Override
		protected void onPreExecute()
		{
			dialog.setMessage(getString(R.string.sending_consigment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}
		
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			String msg;
			String response;		
			Cursor row;
			long lastOrder;
			int totalModulesInRange;
			int code = params[0];
			String command;
			String table;
			
			// Zones are handled in list order, and any early return below abandons the zones still
			// left.
			for (Zone zone : mZoneList)
			{
				if (mModuleType == Constants.CARGAS_CODE) {
					command = "associatedZoneLoad=" +zone.getCode();
					table = "ProgramLoad";
				} else {
					command = "programType=" + mModuleType + " AND associatedZone =" + zone.getCode();
					table = "Program";
				}

				String[] columns = {"status"};
				row = mApplication.getDb().query(table, columns, command, null, null, null, null);

				// Reads the status column as a number, and a zone with no row or a zero status is
				// skipped without sending anything.
				if (row != null && row.moveToFirst())
					lastOrder = row.getLong(0);
				else lastOrder = 0;
				if (row != null)
					row.close();
				
				if (lastOrder != 0)
				{
					// When a zone with a nonzero status has no modules, the task ends with code 21
					// and the remaining zones are not processed.
					totalModulesInRange = mApplication.getDbHelper().getNumberOfModules(mModuleType, zone.getCode());
				
					if (totalModulesInRange > 0)
					{
						// Builds "D#" plus, except for climatizacion, the module type and "#",
						// then zone code, module count, "#0#0" and "*ON/" or "*OFF/".
						msg = "D#";
						if (mModuleType != Constants.CLIMATIZACION_CODE) // If it isnt climatizacion. (Climatizacion doesnt have a program number.)
							msg = msg + mModuleType + "#";

						switch (code)
						{
							case ACTIVATE:
								msg = msg + zone.getCode()+ "#" + totalModulesInRange + "#0#0*ON/";
								break;
									
							case DEACTIVATE:
								msg = msg + zone.getCode() + "#" + totalModulesInRange + "#0#0*OFF/";
								break;
						}
						
						// A null result is handled below as a failed connection.
						response = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);

						if (response != null)
						{
							// The tokens are used only in the ER case, as the count of fields
							// after the first.
							String[] tokens = response.split(",");
							
							switch (DirectMessage.getRespCode(response))
							{
								case OK:
									// The order sent is identified from its suffix, so ON marks
									// the rows ACTIVE and anything else marks them INACTIVE.
									if (msg.endsWith("ON/"))
									{
										//Change module status in local DB
										ContentValues activate = new ContentValues();
										activate.put("status", Program.ACTIVE);
										// The UI is told of the change only when at least one row
										// was updated.
										if (mApplication.getDb().update(table, activate, command, null) > 0)
											mInHandler.sendEmptyMessage(7);
									} 
									else
									{
										//Change module status in local DB
										ContentValues deactivate = new ContentValues();
										deactivate.put("status", Program.INACTIVE);
										if (mApplication.getDb().update(table, deactivate, command, null) > 0)
											mInHandler.sendEmptyMessage(8); 
									}	
									break;
									
								case ER:
									// After reporting this zone's error, the loop moves to the
									// next zone, and its sync counter is not incremented.
									mInHandler.obtainMessage(0, String.format(getResources().getString(R.string.impossible_to_comm_with),tokens.length - 1, totalModulesInRange, zone.getName())).sendToTarget();
									continue;

								default:
									// The builder is filled here and shown later on the UI thread,
									// when the returned code 2 reaches handleMessage.
									mAlertBox.setTitle(R.string.command_error_title);
									mAlertBox.setMessage(R.string.command_error_msg);
									return 2;
							}//fin de switch

							String field;
							// Selects the General column that counts changes for this module type.
							// Other types skip the counter update.
							switch (mModuleType)
							{
								case Constants.CLIMATIZACION_CODE:
									field = "programsClimaSyncId";
									break;
									
								case Constants.CARGAS_CODE:
									field = "programsCargasSyncId";
									break;
									
								case Constants.ILUMINACION_CODE:
									field = "programsLucesSyncId";
									break;
									
								case Constants.PERSIANAS_CODE:
									field = "programsPersianasSyncId";
									break;
									
								default:
									continue;
							}

							row = mApplication.getDb().query("General", new String[]{field}, null, null, null, null, null);

							// Increments with wraparound, so 253 becomes 254, which exceeds 253
							// and resets to 0. The value stays within 0 to 253.
							if (row.moveToFirst())
							{
								int sync = row.getInt(0);
								sync = sync + 1;

								if (sync > 253)
									sync = 0;

								// The statement has no WHERE clause, so every row of General is
								// set to the new value.
								mApplication.getDb().execSQL("UPDATE General SET " +field+ " = " + sync);
							}
							row.close();

						}
						else //response == null (connection failed)
						{
							// A null response ends the whole task with the connection alert, and
							// later zones are skipped.
							mAlertBox.setTitle(R.string.impossible_conn);
							mAlertBox.setMessage(R.string.check_conn);
							return 2;
						}
						
					}//fin de if (totalModulesInRange > 0)	
					else return 21;
						
				}//fin de if (lastOrder != 0)
						
			}//fin de for
			
			// A null return means the loop finished, and onPostExecute then sends no message.
			return null;	
			
		}//fin de doInBackground()
		
		
		
		
		@Override
		protected void onPostExecute(Integer action)
		{
			try
			{
				// The catch covers dismissing a dialog whose window has already gone away.
				if (dialog.isShowing())
					dialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e(LOG_TAG, "OrderAsyncTask", e);
			}
			
			// A non-null code is forwarded as the message code, so 2 shows the alert prepared in
			// doInBackground.
			if (action != null)
				mInHandler.sendEmptyMessage(action);
			
			super.onPostExecute(action);
		}
		
	}//fin de OrderAsyncTask
	
}//fin de ProgOptionsMenu
