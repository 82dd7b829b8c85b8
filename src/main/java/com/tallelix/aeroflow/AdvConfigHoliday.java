/*
 * Lets the user read and set a holiday mode for one zone's modules of a given type, exchanging
 * text commands with a remote controller. onCreate reads the module type and zone from the Intent
 * and finishes when the type is missing or the zone has no modules. setup then builds the pickers,
 * fills the zone list and sends a "?RH" query. QueryAsyncTask does the network exchange off the UI
 * thread, writes the parsed holiday fields straight into this activity and hands a result code to
 * IncomingHandler, which refreshes views, shows the shared alert or finishes. Program.checkSync
 * reports through the same handler, and its success codes decide whether the temperature row is
 * shown.
 */
package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.tallelix.aeroflow.programs.Program;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdvConfigHoliday extends Activity implements View.OnClickListener{

	private static final String LOG_TAG = "AdvConfigHoliday";
	/**
	 * Mode of a QueryAsyncData; doInBackground uses it to pick the progress text and to decide how
	 * an OK or OK_PARAM reply is handled.
	 */
	private static final int QUERY_MODE_ASK = 1;
	private static final int QUERY_MODE_SEND = 2;
	private static final int REQUEST_CODE_START_TEMP=1; 
	private static final int START_TIME_DIALOG_ID = 0;
	private static final int HOLIDAY_DATE_DIALOG_ID = 1;
	/**
	 * Handler code posted after a query reply; being negative, it stays apart from the codes 0, 1,
	 * 2 and 22 that the task returns.
	 */
	private static final int UPDATE_DATE = -1;
	private static final double START_TEMP_DEFAULT = 18;
	/**
	 * Minutes added to the current time to get the initial holiday date and time in setup.
	 */
	private static final long MINUTOS_SUMAR = 5;
	/**
	 * MIN_TEMP, MAX_TEMP and OFF_TEMP are passed to the temperature picker; updateTempText shows
	 * "off" for any value up to MIN_TEMP + 0.5.
	 */
	private static final double MIN_TEMP = 0;
	private static final double MAX_TEMP = 35;
	private static final double OFF_TEMP = 0;
	
	private int mModuleType;
	private Zone mZone;
	private List <Zone> mZoneFullList;
	/**
	 * Module address placed in every command built by OkButtonPressed and quoted in the ER alert
	 * text.
	 */
	private int mZoneModuleNumber;
	private IncomingHandler mInHandler;
	private Button mBok;
	private AlertDialog.Builder mAlertBox;
	private NexhoApplication mApplication = null;
	/**
	 * Set by handleMessage for codes 1 and 2 so that pressing OK on the alert also finishes the
	 * activity.
	 */
	private boolean goBack = false;
	private ToggleButton mTBstate;
	private double mStartTemp = START_TEMP_DEFAULT;
	private TextView  mTVstartTime, mTVstartTemp, mTVholidayDate;
	private TimePickerDialog mTPD_startTime;
	private DatePickerDialog mDPD_holidayDate;
	private LinearLayout mLLactions, mLLactions_temp;
	/**
	 * Month is zero-based, as in Calendar and Time; these fields are written by the pickers, by
	 * setup and by the query reply in doInBackground.
	 */
	private int mHolidayDateMin=0, mHolidayDateHour=12, mHolidayDateYear=0, mHolidayDateMonth=0, mHolidayDateDay=0;
	/**
	 * Lower bound enforced by the time picker's onTimeChanged override.
	 */
	private int minMin = 0, minHour=0;
	/**
	 * mHolidayState mirrors the toggle; is_prog_active chooses which command variant
	 * OkButtonPressed sends.
	 */
	private boolean mHolidayState=false, is_prog_active=false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Custom title must be requested before setContentView, and its layout is set by
    	// setFeatureInt only afterwards.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.adv_config_holiday);
		mApplication = (NexhoApplication)this.getApplication();
		mInHandler = new IncomingHandler(this);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	    ((TextView) findViewById(R.id.textTitle)).setText(R.string.advanced_settings);
		
		Intent intent = getIntent();

		//Get module type
		mModuleType = intent.getIntExtra("ModuleType", -1);
		
		// Returning after finish keeps the rest of onCreate from running without a module type.
		if (mModuleType==-1){
			finish();
			return;
		}
		
		//Get zone
		mZone =(Zone) intent.getSerializableExtra("Zone");
		mZoneModuleNumber = mApplication.getDbHelper().getNumberOfModules(mModuleType, mZone.getCode());
		// With no module to address, no command can be built, so the screen closes.
		if (mZoneModuleNumber<=0) {
			finish();
			return;
		}
		
	    

		//CreateAlerts
		createAlertDialog();
		
		//Init window
		setup();
		
		//verify if is synced
		Program.checkSync(this, mInHandler, mZoneFullList);
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the app comes back from the background, the whole task restarts at MainActivity
		// instead of resuming this screen.
		if (MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent restartIntent = Intent.makeRestartActivityTask(new Intent(getApplicationContext(),MainActivity.class).getComponent());
			startActivity(restartIntent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode==RESULT_OK && requestCode == REQUEST_CODE_START_TEMP) {
			//retrieve temp
			double temp = data.getDoubleExtra("temperature", -100);
			// -100 is the fallback when the picker returns no temperature extra, so the current
			// value is kept.
			if (temp == -100) {
				return;
			}
			mStartTemp = temp;
			updateTempText();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){   	
	  		case R.id.b_conf_holiday_ok:
	  			OkButtonPressed();
	  			break;
	  		
	  		case R.id.tv_conf_holiday_start_temp:
				// The picker allows 0 to 35 in 0.5 steps; its result comes back through
				// onActivityResult with REQUEST_CODE_START_TEMP.
				Intent intent1 = new Intent(this, AdvConfigGetTemp.class);
				intent1.putExtra("temperature", mStartTemp);
				intent1.putExtra("decimals", 1);
				intent1.putExtra("increments", 0.5);
				intent1.putExtra("max", MAX_TEMP);
				intent1.putExtra("min", MIN_TEMP);
				intent1.putExtra("off", OFF_TEMP);
				intent1.putExtra("subtitle", getString(R.string.temp));
				intent1.putExtra("description", getString(R.string.confirm_data));
				startActivityForResult(intent1, REQUEST_CODE_START_TEMP);
	  			break;
	  			
	  		case R.id.tv_conf_holiday_date:
	  			//Date picker
	  			mDPD_holidayDate.updateDate(mHolidayDateYear, mHolidayDateMonth, mHolidayDateDay);
	  			showDialog(HOLIDAY_DATE_DIALOG_ID);
	  			break;
	  			
	  		case R.id.tv_conf_holiday_start_time:
	  			//time picker
	  			showDialog(START_TIME_DIALOG_ID);
	  			break;
	  			
	  	}
		
	}

	/**
	 * Builds one "RH" command from the screen state and sends it with QUERY_MODE_SEND; a
	 * successful reply returns 22, which finishes the activity.
	 */
	private void OkButtonPressed() {
		// SEND CONFIGURATION
  		QueryAsyncData qad = new QueryAsyncData();
  		qad.mode=QUERY_MODE_SEND;
  		if (!mTBstate.isChecked()){
  			// Holiday off: zero days and time, with 251 in the temperature field.
  			qad.msg = "D#"+mZone.getCode()+"#"+mZoneModuleNumber+"#0#0*RH#0#0#0#251/";
  		}else {
  			Time now = new Time();
  			now.setToNow();
  			// Resetting to day, month and year drops the time of day, so now holds midnight of
  			// today.
  			now.set(now.monthDay, now.month, now.year);
  			
  			Calendar cal = Calendar.getInstance();
  			cal.set(mHolidayDateYear, mHolidayDateMonth, mHolidayDateDay);
  			
  			// cal keeps the current time of day, and the division truncates, so a date three days
  			// ahead yields 3 whatever the hour.
  			long diff = cal.getTimeInMillis()-now.toMillis(true);
  			long diffUnits = diff / (24*60*60*1000);
  			
  			
  			// With a program active the temperature slot carries 251; otherwise it carries the
  			// encoded start temperature.
  			if (is_prog_active){
  				qad.msg = "D#"+mZone.getCode()+"#"+mZoneModuleNumber+"#0#0*RH#" + diffUnits + "#" + mHolidayDateHour + "#" + mHolidayDateMin + "#251/";
  			}else {
  				double temp_cmd = mStartTemp;
  	  			// Any fractional part counts as a half degree, since the picker steps by 0.5: 21.5
  	  			// is sent as 21 + 128 = 149, and 21.0 as 21.
  	  			int temp_int = (int)temp_cmd;
  	  			// half degrees are flagged with +128
  	  			if (temp_cmd-temp_int>0) {
  	  				temp_int += 128;
  	  			}
  	  			qad.msg = "D#"+mZone.getCode()+"#"+mZoneModuleNumber+"#0#0*RH#" + diffUnits + "#" + mHolidayDateHour + "#" + mHolidayDateMin + "#" + temp_int + "/";
  			}
  		}
  		(new QueryAsyncTask()).execute(qad);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns the dialogs prebuilt in setup; any other id gets null.
		switch (id) {
			case START_TIME_DIALOG_ID:
				return mTPD_startTime;
			case HOLIDAY_DATE_DIALOG_ID:	
				return mDPD_holidayDate;
		}
		return null;
	}
	
	
	private void createAlertDialog() {
		// One builder is shared: QueryAsyncTask sets its title and message before the handler
		// calls show.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(goBack){
					finish();
				}
			}
		});
	}
	
	private void setup(){
		//Init gui objects
		mTVholidayDate = (TextView) findViewById(R.id.tv_conf_holiday_date);
		mTVstartTime = (TextView) findViewById(R.id.tv_conf_holiday_start_time);
		mTVstartTemp = (TextView) findViewById(R.id.tv_conf_holiday_start_temp);
		mBok = (Button) findViewById(R.id.b_conf_holiday_ok);
		mTBstate = (ToggleButton) findViewById(R.id.tb_conf_holiday_date_state);
		mLLactions = (LinearLayout)findViewById(R.id.ll_aconf_holiday_actions);
		mLLactions_temp = (LinearLayout)findViewById(R.id.ll_aconf_holiday_actions_temp);
		
		//configs
		mTBstate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// updateAll calls setChecked again with the same value, which does not re-fire
				// this listener.
				mHolidayState = isChecked;
				updateAll();
			}
		});
		mTVholidayDate.setOnClickListener(this);
		mTVstartTemp.setOnClickListener(this);
		mTVstartTime.setOnClickListener(this);
		mBok.setOnClickListener(this);
		
		
		//pickers
		Time timem = new Time();
		timem.setToNow();
		// Adds five minutes, which can roll the date forward: 23:58 gives 00:03 of the next day.
		timem.set(timem.toMillis(true)+MINUTOS_SUMAR*(60*1000));
		mHolidayDateYear = timem.year;
		mHolidayDateMonth = timem.month;
		mHolidayDateDay = timem.monthDay;
		mHolidayDateHour = timem.hour;
		mHolidayDateMin = timem.minute;
		
		// updateAll does not touch the pickers, so it may run before they exist.
		updateAll();
		
		Time today = new Time();
		today.setToNow();
		mDPD_holidayDate = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				mHolidayDateYear = year;
				mHolidayDateMonth = month;
				mHolidayDateDay = day;
				updateDateText();
			}
		}, mHolidayDateYear, mHolidayDateMonth, mHolidayDateDay);
		
		mDPD_holidayDate.getDatePicker().setMinDate(today.toMillis(true));
		// The date range of today plus 240 days matches the 240-day limit used when parsing the
		// reply.
		mDPD_holidayDate.getDatePicker().setMaxDate(today.toMillis(true)+(1000L*60*60*24*240));
		
		
		mTPD_startTime = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mHolidayDateHour = hourOfDay;
				mHolidayDateMin = minute;
				updateTimeText();
			}
		}, mHolidayDateHour, mHolidayDateMin, true){
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Runs as the wheels move, so the holiday fields follow the picker live, not only
				// when OK is pressed.
				if (hourOfDay < minHour) {
					//No puede ser menor a la hora minima
					mHolidayDateMin =  minMin; 
					mHolidayDateHour = minHour;
					updateTime(minHour,minMin);
				} else if (hourOfDay == minHour && minute < minMin){
					//Hora a configurar es igual a la hora minima pero el minuto es menor
					mHolidayDateHour = hourOfDay;
					mHolidayDateMin = minMin;
					updateTime(hourOfDay,minMin);
				} else {
					//Hora configurada es mayor que la minima cualquiera que sea el minuto
					mHolidayDateHour = hourOfDay;
					mHolidayDateMin = minute;
				}
			}
		};
		
		// The dialogs are their own button listeners, so their built-in handling sets or cancels
		// the value.
		mDPD_holidayDate.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.ok_alertbox), mDPD_holidayDate);
		mDPD_holidayDate.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel_alertbox), mDPD_holidayDate);
		
		mTPD_startTime.setButton(TimePickerDialog.BUTTON_POSITIVE, getString(R.string.ok_alertbox), mTPD_startTime);
		mTPD_startTime.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel_alertbox), mTPD_startTime);
		
		
		//Ask for holiday mode
  		int address = mZone.getNumberOfModules(mApplication.getDb(), mModuleType);
  		QueryAsyncData qad = new QueryAsyncData();
  		// "?RH" asks the controller for the current holiday setting; the reply is parsed in
  		// doInBackground.
  		qad.msg = "D#"+mZone.getCode()+"#"+address+"#0#0*?RH/";
  		qad.mode=QUERY_MODE_ASK;
  		(new QueryAsyncTask()).execute(qad);
  		
  		// Must run before Program.checkSync in onCreate, which receives mZoneFullList.
  		getAllZones();
	}
	
	/**
	 * Runs after a sync success; the temperature row becomes visible only when the zone has no
	 * active program.
	 */
	private void testProgrammationState() {
  		setProgrammationState();
  		is_prog_active = mZone.getProgramStatus()==Constants.PROGRAM_STATUS.ACTIVE;
  			
  		if (!is_prog_active){
  			mLLactions_temp.setVisibility(View.VISIBLE);
  		}	
  	}

  	private void setProgrammationState() {
  		SQLiteDatabase db;
  		Cursor cursor;
  		String select;
  		String[] selArg;

  		// Get progrmming status (PROGRAM TABLE)
  		db = mApplication.getDb();
  		selArg = new String[2];
  		selArg[0] = "status";
  		selArg[1] = "associatedZone";
  		select = "programType = " + mModuleType;

  		// "1 ASC" orders by the first selected column; the loop below pairs the zone and status
  		// lists by index, and the last matching row sets the zone's status.
  		cursor = db.query("Program", selArg, select, null, null, null, "1 ASC");
  		List <Integer> zoneList = Constants.getIntegerList(cursor, 1, true);
  		List <Integer> statusList = Constants.getIntegerList(cursor, 0, false);
  		cursor.close();
  		int zoneCode;

  		if (zoneList != null) {
  			for (int i=0;i<zoneList.size();i++){
  				zoneCode = zoneList.get(i);
  				if (mZone.getCode() == zoneCode) {
  					mZone.setProgramStatus((statusList.get(i)));
  				}
  			}
  		}
  	}
  	
  	/**
  	 * Collects each zone that has a module of this type, with its name; load modules use
  	 * ModuleLoad and ZoneLoad, all others Module and Zone.
  	 */
  	private void getAllZones() {
  		SQLiteDatabase db = mApplication.getDb();
  		Cursor cursor=null;
  		String[] moduleLoadSel = new String[2];
  		moduleLoadSel[0] = "id";
  		moduleLoadSel[1] = "associatedZone";
  		try {
  			mZoneFullList = new ArrayList<Zone>();
  			List <Integer> zones = new ArrayList<Integer>();

  			if (mModuleType==Constants.CARGAS_CODE){
  				//DO ZONIFICATION PROGRAM ________________________________
  				cursor = db.query("ModuleLoad", moduleLoadSel, "moduleType = " + mModuleType, null,null,null,"1 ASC");
  				zones = Constants.getIntegerList(cursor, 1, true);
  				cursor.close();
  				if (zones != null) {
  					String[] selection = new String[1];
  					selection[0] = "name";
  					mZoneFullList = new ArrayList<Zone>();
  					Zone fullZone;
  					for (int code : zones){
  						cursor = db.query("ZoneLoad", selection, "identifier = " + code, null,null,null,null);
  						// moveToFirst is not checked; a missing name throws, the catch prints it,
  						// and the list keeps the zones added so far.
  						cursor.moveToFirst();
  						fullZone = new Zone(code, cursor.getString(0));
  						cursor.close();
  						mZoneFullList.add(fullZone);
  					}
  				}
  			} else {
  				//NORMAL PROGRAM _________________________________________
  				cursor = db.query("Module", moduleLoadSel, "moduleType = " + mModuleType, null,null,null,"1 ASC");
  		
  		  		zones = Constants.getIntegerList(cursor, 1, true);
  		  		cursor.close();
  		  			  		
  		  		if (zones != null) {
  		  			String[] selection = new String[1];
  		  			selection[0] = "name";
  		  			mZoneFullList = new ArrayList<Zone>();
  		  			Zone fullZone;
  		  			for (int code : zones){
  		  				cursor = db.query("Zone", selection, "identifier = " + code, null,null,null,null);
  		  				cursor.moveToFirst();
  		  				fullZone = new Zone(code, cursor.getString(0));
  		  				cursor.close();
  		  				mZoneFullList.add(fullZone);
  		  			}
  		  		}
  			}
  			
  		}catch (Exception e) {
  			e.printStackTrace();
  		}finally {
  			// Closes a cursor left open when an exception interrupts the loop.
  			if (cursor!=null&&!cursor.isClosed()) {
  				cursor.close();
  			}
  		}
  	}

	private void updateTempText() {
		String temp;
		// 0 and 0.5 both display as off.
		if (mStartTemp<=(MIN_TEMP+0.5)){
			temp = getString(R.string.off);
		}else {
			temp = mStartTemp + " ºC";
		}
		mTVstartTemp.setText(temp);
	}

	private void updateTimeText() {
		// Minutes are zero-padded, so 9:05 shows as "9:05" and not "9:5"; hours are not padded.
		mTVstartTime.setText(mHolidayDateHour+":"+pad(mHolidayDateMin));
	}
	
	private static String pad(int c) {
	    return (c >= 10 ? String.valueOf(c) : "0" + c);
	}
 
	private void updateDateText() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mHolidayDateYear);
		cal.set(Calendar.MONTH, mHolidayDateMonth);
		cal.set(Calendar.DAY_OF_MONTH, mHolidayDateDay);
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// Formats midnight of the chosen day in the default locale's date style.
		String date = DateFormat.getDateInstance().format(cal.getTimeInMillis());
		mTVholidayDate.setText(date);
	}

	/**
	 * Refreshes all three texts and shows the action rows only while holiday mode is on.
	 */
	private void updateAll() {
		updateTimeText();
		updateTempText();
		updateDateText();
		mTBstate.setChecked(mHolidayState);
		if (mHolidayState) mLLactions.setVisibility(View.VISIBLE);
		else mLLactions.setVisibility(View.GONE);
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep a finished screen alive; messages
	 * arriving after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
        private final WeakReference<AdvConfigHoliday> mActivity; 
        IncomingHandler(AdvConfigHoliday activity) { mActivity = new WeakReference<AdvConfigHoliday>(activity); }
        @Override
        public void handleMessage(Message msg) {
            AdvConfigHoliday activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

	private void handleMessage(Message msg) {
		try{
		// Codes 0, 1, 2, 22 and UPDATE_DATE come from QueryAsyncTask; 0 to 2 show the alert text
		// that the task prepared.
		switch (msg.what){
	  		case 2: //No connection
	  			goBack=true;
	  			mAlertBox.show();
	  			break;
	  			
	  		case 1: //ER
	  			goBack=true;
	  			mAlertBox.show();
	  			break;
	  			
	  		case 0: //Default error
	  			mAlertBox.show();
	  			break;
	  			
	  		case Constants.PROGRAMS_SYNC_UPDATED:
	  		case Constants.PROGRAMS_SYNC_OK:
	  			testProgrammationState();
	  			break;
	  			
	  		case 22:
	  			finish();
	  			break;
	  			
	  		case UPDATE_DATE:
	  			mDPD_holidayDate.updateDate(mHolidayDateYear, mHolidayDateMonth, mHolidayDateDay);
	  			updateAll();
	  			
	  	  			
	  	  	}
		}catch (WindowManager.BadTokenException bte) {
			Log.e(LOG_TAG, "BadTokenException: " + bte.getMessage());
		}

	}
	
	/**
	 * One request: the command text and a QUERY_MODE_* value.
	 */
	public final class QueryAsyncData{
  		public String msg;
  		public int mode;
  	}
	
	private class QueryAsyncTask extends AsyncTask<QueryAsyncData, String, Integer> {
		private String resp = "";
		/**
		 * Created with the task, so the progress dialog belongs to this activity and is dismissed
		 * in onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(AdvConfigHoliday.this, R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
		    dialog.show ();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			dialog.setMessage(progress[0]);
			super.onProgressUpdate(progress);
		}
		 @Override
	     protected Integer doInBackground (QueryAsyncData... cfd) {
			int mode = cfd[0].mode;
			String msg = "";
			switch (mode) {
				case QUERY_MODE_ASK:
					msg = getString(R.string.checking);
					break;
				case QUERY_MODE_SEND:
					msg = getString(R.string.sending_consigment);
					break;

				default:
					break;
			}
			publishProgress(msg);	
	        // A null reply means no connection and maps to code 2.
	        resp = mApplication.getConnection().sendDataAndRcvResp(cfd[0].msg, 5, 5000);
	        if (resp == null) {
	        	mAlertBox.setTitle(R.string.impossible_conn);
	        	mAlertBox.setMessage(R.string.check_conn);
	        	return 2;
	        }
	        // For a query reply, fields 10 to 13 hold days until the holiday, hour, minute and
	        // encoded temperature.
	        String [] answers = resp.split(",");
	        switch (DirectMessage.getRespCode(resp)) {
	        	
	        	case OK:	//OK
	        		// A plain OK to a send means success; an OK to a query falls through to be
	        		// parsed like OK_PARAM.
	        		if (mode==QUERY_MODE_SEND) {
	        			return 22;
	        		}
	        		// falls through
	        	case OK_PARAM:
	        		if (cfd[0].mode==QUERY_MODE_ASK) {
	        			int days = Integer.valueOf(answers[10]);
	        			// More than 240 days is read as holiday mode off, the same limit as the
	        			// date picker.
	        			if (days<=240) {
	        				//holiday program is active
	        				mHolidayState=true;
	        				Time now = new Time();
	        				now.setToNow();
	        				Calendar cal = Calendar.getInstance();
	        				// Today's date plus the day count, converted back to year, zero-based
	        				// month and day; getYear counts from 1900.
	        				cal.set(now.year, now.month, now.monthDay);
	        				cal.add(Calendar.DAY_OF_MONTH, days);
	        				Date date = new Date(cal.getTimeInMillis());
	        				mHolidayDateYear = date.getYear()+1900;
	        				mHolidayDateMonth = date.getMonth();
	        				mHolidayDateDay = date.getDate();
	        				mHolidayDateHour = Integer.valueOf(answers[11]);
	        				mHolidayDateMin = Integer.valueOf(answers[12]);
	        				int temp = Integer.valueOf(answers[13]);
	        				if(temp == 251) {
	        			  		mStartTemp = START_TEMP_DEFAULT;
	        			  	}else if (temp>=128){
	        			  		// Reverses the +128 half-degree flag used when sending, e.g. 149
	        			  		// becomes 149 - 128 + 0.5 = 21.5, and 128 becomes 0.5. The value 251
	        			  		// is the same marker that is sent when no temperature applies.
	        			  		mStartTemp =(double)temp-128f+0.5f;
	        			  	} else {
	        			  		mStartTemp = temp;
	        			  	}
	        				
	        				// onPostExecute posts UPDATE_DATE to the handler, so the picker and
	        				// views refresh on the UI thread from the fields set here.
	        				return UPDATE_DATE;
	        			} else {
	        				mHolidayState=false;
	        				return UPDATE_DATE;
	        			}
	   
	        		} else {
	        			mAlertBox.setTitle(R.string.command_error_title);
	        			mAlertBox.setMessage(R.string.command_error_msg);
	        			return 0;
	        		}


	        	case ER:
	  	        	// The alert reports the reply's field count minus one against the zone's
	  	        	// module count.
	  	        	mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),answers.length-1,mZoneModuleNumber, mZone.getName()));
	        		
	        		return 1;
	        	
	        	default:
	        		//Send error message
	        		mAlertBox.setTitle(R.string.command_error_title);
		        	mAlertBox.setMessage(R.string.command_error_msg);
	        		return 0; //Show dialog
	        }
	    }
		
		@Override
		protected void onPostExecute(Integer result) {
			//Error checked here
			try{
				// dismiss can throw IllegalArgumentException when the activity window has already
				// gone, so it is caught and logged.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "QueryAsyncTask", e);
			}
			if (result!=null) {
				// The result code becomes a handler message, so alerts and view updates run on the
				// UI thread.
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
		
	}
}
