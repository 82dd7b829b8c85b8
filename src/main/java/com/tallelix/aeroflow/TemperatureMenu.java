/*
 * Lets the user set the temperature for one or more climate zones, read a zone's current room
 * temperature and setpoint, and send a timed boost. onCreate and zone list taps start
 * QueryAsyncTask, which parses the reply into the two degree fields and posts a result code to
 * IncomingHandler, which updates the labels or shows the shared alert builder. The plus and less
 * buttons only edit the setpoint label text. Modify then parses that label, encodes it as an
 * integer and hands it to asyncTask, which sends it to every zone in the list. Both tasks run the
 * network exchange off the UI thread and report back through the handler or onPostExecute.
 */
package com.tallelix.aeroflow;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.Utils;
import com.tallelix.aeroflow.utils.dbentities.Favorite;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

public class TemperatureMenu extends ListActivity {
	
	private String LOG_TAG = TemperatureMenu.class.getSimpleName();
	
	private NexhoApplication mApplication = null;
	/**
	 * A single builder reused for every alert; background code sets its title and message, and the
	 * UI thread later calls show(), which builds a new dialog from whatever text was set last.
	 */
	private AlertDialog.Builder mAlertBox;
	private AlertDialog mBoostDialogBox = null;
	/**
	 * Routes result codes from both tasks to handleMessage on the UI thread.
	 */
	private IncomingHandler mInHandler;
	
	//Message
	private DirectMessage mMessage;
	private ZoneAdapter mAdapter;
	private List<Zone> mZoneList;
	private int mModuleType;
	/**
	 * The selected zone's full module count, used only to fill the communication error text.
	 */
	private int mModuleCount;
	/**
	 * Read from preferences with -1 as default; any value other than the two Fahrenheit constants
	 * is handled as Celsius.
	 */
	private int mUnits;
	/**
	 * Set by QueryAsyncTask on its worker thread and read by handleMessage case 3; -1 marks a
	 * value that failed to parse and is shown as "?".
	 */
	private double mCurrentRoomValueInDegrees;
	private double mCurrentModValueInDegrees;
	
	
	//View	
	private Button mBplus, mBless, mBboost, mBmodify;
	private TextView mTVboostTime, mTVmoduleTemp, mTVroomTemp;
	private Button mBaddBoostTime, mBlessBoostTime;
	/**
	 * Boost length in steps of five, kept between 1 and 19 by the dialog buttons, so the label
	 * shows 5 to 95.
	 */
	private int mBoostTime;
	/**
	 * Encoded setpoint saved by the modify button so handleMessage case 4 can show it while it is
	 * being sent.
	 */
	private int mCurrentInstructionValue;
	
	//Constants
	private final static int AT_SEND_TEMPERATURE = 0;
	private final static int AT_ASK_BOOST = 1;
	private final static int AT_SEND_BOOST = 2;
	public static final int ERROR_VALUE = -1;
	public static final int CELSIUS_MAX_VALUE = 30;
	/**
	 * Lowest Celsius setpoint, and also the half-degree step the plus and less buttons add or
	 * remove.
	 */
	public static final double CELSIUS_MIN_VALUE = 0.5;
	public static final int CELSIUS_MIN_INT_VALUE = 0;
	public static final int FAHRENHEIT_MAX_VALUE = 86;
	public static final int FAHRENHEIT_MIN_VALUE = 32;
	/**
	 * Highest accepted room reading; a query reply above it counts as invalid and is retried.
	 */
	public static final int CELSIUS_MAX_VALUE_EMITTER = 60;
	public static final int FAHRENHEIT_MAX_VALUE_EMITTER = 140;
	
	@SuppressWarnings("unchecked")
	@Override public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.action_temperature_menu);
	    mApplication = (NexhoApplication) getApplication();
	    mInHandler = new IncomingHandler(this);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	    TextView tv = (TextView) findViewById(R.id.textTitle);
	    tv.setText(R.string.temp);
	    mModuleType = Constants.CLIMATIZACION_CODE;
	    // Must run before boostTextUpdate below, because it inflates the boost dialog layout that
	    // holds mTVboostTime.
	    createAlertDialog();
	    // The zone list comes from the launching intent and must hold at least one zone, since the
	    // first zone is queried at once below.
	    mZoneList = (List<Zone>) getIntent().getSerializableExtra("zones");
	    mUnits = Prefs.get(this).getInt("heating_units", -1);
	    
	    
	    //Set views
	    mBplus = (Button) findViewById(R.id.plus_button_temp);
	    mBless = (Button) findViewById(R.id.less_button_temp);
	    mBboost = (Button) findViewById(R.id.boost_button_temp);
	    mBboost.setVisibility(View.GONE);
	    mTVmoduleTemp = (TextView) findViewById(R.id.tv_module_temp);
	    mTVroomTemp = (TextView) findViewById(R.id.tv_room_temp);
	    mBmodify = (Button) findViewById(R.id.modify_temp);
	    mTVmoduleTemp.setBackgroundResource(R.drawable.rounded_corners);
	    
	    mBoostTime = 6;
	    boostTextUpdate();
	    
	    setButtonsActions();
	    
	    
	    //Create Adapter and set
	    mAdapter = new ZoneAdapter(this, mZoneList);
	    setListAdapter(mAdapter);
	    
	    //Ask modules temperature just the first one
	    mMessage = new DirectMessage(1, mZoneList.get(0), mModuleType);
	    mMessage.setModuleCount(1);
	    // The query message above was built for one module; the zone's full count is kept apart
	    // for the error text.
	    mModuleCount = mZoneList.get(0).getNumberOfModules(mApplication.getDb(), mModuleType);
	    new QueryAsyncTask().execute(mMessage);
	       
	}
	
	
	/**
	 * If the app came back from the background, marks it as foreground and restarts the task at
	 * MainActivity, which clears this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
		    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		    Intent restartIntent = Intent.makeRestartActivityTask(intent.getComponent());
		    startActivity(restartIntent);
		}
	}
	
	/**
	 * For the list adapter
	 */
	static class ZoneAdapter extends BaseAdapter {
		
		/**
		 * Holds the activity's own zone list, not a copy, so rows follow that list.
		 */
		List<Zone> fullList;
		private LayoutInflater mInflater;

		
		public ZoneAdapter(Context context, List<Zone> zoneList) {
			super();
			this.fullList = zoneList;
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return fullList.size();
		}

		public Object getItem(int position) {
			return fullList.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Reuses a recycled row only when it carries a holder tag; otherwise it inflates a new
			// row and attaches a holder.
			if (convertView == null || (convertView != null && convertView.getTag() == null)) {
				convertView = mInflater.inflate(R.layout.list_action_selecteds, null);
				
				holder = new ViewHolder();			
				holder.tvZoneName = (TextView)convertView.findViewById(R.id.zone_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			//Set view content
			holder.zone = (Zone) getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());
			
			convertView.setTag(holder);
			return convertView;
		}
	}
	
	/**
	 * Caches a row's name view and the zone it shows, to avoid repeated findViewById calls.
	 */
	private static class ViewHolder {
		TextView tvZoneName;
		Zone zone;
	}	
	
	/**
	 * Retargets the shared mMessage at the tapped zone and queries it again.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Zone itemZone = (Zone) l.getItemAtPosition(position);
		mMessage.setZone(itemZone);
		mMessage.setModuleCount(1);
		// The query string is created while the count is 1; the zone's real count is set only
		// afterwards and copied into mModuleCount.
		mMessage.createQueryMessage();
		mMessage.setModuleCount(mApplication.getDbHelper().getNumberOfModules(mModuleType, itemZone.getCode()));
		mModuleCount = mMessage.getModuleCount();
		new QueryAsyncTask().execute(mMessage);
	}
	
	/**
	 * Builds the shared alert builder and the boost dialog, and wires the boost dialog's step
	 * buttons.
	 */
	private void createAlertDialog() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme).setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int which) {
				//Nothing	
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		View layout = LayoutInflater.from(this).inflate(R.layout.alert_dialog_boost, null);
		builder.setView(layout);
		builder.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int which) {
				//Nothing	
			}
		});
		builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int which) {
				// Sends the step count, not minutes; 6 steps are shown as 30.
				new asyncTask().execute(AT_SEND_BOOST, mBoostTime);
			}
		});
		
		mTVboostTime = (TextView) layout.findViewById(R.id.tv_boost_time);
		mBaddBoostTime = (Button) layout.findViewById(R.id.b_add_boost_time);
		mBlessBoostTime = (Button) layout.findViewById(R.id.b_less_boost_time);
		
		mBaddBoostTime.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				mBoostTime++;
				// Going past 19 snaps back to 19, so the label, which already shows 95, is left as
				// it is.
				if (mBoostTime > 19) {
					mBoostTime = 19;
				} else {
					boostTextUpdate();
				}
			}
		});
		
		mBlessBoostTime.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				mBoostTime--;
				if (mBoostTime < 1) {
					mBoostTime = 1;
				} else {
					boostTextUpdate();
				}
			}
		});
		
		mBoostDialogBox = builder.create();
	}
	
	/**
	 * Shows the boost length as steps times five, for example 6 gives "30".
	 */
	private void boostTextUpdate() {
		mTVboostTime.setText(String.valueOf(mBoostTime*5));
	}
	
	private void setButtonsActions() {
		mBboost.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Each press resets the boost to 6 steps before showing the dialog, so a cancelled
				// change is not kept.
				Utils.noDoubleClick(mBboost);
				mBoostTime = 6;
				boostTextUpdate();
				mBoostDialogBox.show();
			}
		});
		
		// Raises the setpoint label by one Fahrenheit degree or half a Celsius degree, reading the
		// number before the first space.
		mBplus.setOnClickListener(new Utils.OnMultipleClickListener(mBplus){	
			public void onMultipleClick(View view) {
				String content = mTVmoduleTemp.getText().toString();
				if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) {
					if (content.equalsIgnoreCase(getString(R.string.off))) {
						// From off, Fahrenheit starts at 33.0, one above the minimum.
						mTVmoduleTemp.setText((double) (FAHRENHEIT_MIN_VALUE+1) + " \u00BAF");
						return;
					}
					double value = FAHRENHEIT_MIN_VALUE + 1;
					try {
						// A parse failure leaves value at 33; a value of 86 or more leaves the
						// label untouched; for example 70.0 gives 71.0.
						double current = Double.parseDouble(content.substring(0, content.indexOf(' ')));
						if (current >= FAHRENHEIT_MAX_VALUE) return;
						value = current + 1;
					} catch (Exception e) {}
					mTVmoduleTemp.setText(value + " \u00BAF");
				} else {
					if (content.equalsIgnoreCase(getString(R.string.off))) {
						mTVmoduleTemp.setText(CELSIUS_MIN_VALUE+" \u00BAC");
						return;
					}
					double value = 0;
					try {
						// For example 21.0 becomes 21.5; at 30 or above nothing changes; if
						// parsing fails value stays 0 and the check below turns it into 0.5.
						value = Double.parseDouble(content.substring(0, content.indexOf(' ')));
						if (value >= CELSIUS_MAX_VALUE) return;
						value += CELSIUS_MIN_VALUE;
					} catch (Exception e) {}
					if (value == CELSIUS_MIN_INT_VALUE) {
						value = CELSIUS_MIN_VALUE;
					}
					mTVmoduleTemp.setText(value + " \u00BAC");
				}
			}
		});
		
		// Lowers the setpoint label by one Fahrenheit degree or half a Celsius degree.
		mBless.setOnClickListener(new Utils.OnMultipleClickListener(mBless){	
			public void onMultipleClick(View view) {
				String content = mTVmoduleTemp.getText().toString();
				if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) {
					if (content.equalsIgnoreCase(getString(R.string.off))) {
						return;
					}
					double value;
					try {
						value = Double.parseDouble(content.substring(0, content.indexOf(' ')));
						// Fahrenheit at 33 or below, or text that does not parse, becomes off; for
						// example 40.0 gives 39.0.
						if (value <= FAHRENHEIT_MIN_VALUE + 1) {
							mTVmoduleTemp.setText(getString(R.string.off));
							return;
						}
					} catch (Exception e) {
						mTVmoduleTemp.setText(getString(R.string.off));
						return;
					}
					value = value - 1;
					try {
						mTVmoduleTemp.setText(value + " \u00BAF");
					} catch (Exception e) {
						mTVmoduleTemp.setText(getString(R.string.off));
					}
				} else {
					// In Celsius, off becomes the 0.5 minimum rather than staying off.
					if (content.equalsIgnoreCase(getString(R.string.off))) {
						mTVmoduleTemp.setText(CELSIUS_MIN_VALUE+" \u00BAC");
						return;
					}
					double value = 0;
					try {
						value = Double.parseDouble(content.substring(0, content.indexOf(' ')));
					} catch (Exception e) {
						// An unparsable Celsius label becomes a bare "?", which handleMessage case
						// 1 later gives a unit.
						mTVmoduleTemp.setText( "?");
						return;
					}
					// Only values above 0.5 drop by half a degree, so 1.0 gives 0.5 and 0.5 stays
					// 0.5.
					if (value > CELSIUS_MIN_VALUE) {
						value = value - CELSIUS_MIN_VALUE;
					}
					if (value == CELSIUS_MIN_INT_VALUE) {
						value = CELSIUS_MIN_VALUE;
					}
					mTVmoduleTemp.setText(value + " \u00BAC");
				}
			}
		});
		
		// Encodes the setpoint label and sends it to all zones; off is sent as 0.
		mBmodify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){	
				String content = mTVmoduleTemp.getText().toString();
				int value = ERROR_VALUE;
				if (!content.equalsIgnoreCase(getString(R.string.off))) {
					double temperature;
					try {
						temperature = Double.parseDouble(content.substring(0, content.indexOf(' ')));
					} catch (Exception e) {
						return;
					}
					// The whole degrees go in the low bits and any fraction sets 128, so 21.5
					// gives 149 and 21.0 gives 21.
					value = (int)temperature;
					if ((temperature-value) > 0) {
						value += 128; //0.5 degrees
					}
					try{
						// Values out of range are dropped with no alert and nothing is sent; the
						// range is 32 to 86 for Fahrenheit and 0.5 to 30 for Celsius.
						if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) {
							if (temperature < FAHRENHEIT_MIN_VALUE || temperature > FAHRENHEIT_MAX_VALUE) return;
						} else {
							if (temperature < CELSIUS_MIN_VALUE || temperature > CELSIUS_MAX_VALUE) return;
						}
					} catch(Exception e) {
						//Do nothing
						return;
					}
					
				} else { //IF OFF, C as 0 or F as 0 also
					value = CELSIUS_MIN_INT_VALUE;
				}
				mCurrentInstructionValue = value;
				
				// Message 4 redraws the label from the encoded value before the send starts.
				mInHandler.sendEmptyMessage(4); //Set temporal temperature
				new asyncTask().execute(AT_SEND_TEMPERATURE, value);			
			}
		});	
	}
	
	/**
	 * Holds the activity only through a weak reference, so queued messages do not keep a destroyed
	 * activity alive; messages arriving after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<TemperatureMenu> mActivity;
		IncomingHandler(TemperatureMenu a) {
			mActivity = new WeakReference<TemperatureMenu>(a);
		}
		@Override
		public void handleMessage(Message msg) {
			TemperatureMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Codes 0 to 3 are QueryAsyncTask results, or a zone error posted by asyncTask; code 4 comes
	 * from the modify button. A BadTokenException, raised when the window is gone, is logged
	 * instead of crashing.
	 */
	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {
				case 0: //Alert with the message
				case 2: //Impossible to connect
					// A zone's error carries its own text, so later zones cannot overwrite it.
					if (msg.obj != null)
						mAlertBox.setTitle(R.string.error).setMessage((String) msg.obj);
					mAlertBox.show();
					break;
				// The setpoint label gets a unit only if it is exactly "?"; any other setpoint
				// text is kept while the room label shows "?".
				case 1: //Query failed
					if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) {
						mTVroomTemp.setText("?" + " \u00BAF");
						if (mTVmoduleTemp.getText().toString().equals("?")) {
							mTVmoduleTemp.setText("?" + " \u00BAF");
						}
					} else {
						mTVroomTemp.setText("?" + " \u00BAC");
						if (mTVmoduleTemp.getText().toString().equals("?")) {
							mTVmoduleTemp.setText("?" + " \u00BAC");
						}
					}
					mAlertBox.show();
					break;
				case 3: //Query done correctly
					String units = "C"; //by default
					if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) {
						units = "F";
					}
					if (mCurrentRoomValueInDegrees == -1) {
						mTVroomTemp.setText("?" + " \u00BA" + units);
					} else {
						mTVroomTemp.setText(mCurrentRoomValueInDegrees + " \u00BA" + units);
					}
					if (mCurrentModValueInDegrees == -1) {								
						mTVmoduleTemp.setText("?" + " \u00BA" + units);
						
					} else {
						mTVmoduleTemp.setText(mCurrentModValueInDegrees + " \u00BA" + units);	
					}											
					break;
				// Decodes mCurrentInstructionValue through DirectMessage so the label shows the
				// value in the current units.
				case 4: //Show the instruction being sent
					mTVmoduleTemp.setText(DirectMessage.getValueToDisplayFromResp(this, mCurrentInstructionValue, mModuleType, mUnits));
					break;
			}	
		} catch (WindowManager.BadTokenException e) {
    		Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
    	}
	}
	
	/**
	 * Queries one zone, with a blocking progress dialog, and turns the reply into a result code
	 * for the handler.
	 */
	private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer> {
		
		private ProgressDialog dialog = new ProgressDialog (TemperatureMenu.this, R.style.MyDialogTheme);
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getString(R.string.checking));
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			this.dialog.show();
			super.onPreExecute();
		}
		
		protected Integer doInBackground(DirectMessage... msg) {
			// Two attempts at most; only a reply with out-of-range values leads to a second try.
			int nRetries = 2;
			while (nRetries > 0) {
				String response = null;
				DirectMessage message = msg[0];				
				response = mApplication.getConnection().sendDataAndRcvResp(message.getMessageString(), 5, 5000);
				if (response == null) {
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return 2; //Impossible to connect
				} else {

					// Reply fields are split on commas; fields 1 and 2 are room whole degrees and
					// tenths, and field 3 is the encoded setpoint.
					String respArray[] = response.split(",");
					switch (DirectMessage.getRespCode(response)) {
					case ER:
						// The count of fields after the first is reported as the modules that
						// answered, out of mModuleCount.
						mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), (respArray.length-1), mModuleCount, message.getZone().getName()));
						return 1; // Alert with the message
					case OK_PARAM:
						try {
							// For example fields 21 and 5 give 21.5; a field that does not parse
							// sets -1.
							mCurrentRoomValueInDegrees = Integer.valueOf(respArray[1]);
							int tenths = Integer.valueOf(respArray[2]);
							double frac = (((double)tenths)/10);
							mCurrentRoomValueInDegrees = mCurrentRoomValueInDegrees + frac; 
						}catch (NumberFormatException e){
							mCurrentRoomValueInDegrees = -1;
						}
						try{
							mCurrentModValueInDegrees = Integer.valueOf(respArray[3]);
							if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT){
								if (mCurrentModValueInDegrees < 32){
									mCurrentModValueInDegrees = 32;
								}
								
							} else{
								// In Celsius, 128 and up flags a half degree, so 149 decodes to
								// 21.5; in Fahrenheit, readings below 32 are raised to 32.
								if (mCurrentModValueInDegrees >= 128){
									mCurrentModValueInDegrees = mCurrentModValueInDegrees - 128 + 0.5;
								}
							}
						}catch (NumberFormatException e){
							mCurrentModValueInDegrees = -1;
						}	
						
						// A -1 from a parse failure also passes these limits, so it reaches the
						// screen as "?".
						if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) {
							if (mCurrentRoomValueInDegrees <= FAHRENHEIT_MAX_VALUE_EMITTER && mCurrentModValueInDegrees <= FAHRENHEIT_MAX_VALUE) {
								return 3; //DONE
							}
						} else if (mCurrentRoomValueInDegrees <= CELSIUS_MAX_VALUE_EMITTER && mCurrentModValueInDegrees <= CELSIUS_MAX_VALUE) {
							return 3; //DONE
						}
						break;	
					default:
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						return 0; //failed, impossible to parse

					}	
				}					
				nRetries--;
			}
			// Reached only when both attempts gave out-of-range values.
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			return 1; //failed, value not ok
		}
		
		protected void onPostExecute(Integer result) {
			try  {
			     if (dialog.isShowing()) {
			           dialog.dismiss ();
			     }
			 } catch (IllegalArgumentException e) {
			     Log.e(LOG_TAG, "QueryCommAsyncTask", e);
			 }
			
			 // The result is sent to handleMessage on the UI thread after the dialog is closed.
			 if (result != null) {
				mInHandler.sendEmptyMessage(result);			 
			 }
			 super.onPostExecute(result);
		}		
	}
	
	/**
	 * Runs a temperature or boost send chosen by params[0], with the value in params[1];
	 * onPostExecute maps the result code to an alert.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Integer> {
		
		/**
		 * Stays null until onProgressUpdate creates it, so onPostExecute checks for null first.
		 */
		private ProgressDialog dialog = null;
		private int mActionCode;
		@Override
		protected void onPreExecute() {									
			super.onPreExecute();
		}
		
		/**
		 * Runs on the UI thread so the progress dialog can be shown from within doInBackground.
		 */
		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
				case AT_SEND_TEMPERATURE:
				case AT_SEND_BOOST:
					dialog = new ProgressDialog(TemperatureMenu.this, R.style.MyDialogTheme);
					dialog.setMessage(getString(R.string.sending_consigment));
					dialog.setCancelable(false);
					dialog.setIndeterminate(true);
					dialog.show();
					break;
			}
			super.onProgressUpdate(progress);
		}
		
		/**
		 * Returns 2 for no connection, 0 for an unparsable reply, 21 for a zone without modules
		 * and 22 when every zone was sent; an unknown action returns null and shows nothing.
		 */
		protected Integer doInBackground(Integer... params) {
			String response = null;
			int firstZone = 0;
			mActionCode = params[0];
			switch (mActionCode){
				case AT_SEND_TEMPERATURE:
					publishProgress(AT_SEND_TEMPERATURE);				
					firstZone = 1;
					for (Zone zone : mZoneList) {
						int moduleCount = mApplication.getDbHelper().getNumberOfModules(mModuleType, zone.getCode());
						// A zone without modules stops the loop, so zones after it are not sent.
						if (moduleCount<=0) return 21; //No modules
						
						int value = params[1];
						
						//Save the instruction as favorite
						if (firstZone != 0) {
							// Only the first zone advances the favorite id, so every zone of one
							// send is saved under the same id.
							Favorite.increaseFavID(mApplication.getDb(), mModuleType);
							firstZone = 0;
						}
						// The flag marks a favorite that was saved as part of a send to more than
						// one zone.
						if (mZoneList.size() < 2) {
							Favorite.saveFavorite(mApplication.getDb(), mModuleType, value, false, zone.getCode());
						} else {
							Favorite.saveFavorite(mApplication.getDb(), mModuleType, value, true, zone.getCode());
						}
						
						// Replaces the shared mMessage, so a later list tap retargets this
						// message.
						mMessage = new DirectMessage(moduleCount, zone, mModuleType, value);
						
						response = mApplication.getConnection().sendDataAndRcvResp(mMessage.getMessageString(), 5, 5000);
						if (response == null) {
							return 2; //Impossible to connect
						}
		
						String respArray[] = response.split(",");
						switch (DirectMessage.getRespCode(response)) {
							case OK:
								break;
							case ER:
								// A zone error is posted at once with its own text, and the loop
								// goes on to the next zone.
								mInHandler.obtainMessage(0, String.format(getResources().getString(R.string.impossible_to_comm_with), (respArray.length-1), mMessage.getModuleCount(), mMessage.getZone().getName())).sendToTarget(); // Alert with the message
								break;
							default:
								mAlertBox.setTitle(R.string.command_error_title);
								mAlertBox.setMessage(R.string.command_error_msg);
								return 0; //failed, impossible to parse
						}
					}
					break;
				case AT_SEND_BOOST:
					publishProgress(AT_SEND_BOOST);
					for (Zone zone : mZoneList) {
						int moduleCount = mApplication.getDbHelper().getNumberOfModules(mModuleType, zone.getCode());
						if (moduleCount<=0) return 21; //No modules
						
						//TO DO: boost is not saved in the DB
						
						int value = params[1];						
						
						// The boost command is built directly from the zone code, the zone's
						// module count and the step count.
						String command = " R#" + zone.getCode() + "#" + moduleCount + "#0#0*SEP#1#22#" + value + "/";
						Log.e("KDEV", "Esto es lo que quieres enviar: " + command);
						response = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);
						// Apart from a missing reply, boost replies are logged but not checked.
						if (response == null) {
							return 2; //Impossible to connect
						}
						Log.e("Kdev", "Esto es lo que me han respondido: " + response);
					}
					break;
				default:
					return null;
			} 
			return 22;		//done
		}
		
		protected void onPostExecute(Integer result) {
			try  {
			     // A send that stopped before publishing progress leaves dialog null.
			     if (dialog != null && dialog.isShowing()) {
			           dialog.dismiss ();
			     }
			 } catch (IllegalArgumentException e) {
			     Log.e(LOG_TAG, "asyncTask", e);
			 }

			 if (result != null) {
				 switch (result) {		
					 case 0:
						 mAlertBox.show();
						 break;
					 case 2:
						 mAlertBox.setTitle(R.string.impossible_conn);
						 mAlertBox.setMessage(R.string.check_conn);
						 mAlertBox.show();
						 break;
					 case 21:
						 mAlertBox.setTitle(R.string.error);
						 mAlertBox.setMessage(R.string.op_err);
						 mAlertBox.show();
						 break;
					 // A finished send shows no confirmation.
					 case 22:	
						 if (mActionCode == AT_SEND_BOOST) {
							 Log.e("KDEV", "A aqu\u00ed tambi\u00e9n has llegao");
						 } 
						 break;
		        }
			 }
			 super.onPostExecute(result);
		}		
	}
}
