package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelix.aeroflow.comms.UDPConnection;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

/**
 * Zone configuration "activity"
 */
public class ConfigZone extends Activity 
{
	private static final String LOG_TAG = "ConfigZone";
	
	private NexhoApplication mApplication = null;
	private IncomingHandler mInHandler;
	private boolean mSyncFlag;
	private boolean mZoneAlreadyCreated;
	private String mName = null;	
	private int mModuleType;
	private boolean mAddZoneCase;
	private Zone mZone;
	private int mNewZonePosition;
	
	// Module counter
	private int mCurrentMod = 0;

	// Activity widgets
	private EditText mETzoneName;
	private Button mBaddMod;
	private Button mBassocActuators;
	private Button mBdelAllMod;
	private Button mBAdvancedSettings;
	
	private TextView mTVnumOfMod;
	private ImageView mIVicon;

	// Common alert box
	private AlertDialog.Builder mAlertBox;

	// Alert box to delete modules
	private AlertDialog.Builder mDeleteModulesAlertBox;
	
	// Association start's server response
	private String mAssocRecvResp;

	// Association end message to send to server
	private String mAssocMsgToSend;

	// Last pressed button enum
	private ActionCode mActionCode;

	// Action codes for the command to be sent
	private enum ActionCode 
	{
		ADD_ZONE,
		ADD_MODULE,
	    ASSOC_ACT_START,
	    ASSOC_ACT_END,
	    DEL_ALL_MOD
	};


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    // requestWindowFeature has to be called before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.conf_zone);
	    
	    mSyncFlag = true;
	    mZoneAlreadyCreated = false;

	    // Get the application
		mApplication = (NexhoApplication) getApplication();
		
		// Set the Handler
		mInHandler = new IncomingHandler(this);
	    
		// Create all alert boxes at once
		createAlertBox();
		
		/*
	     * Get intent arguments
	     */
		Intent i = getIntent();
		// The module type is required; without it the activity closes.
		mModuleType = i.getIntExtra("ModuleType", -1);
	    if (mModuleType == -1)
	    {
	    	finish();
	    	return;
	    }
		// A missing Zone extra means this activity creates a new zone.
		mZone = (Zone) i.getSerializableExtra("Zone");
		
		// Used to know if current activity is to add a zone
	    if (mZone == null)
	    	mAddZoneCase = true;
	    else
	    	mAddZoneCase = false;
	    
	    /*
	     * Set the main layout and title
	     */
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		displayTitle(mModuleType, textTitle);
		
	    /*
	     * Initialise the various UI widgets
	     */
	    mIVicon = (ImageView) findViewById(R.id.iv_conf_add_zone_icon);
	    mETzoneName = (EditText) findViewById(R.id.et_zone_name);
	    mTVnumOfMod = (TextView) findViewById(R.id.tv_n_inst_mod);
	    mBaddMod = (Button) findViewById(R.id.b_add_mod);
	    mBassocActuators = (Button) findViewById(R.id.b_assoc_act);
	    mBdelAllMod = (Button) findViewById(R.id.b_del_all_mod);
	    // Advanced settings button
	    mBAdvancedSettings = (Button) findViewById(R.id.b_advanced_settings);
	    
	    /*
	     * Common setup for add zone activity and config zone activity
	     */
	    setIcon();
	    setButtonsActions();
	    
	    // Add zone activity
	    if (mAddZoneCase)
	    { 
	    	// A new zone has no name yet, so adding modules stays disabled until a name is
	    	// entered.
	    	mBaddMod.setEnabled(false);
			mBaddMod.setFocusable(false);
	    	
	    	resetButtons(false);
	    }
	    // Config zone activity
	    else
	    {
		    mBaddMod.setEnabled(true);
			mBaddMod.setFocusable(true);
			mETzoneName.setText(mZone.getName());
			
			// A negative count signals a read failure and closes the activity. With zero modules,
			// the buttons that need modules are disabled.
			mCurrentMod = mZone.getNumberOfModules(mApplication.getDb(), mModuleType);
			if (mCurrentMod < 0) 
			{
				finish();
				return;
			}
			mTVnumOfMod.setText(mCurrentMod + "");
			
			if (mCurrentMod == 0) 
			{
				resetButtons(false);
			}
	    }
	}
	
	@Override  
	protected void onResume() 
	{
	    // Open keyboard for this activity (add zone case)
	    if (mAddZoneCase) 
	    {
	    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(mETzoneName, InputMethodManager.SHOW_IMPLICIT);
	    }
	    // Close keyboard for this activity (edit zone case)
	    else
	    {
	    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|  
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
	    	
	    	// Place the cursor at the end of the word
	    	mETzoneName.setSelection(mETzoneName.getText().length());	    	
	    }
	    
		super.onResume();
		
		// Coming back from the background restarts the task at MainActivity instead of resuming
		// here.
		if (MyLifecycleHandler.isApplicationInBackground())
		{
			MyLifecycleHandler.setApplicationIsInForeground();
			
			startActivity(Intent.makeRestartActivityTask((new Intent(getApplicationContext(),
					MainActivity.class)).getComponent()));
		}
	}

	@Override
	protected void onPause() {
		// *** IMPORTANT ***
		// If we are launching another activity before finishing ourselves,
		// we need to put any changes to the Zone object in an Intent
		// extra and send them back in setResult(). This is because another
		// instance of this Activity will probably be launched.
		// So as soon as this activity finishes, any changes we had made to
		// the Zone object would be garbage collected, if we do not return
		// them to the spawning activity.
		
		Intent intent = new Intent();
		intent.putExtra("Zone", mZone);
		setResult(RESULT_OK, intent);
		
		super.onPause();
	}
	
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Request code 1 is the one used to start ConfigAssocActList. The "Msg" extra it returns
	    // is sent to the server to finish the association.
	    if (resultCode == RESULT_OK && requestCode == 1)
	    {
	    	mAssocMsgToSend = data.getStringExtra("Msg");
	    	new ServerCommAsyncTask().execute(ActionCode.ASSOC_ACT_END);
	    }
	    
	    super.onActivityResult(requestCode, resultCode, data);
	}


	static class IncomingHandler extends Handler 
	{
		/**
		 * The weak reference keeps a pending message from holding a finished activity alive.
		 * Messages that arrive after the activity is collected are dropped.
		 */
		private final WeakReference<ConfigZone> mActivity;
		
		IncomingHandler(ConfigZone activity) 
		{
			mActivity = new WeakReference<ConfigZone>(activity);
		}
		
		@Override
		public void handleMessage(Message inMsg)
	    {
			ConfigZone activity = mActivity.get();
			
			if (activity != null)
			{
				activity.handleMessage(inMsg);
			}
		}
	}	
	
	private void handleMessage(Message inMsg)
    {
		switch(inMsg.what) 
		{
		// Case 0 shows whatever title and message the sender set on mAlertBox beforehand. The
		// isFinishing check keeps the alert off an activity that is closing.
		case 0:
			if (!isFinishing())
				mAlertBox.show();
			break;
		case 2:
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			if (!isFinishing())
				mAlertBox.show();
			break;
		// Code 21: the zone table could not be read, or no free identifier was found.
		case 21:
			mAlertBox.setTitle(R.string.op_err);
			mAlertBox.setMessage(R.string.op_err);
			if (!isFinishing())
				mAlertBox.show();
			break;
		// Code 15 comes from CheckSyncAsyncTask when the local and server sync IDs match.
		case 15:
			new AddZoneAsyncTask().execute(mName);
			break;
		}
	}
	
	
	private class AddZoneAsyncTask extends AsyncTask<String, Void, Integer> 
	{
		
		AddZoneAsyncTask()
		{
		}

		private ProgressDialog dialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);
		
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.creating_zone));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}


		/**
		 * A null result means the zone was created. Any other value goes to mInHandler as a
		 * message code: 0 shows mAlertBox as prepared here, and 2 shows the connection error. The
		 * alert title and message must therefore be set before returning 0.
		 */
		protected Integer doInBackground(String... params) 
		{

			// null means the zone has been created
			Integer response = null;
			String zoneName = params[0];
			int numberOfZonesCreated = Zone.getNumberOfZones(mModuleType, mApplication.getDb());
			
			if (numberOfZonesCreated < 0) // Error in Table
			{
				response = 21;
			}
			else if (numberOfZonesCreated >= 120)
			{
				// At 120 existing zones no new zone is created. The handler shows this alert
				// through code 0.
				mAlertBox.setTitle(R.string.max_number_of_zones_title);
				mAlertBox.setMessage(R.string.max_number_of_zones_msg);
				response = 0;
			}
			else // We have a correct number of zones
			{	
				// Type-200 zones start at position 489 and the others at 9, one position per
				// existing zone. A third type-200 zone, with two already created, gets 491.
				if (mModuleType == Constants.CARGAS_CODE)
				{
					mNewZonePosition = numberOfZonesCreated + 489;
				}
				else
				{
					mNewZonePosition = numberOfZonesCreated + 9;
				}
		
				// Obtain an available ID
				int newId = getFirstAvailableID();
				
				// IDs stay within 1 to 120, the same bound as the zone count. The command carries
				// the zone position and the new ID. For the first zone of a non-200 type in an
				// empty table it is "OPMW9,1".
				if (newId > 0 && newId <= 120)
				{
					// Send confirmation to server
					String scmd = "OPMW" + mNewZonePosition + "," + newId;
					
					// Send Command and receive response
					String recv = mApplication.getConnection().sendDataAndRcvResp(scmd, 5, 5000);
					// Error in communications
					if (recv == null)
						response = 2;
					// Either received a bad reply or an OPOK the wrong way
					else if (!isSuccesfulOperation(recv)) 
					{
						mAlertBox.setTitle(R.string.op_err);
						mAlertBox.setMessage(R.string.op_err);
						response = 0;
					}
					else
					{
						// mZone must be set before addZoneInDB, which stores mZone.getCode() as
						// the identifier.
						mZone = new Zone(newId, zoneName);
				
						// Add the new zone in our DB
						if (addZoneInDB(zoneName))	
						{
							// synchronizationId grows by 2 for a type-200 zone and by 4 for the
							// others. CheckSyncAsyncTask compares this counter with the one the
							// server reports, so changing these steps changes whether the next
							// check passes.
							if (mModuleType == Constants.CARGAS_CODE)
							{
								mApplication.getDb().execSQL("UPDATE General" +
										" SET synchronizationId = synchronizationId + 2");
							}
							else 
								mApplication.getDb().execSQL("UPDATE General" +
									" SET synchronizationId = synchronizationId + 4");
							
							// mAddZoneCase is true here, so cleanModulePositions uses
							// mNewZonePosition and clears every timer position for the new zone.
							cleanModulePositions(true);

						}
						else // Error in Table
						{
							// If we can't add the new zone to the DB we have to cancel the
							// whole process of adding it (to be able to add it another time)
							mAlertBox.setTitle(R.string.op_err);
							mAlertBox.setMessage(R.string.op_err);
							response = 0;
						}
					}
				}
				else
				{
					Log.e(LOG_TAG, "Error al obtener el id de la nueva zona a a\u00f1adir");
					response = 21;
				}			
			}
				
			return response;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			try 
			{
				if (dialog.isShowing()) 
					dialog.dismiss();
			} catch (Exception e) 
			{
				Log.e(LOG_TAG, "AddZoneAzyncTask.onPostExecute()", e);
			}
			
			// A null result marks the zone as created with no modules. From then on name edits
			// update it and modules can be added.
			if (result != null) // An error occurred (SQLiteException or comms_err)
			{
				mInHandler.sendEmptyMessage(result);
			}
			else // Everything went all right.
			{					
			    /* Mark the zone as created */
			    mCurrentMod = 0;
			    mZoneAlreadyCreated = true;
			    mTVnumOfMod.setText("0");
			}
			super.onPostExecute(result);
		}
	}	

	private class CheckSyncAsyncTask extends AsyncTask<Void, Void, Integer> 
	{
			  
		CheckSyncAsyncTask(){}

		private ProgressDialog dialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);
			
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.connecting_nexho));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}

		protected Integer doInBackground(Void... unused) 
		{		
			// Send Command and receive response
			String recv = mApplication.getConnection().sendDataAndRcvResp("OPS1/", 5, 5000);
			if (recv == null) // Impossible to connect
				return 2;
	
			String parts[] = recv.split(",");
			
			// A sync reply looks like "OPOK,OPS1,<id>", so parts[2] holds the server's
			// synchronization ID.
			if (recv.startsWith("OPOK,OPS1,")) 
			{
				switch (DirectMessage.getRespCode(recv)) 
				{
				case OK_PARAM:
					int syncId = Integer.parseInt(parts[2]);
					String[] columns = {"synchronizationId"};
					Cursor rs = null;
					int response;
					try
					{
						rs = mApplication.getDb().query("General", columns, null, null, null, null, null);		
						if (rs.moveToFirst())
						{
							// A matching counter returns 15, which makes the handler run
							// AddZoneAsyncTask with mName. A mismatch clears mSyncFlag, which
							// blocks adding modules in the add-zone case.
							if (rs.getInt(0) == syncId)
							{
								mSyncFlag = true;
								response = 15;
							}
							else
							{
								mSyncFlag = false;
								mAlertBox.setTitle(R.string.resynchronization_title);
								mAlertBox.setMessage(R.string.resynchronization_msg);
								response = 0;
							}	
						}
						else			
							response = 21;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						response = 21;
					}
					finally 
					{
						if (rs!=null && !rs.isClosed())
							rs.close(); 
					}
					return response;
				default:
					// Error, command wasn't accepted
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return 0;
				}
			}
			else 
			{
				// Command msg wasn't either accepted (OPOK) or denied (OPNO), so this is
				// an error. Block communications
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				// A reply that is neither OPOK,OPS1 nor otherwise recognised also blocks
				// communications for the whole application. An OPOK with an error code does not.
				mApplication.setCommunicationsBlocked(true);
				return 0;
			}
		}

		@Override	
		protected void onPostExecute(Integer result) 
		{
			try 
			{
				if (dialog.isShowing()) 
					dialog.dismiss();
			} catch (Exception e) 
			{
				Log.e(LOG_TAG, "ChecSyncAsyncTask.onPostExecute()", e);
			}
	
			if (result != null)
			{
				// Forward the result to the handler
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}	

	
	private class ServerCommAsyncTask extends AsyncTask<ActionCode, ActionCode, Constants.ServerRespCode> 
	{

		private ProgressDialog dialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() 
		{
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Constants.ServerRespCode doInBackground(ActionCode... actionCode) 
		{
			Constants.ServerRespCode retval = null;
			
			// The action is stored so that onPostExecute knows which action the result belongs to.
			mActionCode = actionCode[0];
			
			switch (mActionCode)
			{
				case ADD_MODULE:
					retval = createNewModule();
					break;
				case ASSOC_ACT_START:
					retval = startAssoc();
					break;
				case ASSOC_ACT_END:
					retval = finishAssoc(mAssocMsgToSend);
					break;
				case DEL_ALL_MOD:
					// Passing false clears only the one position for this module type, not all
					// timer positions.
					retval = cleanModulePositions(false);
					if (retval == Constants.ServerRespCode.OPOK)
					{
						mCurrentMod = 0;
						mApplication.getDb().execSQL("UPDATE General" +
								" SET synchronizationId = synchronizationId + 1");
						// The local zone rows are removed only after the server has accepted the
						// clearing. A failed DB delete turns the result into OPER.
						if (!(mZone.deleteZoneInDB(mApplication.getDb(), mModuleType)))
							retval = Constants.ServerRespCode.OPER;
					}
					break;
				default:
					break;
			}
			
			return retval;
		}

		@Override
		protected void onPostExecute(Constants.ServerRespCode retval) 
		{
			
			try 
			{
				// The dialog may already be detached if the activity went away. That failure is
				// logged instead of thrown.
				if (dialog.isShowing()) 
					dialog.dismiss();
			} catch (IllegalArgumentException e) 
			{
				Log.e(LOG_TAG, "ServerCommAsyncTask.onPostExecute()", e);
			}
			
			// Showing an alert after the activity window is gone throws BadTokenException. It is
			// logged rather than crashing the app.
			try
			{
				switch (retval)
				{
					case CONN_ERR:
						mAlertBox.setTitle(R.string.impossible_conn);
						mAlertBox.setMessage(R.string.check_conn);
						mAlertBox.show();
						break;
					case OPOK:
						switch (mActionCode)
						{
							case ADD_MODULE:
								// The first module enables the associate, delete and
								// advanced-settings buttons.
								mTVnumOfMod.setText(String.valueOf(mCurrentMod));
								if (mCurrentMod == 1)
									resetButtons(true);
								break;
							case ASSOC_ACT_START:
								Intent i = new Intent(ConfigZone.this, ConfigAssocActList.class);
								i.putExtra("AssocResp", mAssocRecvResp);
								// ConfigAssocActList receives the server's start reply. Its result
								// comes back through onActivityResult with request code 1.
								startActivityForResult(i, 1);
								break;
							case DEL_ALL_MOD:
								mTVnumOfMod.setText(String.valueOf(mCurrentMod));
								// Once no modules remain, adding is allowed again and the buttons
								// that need modules are disabled.
								if (mCurrentMod == 0) 
								{								
									mBaddMod.setEnabled(true);
									mBaddMod.setFocusable(true);
									
									resetButtons(false);
								}
								break;
						}
						break;
					case OPER:
						mAlertBox.setTitle(R.string.op_err);
						
						switch (mActionCode)
						{
						case ASSOC_ACT_END:
							mAlertBox.setMessage(R.string.assoc_err);
							mAlertBox.show();
							break;
						case ADD_MODULE:
							mAlertBox.setMessage(R.string.impossible_add_mod);
							mAlertBox.show();
							break;
						default:
							mAlertBox.setMessage(R.string.op_err);
							mAlertBox.show();
							break;
						}
						break;
					default:
						mAlertBox.show();
				}
			}
			catch  (WindowManager.BadTokenException e)
			{
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			super.onPostExecute(retval);
		}
	}	
	
	private void setIcon()
	{
		if (mModuleType == Constants.CLIMATIZACION_CODE)
		{
			mIVicon.setImageResource(R.drawable.img_climatizacion);
		}
		else
		{
			mIVicon.setImageResource(R.drawable.img_otros_equipos);
		}
	}
	
	private void displayTitle(int moduleType, TextView textTitle)
	{
		if (moduleType == Constants.CLIMATIZACION_CODE)
		{
			textTitle.setText(R.string.temp);
		}
		else 
		{
			textTitle.setText(R.string.others);
		}
	}
	
	private void resetButtons(boolean value)
	{
		mBassocActuators.setEnabled(value);
		mBassocActuators.setFocusable(value);
		mBdelAllMod.setEnabled(value);
		mBdelAllMod.setFocusable(value);
		mBAdvancedSettings.setEnabled(value);
		mBAdvancedSettings.setFocusable(value);
	}
	
	private Constants.ServerRespCode finishAssoc(String msg) 
	{
		// Send Command and receive response
		String recv = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);
		if (recv == null)
			return Constants.ServerRespCode.CONN_ERR;
		else if (!recv.startsWith("OPOK")) 
			return Constants.ServerRespCode.OPER;
		
		return Constants.ServerRespCode.OPOK;
	}
	
	private static boolean isSuccesfulOperation(String recv)
	{
		if (recv.startsWith("OPOK"))
			return true;
		else
			return false;
	}
	
	private Constants.ServerRespCode cleanModulePositions(boolean newZone)
	{
		Constants.ServerRespCode retval = cleanModulePositions(mApplication.getConnection(), mModuleType, mZone,
				mAddZoneCase, mNewZonePosition, newZone);
		
		// Once the positions are cleared, the zone counts as having no modules.
		if (retval == Constants.ServerRespCode.OPOK)
			mCurrentMod = 0;
		
		return retval;
	}
	
	/**
	 * Clears a zone's module positions on the NT: the new zone's, or an existing zone's found
	 * through OPS2 / OPS6. ConfigDeleteZone clears the zone it deletes with it.
	 */
	static Constants.ServerRespCode cleanModulePositions(UDPConnection conn, int moduleType, Zone zone,
			boolean addZoneCase, int newZonePosition, boolean newZone)
	{
		// MODULE_TYPE_LOAD POSITIONS
		if (moduleType == Constants.CARGAS_CODE)	
		{
			int sentZonePosition;
			
			// In the add-zone case the position computed by AddZoneAsyncTask is used without
			// asking the server.
			if (addZoneCase)	// We are adding a new zone
			{
				sentZonePosition = newZonePosition;
			}
			else				// We are deleting an existing zone
			{
				// Send Command and receive response
				String recv = conn.sendDataAndRcvResp("OPS6/", 5, 5000);
				if (recv == null)	// Got no message
					return Constants.ServerRespCode.CONN_ERR;
				else if (!isSuccesfulOperation(recv))	// Command not accepted
					return Constants.ServerRespCode.OPER;
				else if (!recv.startsWith("OPOK,OPS6,")) // Everything should be ok, but just in case.
					return Constants.ServerRespCode.OPER;
				else	// Got something correct
				{
					boolean found;
					int j;
					
					// Parse the first index NEXHO is returning us
					String[] parts = recv.substring(10).split(",");
					
					
					// The prefix "OPOK,OPS6," is exactly 10 characters, so parts holds only the
					// listed zone codes. A part that is not an integer makes parseInt throw. The
					// loop leaves j one past the position of the matching code.
					for (j = 1, found = false; j <= parts.length && !found; j++)
					{
						if (Integer.parseInt(parts[j - 1]) == zone.getCode())
							found = true;
					}
					
					if (!found)
						return Constants.ServerRespCode.OPER;
					else
					{
						// j stops one past the 1-based index of the match, so a match in parts[0]
						// leaves j at 2 and gives 2 + 489 - 2 = 489. That is the same position
						// AddZoneAsyncTask gives the first type-200 zone (0 + 489).
						sentZonePosition = j + 489 - 2;
					}
				}

			}
			

			// We now reset the module position pointing to our zone from ModuleLoad
			
			sentZonePosition += 120;
			
			// The zone's base position plus 120 is cleared here. For the first type-200 zone that
			// is 489 + 120 = 609.
			String recv = conn.sendDataAndRcvResp("OPMW" + sentZonePosition + ",0", 5, 5000);
			if (recv == null) // Got no message
				return Constants.ServerRespCode.CONN_ERR;
			else if (!recv.startsWith("OPOK"))
				return Constants.ServerRespCode.OPER;
			
		}
		// MODULE_TYPE_DOMOTIC || MODULE_TYPE_TELECOMAND || MODULE_TYPE_OTHERS POSITIONS
		else
		{
			String recv;
			int sentZonePosition;
			String scmd = "";
			
			if (addZoneCase)	// We are adding a new zone
			{
				sentZonePosition = newZonePosition;
			}
			else				// We are deleting an existing zone
			{
				// Send Command and receive response
				scmd = "OPS2/";
				recv = conn.sendDataAndRcvResp(scmd, 5, 5000);
				if (recv == null)	// Got no message
					return Constants.ServerRespCode.CONN_ERR;
				else if (!isSuccesfulOperation(recv))	// Command not accepted
					return Constants.ServerRespCode.OPER;
				else if (!recv.startsWith("OPOK,OPS2,")) // Everything should be ok, but just in case.
					return Constants.ServerRespCode.OPER;
				else	// Got something correct
				{
					boolean found;
					int j;
					
					// Parse the first index NEXHO is returning us 
					String[] parts = recv.substring(10).split(",");
					
					// "OPOK,OPS2," is 10 characters, so parts holds only the listed zone codes. j
					// ends one past the position of the matching code.
					for (j = 1, found = false; j <= parts.length && !found; j++)
					{
						if (Integer.parseInt(parts[j - 1]) == zone.getCode())
							found = true;
					}
					
					if (!found)
						return Constants.ServerRespCode.OPER;
					else
					{
						// j stops one past the 1-based index of the match, so a match in parts[0]
						// leaves j at 2 and gives 9. That is the same position AddZoneAsyncTask
						// gives the first zone of these types (0 + 9).
						sentZonePosition = j + 7;
					}
				}

			}
			
	
			// We now reset all possible modules pointing to our zone
			if (newZone)
			{	
				// Instant timers
				for (int i = 1; i <= 3; i++)
				{
					// Three positions spaced 120 apart above the base are cleared. For base 9
					// these are 129, 249 and 369. The first failed write returns at once and
					// leaves the later positions unwritten.
					scmd = "OPMW" + (sentZonePosition + i * 120) + ",0";
					String rcv = conn.sendDataAndRcvResp(scmd, 5, 5000);
					if (rcv == null) // Got no message
						return Constants.ServerRespCode.CONN_ERR;
					else if (!isSuccesfulOperation(rcv))
						return Constants.ServerRespCode.OPER;
				}
				
				// Programmed timers
				for (int i = 1; i <= 10; i++)
				{
					// Ten more positions start 600 above the base and are spaced 120 apart. For
					// base 9 these are 729, 849 and so on up to 1809.
					scmd = "OPMW" + (sentZonePosition + 600 + i * 120) + ",0";
					String rcv = conn.sendDataAndRcvResp(scmd, 5, 5000);
					if (rcv == null) // Got no message
						return Constants.ServerRespCode.CONN_ERR;
					else if (!isSuccesfulOperation(rcv))
						return Constants.ServerRespCode.OPER;	
				}
			}
			else
			{				
				// Deleting all modules clears a single position chosen by module type: base + 120
				// for 199, base + 240 for 201 and base + 360 for 202.
				switch (moduleType)
				{
					case Constants.CLIMATIZACION_CODE:
						scmd = "OPMW" + (sentZonePosition + 120) + ",0";
						
						break;
					case Constants.ILUMINACION_CODE:
						scmd = "OPMW" + (sentZonePosition + 240) + ",0";
						break;
					case Constants.PERSIANAS_CODE:
						scmd = "OPMW" + (sentZonePosition + 360) + ",0";
						break;
					default:
						break;
				}
				
				// Send Command and receive response
				recv = conn.sendDataAndRcvResp(scmd, 5, 5000);
				if (recv == null) // Got no message
					return Constants.ServerRespCode.CONN_ERR;
				else if (!isSuccesfulOperation(recv))
					return Constants.ServerRespCode.OPER;
			}
		}
		
		return Constants.ServerRespCode.OPOK;
	}
	
	private Constants.ServerRespCode createNewModule()
	{
		int moduleType = mModuleType;
		int zoneId = mZone.getCode();
		// Modules are numbered from 1. With mCurrentMod at 0 the command is
		// "OPZI<type>,<zone>,1/". mCurrentMod advances only after an OPOK reply.
		int newModNumber = mCurrentMod + 1;
		
		// use OPZI command
		// Create message and send it
		String scmd = "OPZI" + moduleType + "," + zoneId + "," + newModNumber + "/";
		
		// Send chain and receive response
		String recv = mApplication.getConnection().sendDataAndWaitResp(scmd, 44, Constants.TIMEOUT_DATAandWAIT_INI);
		if (recv == null)
			return Constants.ServerRespCode.CONN_ERR; 
		else if (!isSuccesfulOperation(recv))
			return Constants.ServerRespCode.OPER;
		else
		{
			mCurrentMod = newModNumber;
		}
		
		if (!addModuleInDB()) // Error in Table
		{
			finish();
		}
		
		/* We now add "optimal temperature units" to the SharedPreferences */
		if (moduleType == Constants.CLIMATIZACION_CODE)
		{
			SharedPreferences settings = Prefs.get(ConfigZone.this);
			
			// If we have no known "optimal units" set, put the default value
			if (settings.getInt("heating_units", -1) == -1)
			{
				// -1 marks the setting as unset, so an existing value is never overwritten here.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("heating_units", Constants.HEATING_CL_CELSIUS);
				editor.commit();
			}
		}
		
		// Update sync ID every time we create a module
		mApplication.getDb().execSQL("UPDATE General" +
				" SET synchronizationId = synchronizationId + 1");
		
		/* 
		 * On adding a module to a heating zone we reset the 
		 * "programsClimaSyncId" in the General table.
		 */
		if (moduleType == Constants.CLIMATIZACION_CODE)
		{
			// This update has no where clause, so it resets programsClimaSyncId in every General
			// row.
			ContentValues values = new ContentValues();			
			values.put("programsClimaSyncId", 0);
			mApplication.getDb().update("General", values, null, null);
		}
		
		return Constants.ServerRespCode.OPOK;
	}
	
	private boolean addModuleInDB() // Add module in Module Table and Emitters Table
	{
		String table;
		
		if (mModuleType == Constants.CARGAS_CODE)
			table = "ModuleLoad";
		else
			table = "Module";
		
		try 
		{
			String query = "INSERT INTO " + table + " (moduleType, associatedZone) values ( " 
									+ mModuleType + ", " + mZone.getCode() + ")";
		    mApplication.getDb().execSQL(query);
		    
		    int numberOfModules = mZone.getNumberOfModules(mApplication.getDb(), mModuleType);
		    String scmd = "R#" + mZone.getCode() + "#" + numberOfModules + "#0#0*?F/";
		    String recv = mApplication.getConnection().sendDataAndRcvResp(scmd, 3, 5000);
		    
		    ContentValues values = new ContentValues();
			// If we have received a valid answer
			if (recv != null && !recv.startsWith("ER") && recv.split(",").length >= 21)
			{
				Log.d(LOG_TAG, recv);
				
				// The reply is comma-separated. Fields 16 to 19 are stored as IDfab0 to IDfab3,
				// and field 20 is stored as version without its first character, so a reply needs
				// at least 21 fields.
				String[] parts = recv.split(",");
				
				values.put("associatedZone", mZone.getCode());
			
			    values.put("IDfab0", Integer.parseInt(parts[16]));
			    values.put("IDfab1", Integer.parseInt(parts[17]));
			    values.put("IDfab2", Integer.parseInt(parts[18]));
			    values.put("IDfab3", Integer.parseInt(parts[19]));
			    values.put("version", Integer.parseInt(parts[20].substring(1)));
			}
			else
			{
				Log.d(LOG_TAG, "No se ha conseguido obtener la informaci\u00f3n de este emisor.");
				
				// With no reply, one starting with "ER" or one of fewer than 21 fields, the emitter
				// row is still inserted with zeros.
				values.put("associatedZone", mZone.getCode());
			    values.put("IDfab0", 0);
			    values.put("IDfab1", 0);
			    values.put("IDfab2", 0);
			    values.put("IDfab3", 0);
			    values.put("version", 0);
			}
			
			mApplication.getDb().insertOrThrow("Emitters", null, values);
		    return true;
		}

		catch (SQLiteException | NumberFormatException e) 
		{
			e.printStackTrace();
			
			return false;
		}
	}
	
	private void setButtonsActions()
	{
		//************************************************
	    // Add Module button
	    //************************************************
	    mBaddMod.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View v) 
	    	{
	    		// In the add-zone case, a failed sync check blocks adding modules for as long as
	    		// mSyncFlag stays cleared.
	    		if (mAddZoneCase && !mSyncFlag)
	    		{
	    			mAlertBox.setTitle(R.string.resynchronization_title);
	    			mAlertBox.setMessage(R.string.resynchronization_msg);
	    			mAlertBox.show();
	    		}
	    		// If zone is not already created, a new one must be created
	    		else
	    		{
	    			// In the add-zone case a module can be added only after the zone exists on the
	    			// server and in the DB.
	    			if (!mZoneAlreadyCreated && mAddZoneCase)
	    			{
	    				mAlertBox.setTitle(R.string.check_name);
	    				mAlertBox.setMessage(R.string.please_first_name);
	    				mAlertBox.show();
	    			}
	    			// Zone already created
	    			else
	    			{
	    				new ServerCommAsyncTask().execute(ActionCode.ADD_MODULE);
	    			}
	    		}
	    	}	 
	    });
	    
	   //************************************************
	    // ETtext (zone name) listener
	    //************************************************
	    mETzoneName.setOnEditorActionListener(new TextView.OnEditorActionListener() 
	    {
	    	// The add button is disabled on every editor action. It is re-enabled only once a
	    	// usable name is accepted.
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	    	{
	    		// Don't allow to add modules till a name has been introduced
	    		mBaddMod.setEnabled(false);
	    		mBaddMod.setFocusable(false);
	    		
	    		// A name is taken on the IME Done action or on key-up of Enter or the 9 key. Any
	    		// other event returns true without touching the name.
	    		if ( (actionId == EditorInfo.IME_ACTION_DONE)
        				       // After an enter key release action
        				       || (event != null
        				       && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        				           || (event.getKeyCode() == KeyEvent.KEYCODE_9))
        				       && (event.getAction() == KeyEvent.ACTION_UP))) 
        		{
	        		// Close keyboard when done pressing Enter
	        		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(mETzoneName.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        		
	        		mName = mETzoneName.getText().toString();
	        		
	        		if (mName != null)
	        		{
	        			mName = mName.trim();
	        			
	        			// A name that is empty after trimming falls through to the alert. Commas
	        			// and the characters < > & become spaces, since commas separate fields in
	        			// the server commands.
	        			if (!mName.equals(""))
	        			{
	        				 // Replace prohibited chars with blanks
		        			 mName = mName.replace(',', ' ');
		        			 mName = mName.replace('<', ' ');
		        			 mName = mName.replace('>', ' ');
		        			 mName = mName.replace('&', ' ');
		        			 
		        			 mETzoneName.setText(mName);		        			 
		        			 mETzoneName.setSelection(mETzoneName.getText().length());
		        			 
		        			 mBaddMod.setEnabled(true);
		        			 mBaddMod.setFocusable(true);
		        			 
		        			 // Add zone activity and Zone has already been created
		        			 // Edit zone activity
		        			 if (!mAddZoneCase || mZoneAlreadyCreated)
		        			 {
		        				 // An existing zone is renamed only when the name has actually
		        				 // changed. A new zone goes through the sync check and creation
		        				 // first.
		        				 if (mZone.getName().compareTo(mName) != 0)
		        					 updateZoneName(mName);
		        			 }
		        			 // Add zone activity and zone hasn't been created yet
		        			 else
		        			 {
		        				 new CheckSyncAsyncTask().execute();
		        			 }
		        			 
		        			 // Zone name updated
		        			 return true;
	        			}
	        		}
	        		mAlertBox.setTitle(R.string.check_name);
    				mAlertBox.setMessage(R.string.please_first_name);
    				mAlertBox.show();
    				
    				return false;
        		}
	    		
	    		// Action didn't concern Enter key
	    		return true;
	    	}
	     }); 
	   
		 //************************************************
		 // Associate button
		 //************************************************
		 mBassocActuators.setOnClickListener(new View.OnClickListener() 
		 {    	
			 public void onClick(View v) 
			 {    		    		
				 new ServerCommAsyncTask().execute(ActionCode.ASSOC_ACT_START);
			 }
		 });
		 
		 //************************************************
		 // Delete all modules button
		 //************************************************
		 mBdelAllMod.setOnClickListener(new View.OnClickListener() 
		 {    	
			 public void onClick(View v) 
			 {    		    		
				 if (!ConfigZone.this.isFinishing()) mDeleteModulesAlertBox.show(); 
			 }
		 });
		 
		 mBAdvancedSettings.setOnClickListener(new Button.OnClickListener() 
		 {  	
			 public void onClick(View v) 
			 {  					
				 Intent i = new Intent(ConfigZone.this, AdvancedConfiguration.class);
				 
				 i.putExtra("ModuleType", mModuleType);
				 i.putExtra("Zone", mZone);

				 startActivity(i);
			 }
		 });
	}
	
	private void createAlertBox()
	{
		mAlertBox = new AlertDialog.Builder(ConfigZone.this, R.style.MyDialogTheme);
		// The OK button only closes the dialog. mAlertBox is shared, so every caller sets the
		// title and message before show().
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) { }
		});
		
		mDeleteModulesAlertBox = new AlertDialog.Builder(ConfigZone.this, R.style.MyDialogTheme);
		mDeleteModulesAlertBox.setTitle(R.string.delete);
		mDeleteModulesAlertBox.setMessage(R.string.want_to_delete);
		
		mDeleteModulesAlertBox.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		mDeleteModulesAlertBox.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				new ServerCommAsyncTask().execute(ActionCode.DEL_ALL_MOD);   		 	  		
			}
		});
	}
	
	private Constants.ServerRespCode startAssoc() 
	{
		int moduleType = mModuleType;
		int zoneId = mZone.getCode();

		// Create message and send it
		String scmd = "OPZA" + moduleType + "," + zoneId + "," + mCurrentMod + ",1/";
	
		// Send Command and receive response
		String recv = mApplication.getConnection().sendDataAndRcvResp(scmd, 5, 45000);
		if (recv == null) // Error
			return Constants.ServerRespCode.CONN_ERR;
		else if (!isSuccesfulOperation(recv))
			return Constants.ServerRespCode.OPER;
		else // Success
		{		
			mAssocRecvResp = recv;
			return Constants.ServerRespCode.OPOK;
		}
	}
	/**
	 * Recovers the first identifier not used yet in the zone table.
	 * 
	 * @return the first available ID, or 0 on error
	 */
	private int getFirstAvailableID()
	{
		String table;
		
		if (mModuleType == Constants.CARGAS_CODE)
			table = "ZoneLoad";
		else
			table = "Zone";
		
		String[] columns = {"identifier"};
		String orderBy = "identifier ASC";
		// The identifiers come sorted ascending, so i climbs while they run 1, 2, 3 and the first
		// gap is returned. With 1, 2, 4 the result is 3, with 1, 2, 3 it is 4, and with no rows it
		// is 1. A repeated identifier is below i and is passed over.
		int i = 1;
		Cursor results = null;
		int retval;
		try 
		{	
			results = mApplication.getDb().query(table, columns, null, null, null, null, orderBy);
			if (results == null)
				return 1;
				
			// While not last one
			if (results.moveToFirst()) 
			{
				while (!results.isAfterLast()) 
				{
					if (results.getInt(0) == i)
						i++;
					else if (results.getInt(0) > i)
						return i;
					
					results.moveToNext();
				}
			} // Else, table was empty, so i should be 1
			
			retval = i;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			
			// 0 signals failure. AddZoneAsyncTask rejects any ID outside 1 to 120.
			retval = 0;
			
		} finally 
		{
			if (results!=null && !results.isClosed())
				results.close();
		}
		return retval;
	}
	
	/**
	 * adds a new zone in the database
	 * 
	 * @param zoneName
	 * @return boolean (true-false)
	 */
	private boolean addZoneInDB(String zoneName)
	{
		String zone;
		
		if (mModuleType == Constants.CARGAS_CODE)
		{
			zone = "ZoneLoad";
		}
		else
		{
			zone = "Zone";
		}
		
		try 
		{
			ContentValues values = new ContentValues();
			// The identifier is mZone's code, taken from getFirstAvailableID. A clash with an
			// existing row throws, and the method returns false.
			values.put("identifier", mZone.getCode());
			values.put("name", zoneName);
			mApplication.getDb().insertOrThrow(zone, null, values);
		    
		} catch (SQLiteException e) 
		{
			e.printStackTrace();
			
			return false;
		}
		return true;
	}
	
	/**
	 * updates the zone's name in the database
	 * 
	 * @param zoneName
	 */
	private void updateZoneName(String zoneName)
	{
		String table;
		
		if (mModuleType == Constants.CARGAS_CODE)
			table = "ZoneLoad";
		else
			table = "Zone";
		
		int identifier = mZone.getCode();
		
		ContentValues values = new ContentValues();
	    values.put("name", zoneName);
	    
	    try 
	    {
	    	// identifier is an int, so the where clause holds a plain number. mZone's name changes
	    	// only if the update does not throw.
	    	mApplication.getDb().update(table, values, "identifier=" + identifier, null);
	        
	        // Update local Zone object
	        mZone.setName(zoneName);
	    } 
	    catch (SQLiteException e) 
	    {
			e.printStackTrace();
		}
	}
	

}
