/*
 * An Android activity for editing one day's schedule for a zone and module type, made of up to six
 * time blocks (indices 0 to 5), each with a start time, an end time and an instruction value.
 * onCreate reads the intent extras and wires the views, then loads the day from the program tables
 * or falls back to a single default block. The time picker callbacks check each change against the
 * neighbouring blocks and push those blocks left or right, then redraw the bar. Instructions come
 * back from a child activity. Save stores the blocks in LastProgramBlock and returns them to the
 * caller as result extras.
 */
package com.tallelix.aeroflow.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallelix.aeroflow.AdvConfigGetTemp;
import com.tallelix.aeroflow.MainActivity;
import com.tallelix.aeroflow.MyLifecycleHandler;
import com.tallelix.aeroflow.NexhoApplication;
import com.tallelix.aeroflow.R;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.dbentities.Zone;

/**
 * The selected block is the first checked entry of mChkBlockList; mStartHour to mEndMin mirror
 * that block's times as last shown.
 */
public class ProgAdvancedMenu extends Activity {
	private static final String LOG_TAG = "ProgAdvancedMenu";

	/**
	 * Bounds and off value handed to the temperature picker as extras; this class does not check
	 * them itself.
	 */
	private static final double MIN_TEMP = 0;
	private static final double MAX_TEMP = 35;
	private static final double OFF_TEMP = -1;
	
	private NexhoApplication mApplication = null;

	// Attributes
	private Zone mZone;
	private Button mBloadLastProgram;
	private Button mBplus;
	private Button mBless;
	/**
	 * One check view per block: checked marks the selected block, and enabled marks a block that
	 * exists in the schedule.
	 */
	private CheckedTextView[] mChkBlockList = new CheckedTextView[Constants.NUM_OF_BLOCKS]; 
	private TextView mTVdayName;
	private TextView mTVstartTime;
	private TextView mTVendTime;
	private TextView mTVinstruction;
	private TextView mTVheatingLeyend;
	private LinearLayout mLLdefaultLegend;
	private Button mBsave;
	/**
	 * Index-aligned with mChkBlockList; getNumberOfDefinedBlocks counts only the leading run of
	 * defined entries, so defined blocks are expected to form a prefix.
	 */
	private ScheduleColorBlock[] mSchedColorBlockArray = new ScheduleColorBlock[Constants.NUM_OF_BLOCKS];
	private int mModuleType;
	private int mDay;
	private int mProgramID;
	/**
	 * Read by the plus and minus buttons: mAllEnabled is set when all six blocks are defined,
	 * mAllDisabled when none are.
	 */
	private boolean mAllEnabled;
	private boolean mAllDisabled;
	/**
	 * An end hour of 24 means the end of the day; the pickers cannot show it and get 0 instead.
	 */
	private int mStartHour;
	private int mStartMin;
	private int mEndHour;
	private int mEndMin;
	/**
	 * Pixel sizes set by setValuesToDraw and used by drawBlockBar to turn times into widths and
	 * margins.
	 */
	private float mHourWidth;
	private float m1MinuteWidth;
	private int mStrokeMargin_px;
	private TimePickerDialog mTPD_startTime;
	private TimePickerDialog mTPD_endTime;
	/**
	 * Set by setDefaultInstruction, which must run before referenceViews builds the blocks with
	 * it.
	 */
	private int mDefaultInstruction;
	/**
	 * Read from preferences only for CLIMATIZACION_CODE; for other module types it stays 0.
	 */
	private int mUnits;
	private static final int START_TIME_DIALOG_ID = 0;
	private static final int END_TIME_DIALOG_ID = 1;
	/**
	 * One non-cancelable builder, reused by every time validation error.
	 */
	private AlertDialog.Builder mAlertBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature has to be requested before setContentView, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.programs_advanced_menu);
		mApplication = (NexhoApplication)getApplication();
		createAlertBox();
		// Must run before setup, which reads mModuleType, mDay and mZone. finish() only schedules
		// the close, so the rest of onCreate still runs with the -1 or -5 fallback values.
		getExtras();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView tv = (TextView) findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, tv);
		// setup loads the block times into mStartHour to mEndMin, so the pickers are built after
		// it and open on those values.
		setup();
		mTPD_startTime = new TimePickerDialog(this, mStartTimeSetListener, mStartHour, mStartMin, true);
		// For PERSIANAS_CODE the end picker is seeded with 23:59 whatever block was loaded.
		if (mModuleType == Constants.PERSIANAS_CODE) {
			mEndHour = 23;
			mEndMin = 59;
		}
		// TimePicker cannot show hour 24, so an end-of-day 24:00 is shown as 00:00; the end
		// listener maps 00:00 back to 24.
		if (mEndHour == 24) {
			mEndHour = 0;
			mEndMin = 0;
		}
        mTPD_endTime = new TimePickerDialog(this, mEndTimeSetListener, mEndHour, mEndMin, true);
        // Passing each dialog as its own click listener keeps its built-in button handling, so OK
        // still delivers the time to the listener; only the labels change.
        mTPD_startTime.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.ok_alertbox), mTPD_startTime);
        mTPD_startTime.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_alertbox), mTPD_startTime);
        mTPD_endTime.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.ok_alertbox), mTPD_endTime);
        mTPD_endTime.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_alertbox), mTPD_endTime);
	}
	@Override
    protected void onResume() {
        super.onResume();
        // When the app comes back from the background, the task is restarted at MainActivity and
        // this screen is discarded.
        if(MyLifecycleHandler.isApplicationInBackground()) {
        	MyLifecycleHandler.setApplicationIsInForeground();
         	Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
      		Intent intent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
      		startActivity(intent);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Whatever block is selected when the child activity returns receives the new instruction.
		int currentBlockID = getCurrentBlockID();
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// -1 is the fallback for a missing extra and leaves the block unchanged.
				int p = data.getIntExtra("Instruction", -1);
				if (p == -1)
					return;
				mSchedColorBlockArray[currentBlockID].scheduleBlock.instruction = p;
				updateInstructionText(mSchedColorBlockArray[currentBlockID]);
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				
				// -100 is the fallback for a missing extra. Because of the cast, 21.5 becomes 21
				// plus a remainder of 0.5, so it is stored as 149. The off value -1.0 has no
				// remainder and is stored as -1.
				double temperature = data.getDoubleExtra("temperature", -100);
				Log.e("KDEV", "Valor devuelto: "+temperature);
			    int intTemp = (int)temperature;
				if (intTemp == -100){
					return;
				}
				
				// Half degrees are stored with an offset of 128.
				if (temperature - intTemp > (0.01))
					intTemp += 128;
				
			    mSchedColorBlockArray[currentBlockID].scheduleBlock.instruction = intTemp;
				updateInstructionText(mSchedColorBlockArray[currentBlockID]);
			}
			break;
		default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Used by showDialog; it returns the prebuilt pickers, so each dialog keeps the time it was
	 * last given.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case START_TIME_DIALOG_ID:
			return mTPD_startTime;
		case END_TIME_DIALOG_ID:
			return mTPD_endTime;
		}
		return null;
	}

	// the callback received when the user "sets" the time in the dialog
	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// The block being edited is the one selected right now.
			int currentBlockID = getCurrentBlockID();
			if (mModuleType == Constants.PERSIANAS_CODE) {
				// A new start is accepted only if it leaves one 15-minute slot for each earlier
				// block. Example: block 2 moved to 00:15 gives 15/15 = 1, which is less than 2, so
				// it is rejected.
				if (((hourOfDay * 60) + minute) / 15 < currentBlockID) {
					// Resets the picker to the stored start so that the next time it opens it
					// shows the unchanged value.
					mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour,
							mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
					mAlertBox.setTitle(R.string.time_error);
					mAlertBox.setMessage(R.string.time_not_valid);
					mAlertBox.show();
				} else {
					mSchedColorBlockArray[currentBlockID].scheduleBlock.setInitTime(hourOfDay, minute);
					mStartHour = hourOfDay;
					mStartMin = minute;
					// Walks left from the previous block, clipping each block's end to its
					// successor's start. The walk continues while moveToLeft reports a change,
					// because a clipped block may in turn push its predecessor.
					currentBlockID--;
					while (currentBlockID >= 0) {
						boolean anyMovement = moveToLeft(currentBlockID);
						if (anyMovement)
							currentBlockID--;
						else {
							// For PERSIANAS_CODE the first block that did not overlap is still
							// stretched to end at its successor's start, so no gap opens. Example:
							// block 1 ends at 10:00 and block 2's start moves to 11:00, so block 1
							// now ends at 11:00.
							mSchedColorBlockArray[currentBlockID].scheduleBlock.setFinishTime(
									mSchedColorBlockArray[currentBlockID + 1].scheduleBlock.initHour,
									mSchedColorBlockArray[currentBlockID + 1].scheduleBlock.initMinute);
							break;
						}
					}
					updateDisplay(mStartHour, mStartMin, mTVstartTime);
					drawBlockBar();
				}
			} else {
				// Other module types also need the start to be strictly before the block's end; a
				// start equal to the end, such as 08:00 against 08:00, is rejected.
				if (mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour < hourOfDay
						|| (mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour == (hourOfDay)
						&& mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute <= minute)){
					mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour,
							mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
					mAlertBox.setTitle(R.string.time_error);
					mAlertBox.setMessage(R.string.time_not_valid);
					mAlertBox.show();
				} else if (((hourOfDay * 60) + minute) / 15 < currentBlockID) {
					mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour,
							mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
					mAlertBox.setTitle(R.string.time_error);
					mAlertBox.setMessage(R.string.time_not_valid);
					mAlertBox.show();
				} else {
					mSchedColorBlockArray[currentBlockID].scheduleBlock.setInitTime(hourOfDay, minute);
					mStartHour = hourOfDay;
					mStartMin = minute;
					// Only overlaps are resolved here; a gap left by moving a start later stays.
					currentBlockID--;
					while (currentBlockID >= 0) {
						boolean anyMovement = moveToLeft(currentBlockID);
						if (anyMovement)
							currentBlockID--;
						else
							break;
					}

					updateDisplay(mStartHour, mStartMin, mTVstartTime);
					drawBlockBar();
				}
			}
		}
	};

	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			int currentBlockID = getCurrentBlockID();
			int finishHour;
			// 00:00 chosen as an end time means midnight at the end of the day, so it is stored as
			// 24:00.
			if ((hourOfDay == 0) && (minute == 0))
				hourOfDay = 24;
			// The end must be strictly after the block's start.
			if ((mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour > hourOfDay)
					|| ((mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour == hourOfDay)
							&& (mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute >= minute))){
				mTPD_endTime.updateTime(
						((finishHour = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour) == 24) ? 0 : finishHour,
						mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute);
				mAlertBox.setTitle(R.string.time_error);
				mAlertBox.setMessage(R.string.time_not_valid);
				mAlertBox.show();
			} else {
				int nBlockDef = getNumberOfDefinedBlocks();
				// The minutes left after the new end, counted in 15-minute slots, must cover every
				// defined block after this one. Example: with 3 defined blocks and block 0 ending
				// at 23:45, (60 - 45) / 15 = 1, which is less than 2, so it is rejected.
				if ((((24 - hourOfDay) * 60) - minute) / 15 < (nBlockDef - 1 - currentBlockID)) {
					mTPD_endTime.updateTime(
							((finishHour = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour) == 24) ? 0 : finishHour,
							mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute);
					mAlertBox.setTitle(R.string.time_error);
					mAlertBox.setMessage(R.string.time_not_valid);
					mAlertBox.show();
				} else {
					mSchedColorBlockArray[currentBlockID].scheduleBlock.setFinishTime(hourOfDay, minute);
					mEndHour = hourOfDay;
					mEndMin = minute;
					// Pushes the start of each following defined block forward past its
					// predecessor's end, stopping at the first block that needs no change.
					currentBlockID++;
					while (currentBlockID < nBlockDef) {
						boolean anyMovement = moveToRigth(currentBlockID);
						if (anyMovement)
							currentBlockID++;
						else
							break;
					}

					updateDisplay(mEndHour, mEndMin, mTVendTime);
					drawBlockBar();
				}
			}
		}
	};

	/**
	 * Error dialog: it cannot be cancelled, and OK only dismisses it.
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setCancelable(false);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}

	/**
	 * Returns true only when an active program exists for this zone and module type and a row
	 * exists for the day; on success mProgramID holds that program's id for setCurrentState.
	 * Several false paths delete rows as a side effect.
	 */
	private boolean checkInitialState() {
	    Cursor c = null;
		// A negative day skips the database entirely.
		if (mDay < 0) {
			return false;
		}
		
		try {
			String whereID;
			String table;
			
			int zoneID = mZone.getCode();
			
			// CARGAS_CODE uses the load tables, keyed by associatedZoneLoad; every other type uses
			// Program.
			if (mModuleType == Constants.CARGAS_CODE) {
				whereID = "programType=" + mModuleType + " AND " + "associatedZoneLoad=" + zoneID;
				table = "ProgramLoad";
			} else {
				whereID = "programType=" + mModuleType + " AND " + "associatedZone=" + zoneID;
				table = "Program";
			}
			// In SQLite, ORDER BY 1 sorts by the first result column, so the lowest id is read
			// first.
			c = mApplication.getDb().query(table, new String[] {"id", "status"}, whereID,
					null, null, null, "1 ASC");
			if (!c.moveToFirst()) {
				return false;
			}
			mProgramID = c.getInt(0);
			// Status 0 deletes every matching program row for this zone and type, together with
			// this day's row, and the day is then treated as empty.
			if (c.getInt(1) == 0) {
				mApplication.getDb().delete(table, whereID,	null);
				if (mModuleType == Constants.CARGAS_CODE) {
					whereID = "associatedProgramLoad=" + mProgramID + " AND " + "dayOfWeek=" + mDay;
					table = "ProgramLoadDayDB";
				} else {
					whereID = "associatedProgram=" + mProgramID + " AND " + "dayOfWeek=" + mDay;
					table = "ProgramDayDB";
				}
				mApplication.getDb().delete(table, whereID, null);
				return false;
			}
			// For ILUMINACION_CODE the answer comes only from Program.isTimetableAssociation,
			// inverted; the day table is not checked.
			if (mModuleType == Constants.ILUMINACION_CODE) {
				boolean result = Program.isTimetableAssociation(mApplication.getDb(), mProgramID, mDay);
				return !(result);
			}
			if (mModuleType == Constants.CARGAS_CODE) {
				whereID = "associatedProgramLoad=" + mProgramID + " AND " + "dayOfWeek=" + mDay;
				table = "ProgramLoadDayDB";
			} else {
				whereID = "associatedProgram=" + mProgramID + " AND " + "dayOfWeek=" + mDay;
				table = "ProgramDayDB";
			}
			// Closes the first cursor before the variable is reused, since the finally block only
			// closes the last one.
			c.close();
			c = mApplication.getDb().query(table, null, whereID, null, null, null, null);
			if (c.moveToFirst()) {
				return true;
			} else {
				// No day data: the day starts from its default state; the program and its other
				// days stay.
				mApplication.getDb().delete(table, whereID,	null);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally{
			if (c != null && !c.isClosed()){
				c.close();
			}
		}
	}

	/**
	 * Resets the day to a single block 0: 00:00 to 01:00, or for PERSIANAS_CODE to the end time
	 * set in setup, which is 24:00.
	 */
	private void defaultInitialState() {
		if (mModuleType == Constants.PERSIANAS_CODE) {
			mStartHour = 0;
			mStartMin = 0;
			updateDisplay(0, 0, mTVstartTime);
			updateDisplay(mEndHour, mEndMin, mTVendTime);
		} else {
			mStartHour = 0;
			mStartMin = 0;
			updateDisplay(0, 0, mTVstartTime);
			mEndHour = 1;
			mEndMin = 0;
			updateDisplay(1, 0, mTVendTime);
		}

		// Blocks 1 to 5 are marked undefined, so getNumberOfDefinedBlocks returns 1.
		mSchedColorBlockArray[1].setDefined(false);
		mSchedColorBlockArray[2].setDefined(false);
		mSchedColorBlockArray[3].setDefined(false);
		mSchedColorBlockArray[4].setDefined(false);
		mSchedColorBlockArray[5].setDefined(false);

		mSchedColorBlockArray[0].getScheduleBlock().setValues(mStartHour,
				mStartMin, mEndHour, mEndMin, true);
		updateInstructionText(mSchedColorBlockArray[0]);

		drawBlockBar();
		// Leaves block 0 enabled and checked as the selected block.
		disableBlocks(true);
	}

	/**
	 * With true, block 0 is enabled and checked; with false it is disabled and unchecked. Blocks 1
	 * to 5 end up unchecked and disabled in both cases.
	 */
	void disableBlocks(boolean enable) {
		if (enable) {
			mChkBlockList[0].setEnabled(true);
			mChkBlockList[0].setChecked(true);
		} else {
			mChkBlockList[0].setEnabled(false);
			mChkBlockList[0].setChecked(false);
		}
		for (int i = 1; i < Constants.NUM_OF_BLOCKS; i++) {
			mChkBlockList[i].setChecked(false);
			mChkBlockList[i].setEnabled(false);
		}
	}

	/**
	 * Places the image view of each defined block along the bar, with the left margin set from its
	 * start and the width from its duration. It runs from block 5 down, so the latest defined
	 * block gets its exact width and each earlier one gets 1 extra pixel to meet its neighbour.
	 * Undefined blocks are not repositioned.
	 */
	private void drawBlockBar() {
		boolean firstColorOnTop = true;
		for (int i = 5; i >= 0; i--) {
			if (mSchedColorBlockArray[i].isDefined()) {
				int height_h = mSchedColorBlockArray[i].scheduleBlock.finishHour
						- mSchedColorBlockArray[i].scheduleBlock.initHour;
				int height_m = mSchedColorBlockArray[i].scheduleBlock.finishMinute
						- mSchedColorBlockArray[i].scheduleBlock.initMinute;
				// Borrows an hour when the minutes go negative. Example: 02:30 to 04:15 gives 2 h
				// and -15 min, which becomes 1 h 45 min.
				if (height_m < 0) {
					height_h--;
					height_m += 60;
				}

				// Example: with an hour width of 22.9 px, a start of 02:30 gives a margin of 2 ×
				// 22.9 + 30 × 0.38, which truncates to 57 px.
				int marginLeft = (int) ((mSchedColorBlockArray[i].scheduleBlock.initHour * mHourWidth) + (mSchedColorBlockArray[i].scheduleBlock.initMinute * m1MinuteWidth));
				if (firstColorOnTop) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							(int) ((height_h * mHourWidth) + (height_m * m1MinuteWidth)),
							android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(marginLeft+1, mStrokeMargin_px, 0,
							mStrokeMargin_px);
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(
									params);
					firstColorOnTop = false;
				} else {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							(int) ((height_h * mHourWidth) + (height_m * m1MinuteWidth)) + 1,
							android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(marginLeft+1, mStrokeMargin_px, 0,
							mStrokeMargin_px);
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(
									params);
				}
			}
		}
	}
		
	/**
	 * Day 0 is Monday; any value above 5 gives Sunday. setup only calls this for days of 0 or
	 * more.
	 */
	private String getDayString(int day) {
		switch (day){
		case 0:		// monday starts at 0
			return getString(R.string.monday);
		case 1:
			return getString(R.string.tuesday);
		case 2:
			return getString(R.string.wednesday);
		case 3:
			return getString(R.string.thursday);
		case 4:
			return getString(R.string.friday);
		case 5:
			return getString(R.string.saturday);
		default:
			return getString(R.string.sunday);
		}
	}
	
	/**
	 * The fallbacks -1 and -5 mark missing extras. A missing zone leaves mZone null, and setup
	 * handles that case.
	 */
	private void getExtras() {
		Intent i = getIntent();
		mModuleType = i.getIntExtra("ModuleType", -1);
		mDay = i.getIntExtra("Day", -5);
		mZone = (Zone) i.getSerializableExtra("zones");
		if (mModuleType == -1 || mDay == -5){
			finish(); // Exit the activity.
		}
	}

	/**
	 * Returns the index of the first checked block, or 0 if none is checked.
	 */
	private int getCurrentBlockID() {
		int id = 0;
		for (int i = 0; i < Constants.NUM_OF_BLOCKS; i++) {
			if (mChkBlockList[i].isChecked()) {
				id = i;
				break;
			}
		}
		return id;
	}

	/**
	 * Counts defined blocks from index 0 and stops at the first undefined one, so later defined
	 * entries are not counted.
	 */
	private int getNumberOfDefinedBlocks() {
		int n;
		for (n = 0; n < Constants.NUM_OF_BLOCKS; n++) {
			if (!mSchedColorBlockArray[n].isDefined())
				break;
		}
		return n;
	}

	/**
	 * If timeDiff of (next block's start, this block's end) is negative, this block's end is
	 * pulled back to the next block's start. If that leaves the end not after the start,
	 * setMinimumInitTime moves the start. Returns true so the caller goes on to check the previous
	 * block.
	 */
	private boolean moveToLeft(int currentBlockID) {
		boolean anyMovement = false;
		int infHour = mSchedColorBlockArray[currentBlockID + 1].scheduleBlock.initHour;
		int infMin = mSchedColorBlockArray[currentBlockID + 1].scheduleBlock.initMinute;
		int supHour = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour;
		int supMin = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;
		if (ScheduleBlock.timeDiff(infHour, infMin, supHour, supMin) < 0) {
			mSchedColorBlockArray[currentBlockID].scheduleBlock.setFinishTime(infHour, infMin);
			anyMovement = true;
			if (ScheduleBlock.timeDiff(infHour, infMin, mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour,
									   mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute) <= 0) {
				mSchedColorBlockArray[currentBlockID].scheduleBlock.setMinimumInitTime();
			}
		}
		return anyMovement;
	}

	/**
	 * Mirror of moveToLeft: if the previous block ends after this block starts, this block's start
	 * moves to that end. If the end is then not after the new start, setMinimumFinishTime moves
	 * the end. Returns true so the caller goes on to check the next block.
	 */
	private boolean moveToRigth(int currentBlockID) {
		boolean anyMovement = false;
		int supHour = mSchedColorBlockArray[currentBlockID - 1].scheduleBlock.finishHour;
		int supMin = mSchedColorBlockArray[currentBlockID - 1].scheduleBlock.finishMinute;
		int infHour = mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour;
		int infMin = mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute;
		if (ScheduleBlock.timeDiff(supHour, supMin, infHour, infMin) > 0) {
			mSchedColorBlockArray[currentBlockID].scheduleBlock.setInitTime(supHour, supMin);
			anyMovement = true;
			if (ScheduleBlock.timeDiff(supHour, supMin, mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour,
									   mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute) >= 0) {
				mSchedColorBlockArray[currentBlockID].scheduleBlock.setMinimumFinishTime();
			}
		}
		return anyMovement;
	}

	/**
	 * Binds views and builds the six blocks. mModuleType and mDefaultInstruction must already be
	 * set, because every ScheduleBlock is built from them.
	 */
	private void referenceViews() {
		mBloadLastProgram = (Button) findViewById(R.id.b_load_last_program);
		mChkBlockList[0] = (CheckedTextView) findViewById(R.id.chktv1);
		mChkBlockList[1] = (CheckedTextView) findViewById(R.id.chktv2);
		mChkBlockList[2] = (CheckedTextView) findViewById(R.id.chktv3);
		mChkBlockList[3] = (CheckedTextView) findViewById(R.id.chktv4);
		mChkBlockList[4] = (CheckedTextView) findViewById(R.id.chktv5);
		mChkBlockList[5] = (CheckedTextView) findViewById(R.id.chktv6);

		mBplus = (Button) findViewById(R.id.b_prog_adv_menu_plus);
		mBless = (Button) findViewById(R.id.b_prog_adv_menu_less);

		mTVdayName = (TextView) findViewById(R.id.tv_prog_adv_menu_day_name);
		mTVstartTime = (TextView) findViewById(R.id.tv_prog_adv_start_time);
		mTVendTime = (TextView) findViewById(R.id.tv_prog_adv_end_time);
		mTVinstruction = (TextView) findViewById(R.id.tv_prog_adv_instruction);

		mTVheatingLeyend = (TextView) findViewById(R.id.tv_temp_def_value);
		mLLdefaultLegend = (LinearLayout) findViewById(R.id.ll_prog_adv_bottom_default_legend);

		mBsave = (Button) findViewById(R.id.b_prog_adv_save);

		mSchedColorBlockArray[0] = new ScheduleColorBlock(
				new ScheduleBlock(0, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block1),
				(LinearLayout) findViewById(R.id.ll_prog_block1),
				(TextView) findViewById(R.id.tv_prog_block_legend1));
		mSchedColorBlockArray[1] = new ScheduleColorBlock(
				new ScheduleBlock(1, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block2),
				(LinearLayout) findViewById(R.id.ll_prog_block2),
				(TextView) findViewById(R.id.tv_prog_block_legend2));
		mSchedColorBlockArray[2] = new ScheduleColorBlock(
				new ScheduleBlock(2, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block3),
				(LinearLayout) findViewById(R.id.ll_prog_block3),
				(TextView) findViewById(R.id.tv_prog_block_legend3));
		mSchedColorBlockArray[3] = new ScheduleColorBlock(
				new ScheduleBlock(3, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block4),
				(LinearLayout) findViewById(R.id.ll_prog_block4),
				(TextView) findViewById(R.id.tv_prog_block_legend4));
		mSchedColorBlockArray[4] = new ScheduleColorBlock(
				new ScheduleBlock(4, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block5),
				(LinearLayout) findViewById(R.id.ll_prog_block5),
				(TextView) findViewById(R.id.tv_prog_block_legend5));
		mSchedColorBlockArray[5] = new ScheduleColorBlock(
				new ScheduleBlock(5, mModuleType, mDefaultInstruction),
				(ImageView) findViewById(R.id.tv_prog_color_block6),
				(LinearLayout) findViewById(R.id.ll_prog_block6),
				(TextView) findViewById(R.id.tv_prog_block_legend6));

		mTVstartTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		mTVendTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		mTVinstruction.setBackgroundResource(R.drawable.tv_stroke_selector);
	}

	private void setButtonsActions() {
		// Restores the blocks last saved by the save button for this module type.
		mBloadLastProgram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor c = null;
				try {
				    c = mApplication.getDb().query("LastProgramBlock", new String[] {
							"block1Command", "block1Init","block1Finish",
							"block2Command", "block2Init","block2Finish",
							"block3Command", "block3Init","block3Finish",
							"block4Command", "block4Init","block4Finish",
							"block5Command", "block5Init","block5Finish",
							"block6Command", "block6Init","block6Finish" }, 
							"programType=" + mModuleType, null, null, null, "1 ASC");
					if (!c.moveToFirst()) { // Means database is empty...
						return;
					} else {
						// For ILUMINACION_CODE, a first block that runs from 0 to 24*60, or from 0
						// to 0, is treated as nothing saved.
						if (mModuleType == Constants.ILUMINACION_CODE) {
							int firstInit = c.getInt(1);
							int firstFinish = c.getInt(2);
							if ((firstInit == 0) && ((firstFinish == 24 * 60) || (firstFinish == 0))) {// Means matrix of database is empty...
								return;
							}
						}
					}
					int i;
					int k = 0;
					// Columns come in triples of command, init and finish, so block i starts at
					// column 3i; for example, block 2 reads columns 6, 7 and 8. A negative command
					// ends the list, which matches the -1 triples that save writes for undefined
					// blocks.
					for (i = 0; i < Constants.NUM_OF_BLOCKS; i++) {
						k = 3*i;
						int command = c.getInt(k);
						if(command < 0)
							break;
						mSchedColorBlockArray[i].getScheduleBlock().setValuesFromDB(
								command, 
								c.getInt(k+1), 
								c.getInt(k+2));
						mChkBlockList[i].setEnabled(true);
						mSchedColorBlockArray[i].setDefined(true);
						updateInstructionText(mSchedColorBlockArray[i]);
					}
					for (int j = i; j < Constants.NUM_OF_BLOCKS; j++) {
						mChkBlockList[j].setChecked(false);
						mChkBlockList[j].setEnabled(false);
						mSchedColorBlockArray[j].setDefined(false);
					}
					mAllEnabled = (i == Constants.NUM_OF_BLOCKS);
					// Nothing was saved, so the screen is emptied and every block is disabled.
					if (i == 0) {
						mAllDisabled = true;
						mTVstartTime.setEnabled(false);
						mTVstartTime.setText("");
						mTVendTime.setEnabled(false);
						mTVendTime.setText("");
						mTVinstruction.setEnabled(false);
						mTVinstruction.setText("");
						disableBlocks(false);
					} else {
						mAllDisabled = false;
						mTVstartTime.setEnabled(true);
						mTVendTime.setEnabled(true);
						mTVinstruction.setEnabled(true);
						mChkBlockList[0].setEnabled(true);
						// Selects block 0 and shows its times and instruction.
						setCheckedState(0);
						mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
						mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
						mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
						mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;
						updateDisplay(mStartHour, mStartMin, mTVstartTime);
						updateDisplay(mEndHour, mEndMin, mTVendTime);
						updateInstructionText(mSchedColorBlockArray[0]);
					}
					drawBlockBar();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}
			}
		});

		mBplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From an empty schedule, block 0 comes back covering the whole day for
				// PERSIANAS_CODE, or 00:00 to 01:00 for other types.
				if (mAllDisabled) {
					mChkBlockList[0].setEnabled(true);
					mChkBlockList[0].setChecked(true);
					mTVstartTime.setEnabled(true);
					mTVendTime.setEnabled(true);
					mTVinstruction.setEnabled(true);
					if (mModuleType == Constants.PERSIANAS_CODE) {
						mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, 0, 0, 24, 0, true);
						updateDisplayAndTime(0, 0, 24, 0);
						updateInstructionText(mSchedColorBlockArray[0]);
					} else {
						mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, 0, 0, 1, 0, true);
						updateDisplayAndTime(0, 0, 1, 0);
						updateInstructionText(mSchedColorBlockArray[0]);
					}
					mSchedColorBlockArray[0].setDefined(true);
					drawBlockBar();
					mAllDisabled = false;
				} else if (!mAllEnabled) {
					// Finds the first disabled block, then enables, defines and selects it. Blocks
					// checked before it are unchecked, and the break below adds only one block per
					// press.
					for (int i = 0; i < Constants.NUM_OF_BLOCKS; i++) {
						mChkBlockList[i].setChecked(false);
						if (!mChkBlockList[i].isEnabled()) {
							mChkBlockList[i].setEnabled(true);
							mChkBlockList[i].setChecked(true);
							mSchedColorBlockArray[i].setDefined(true);
							if(mModuleType == Constants.PERSIANAS_CODE){
								// The new PERSIANAS_CODE block covers 23:00 to 24:00, and earlier
								// blocks are clipped so they end by 23:00.
								mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, 23, 0, 24, 0, true);
								int reajusteId = i - 1;
								while (reajusteId >= 0) {
									boolean anyMovement = moveToLeft(reajusteId);
									if (anyMovement)
										reajusteId--;
									else {
										break;
									}
								}
							} else {
								// The new block starts where the previous one ends and lasts one
								// hour; for example, 10:30 gives 10:30 to 11:30. If the previous
								// block ends in hour 23 or at 24:00, the new block gets 23:00 to
								// 24:00 instead and earlier blocks are clipped.
								int reajusteId = i -1;
								int dHour = mSchedColorBlockArray[reajusteId].scheduleBlock.finishHour;
								int dMin = mSchedColorBlockArray[reajusteId].scheduleBlock.finishMinute;
								if (( dHour == 23) || (dHour == 24)){		
									mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, 23, 0, 24, 0, true);
									reajusteId = i - 1;
									while (reajusteId >= 0) {
										boolean anyMovement = moveToLeft(reajusteId);
										if (anyMovement)
											reajusteId--;
										else {
											break;
										}
									}
								} else {
									mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, 
											dHour, dMin, dHour+1, dMin, true);
								}
							}
							updateDisplayAndTime(mSchedColorBlockArray[i]);
							updateInstructionText(mSchedColorBlockArray[i]);
							drawBlockBar();
							// Adding block 5 fills the schedule, so later presses do nothing.
							if (i == 5) {
								mAllEnabled = true;
							}
							break;
						}
					}
				}
			}
		});

		mBless.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the last enabled block and selects the one before it.
				if (mAllDisabled) {
					return;
				}
				mAllEnabled = false;
				for (int i = 5; i >= 0; i--) {
					if (mChkBlockList[i].isEnabled()) {
						mChkBlockList[i].setEnabled(false);
						mChkBlockList[i].setChecked(false);
						mSchedColorBlockArray[i].setDefined(false);
						// Removing block 0 empties the schedule and clears the time and
						// instruction fields.
						if (i == 0) {
							mAllDisabled = true;
							mTVstartTime.setEnabled(false);
							mTVstartTime.setText("");
							mTVendTime.setEnabled(false);
							mTVendTime.setText("");
							mTVinstruction.setEnabled(false);
							mTVinstruction.setText("");
						} else {
							// For PERSIANAS_CODE the new last block is stretched to 24:00, so the
							// day stays covered to its end.
							if (mModuleType == Constants.PERSIANAS_CODE) {
								mSchedColorBlockArray[i - 1].scheduleBlock.setFinishTime(24, 0);
							}
							updateDisplayAndTime(mSchedColorBlockArray[i - 1]);
							updateInstructionText(mSchedColorBlockArray[i - 1]);
							drawBlockBar();
							setCheckedState(i - 1);
						}
						break;
					}
				}
			}
		});

		// Each of the six block views behaves the same way: clicking the selected block does
		// nothing, and clicking another selects it and loads its times into the fields and
		// pickers.
		mChkBlockList[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = 0;
				ScheduleColorBlock sb = mSchedColorBlockArray[id];
				if (mChkBlockList[id].isChecked()) {
				} else {
					setCheckedState(id);
					updateDisplayAndTime(sb);
					updateInstructionText(sb);
				}
			}
		});

		mChkBlockList[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = 1;
				ScheduleColorBlock sb = mSchedColorBlockArray[id];
				if (mChkBlockList[id].isChecked()) {
				} else {
					setCheckedState(id);
					updateDisplayAndTime(sb);
					updateInstructionText(sb);
				}
			}
		});

		mChkBlockList[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = 2;
				ScheduleColorBlock sb = mSchedColorBlockArray[id];
				if (mChkBlockList[id].isChecked()) {
				} else {
					setCheckedState(id);
					updateDisplayAndTime(sb);
					updateInstructionText(sb);
				}
			}
		});

		mChkBlockList[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = 3;
				ScheduleColorBlock sb = mSchedColorBlockArray[id];
				if (mChkBlockList[id].isChecked()) {
				} else {
					setCheckedState(id);
					updateDisplayAndTime(sb);
					updateInstructionText(sb);
				}
			}
		});

		mChkBlockList[4].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = 4;
				ScheduleColorBlock sb = mSchedColorBlockArray[id];
				if (mChkBlockList[id].isChecked()) {
				} else {
					setCheckedState(id);
					updateDisplayAndTime(sb);
					updateInstructionText(sb);
				}
			}
		});

		mChkBlockList[5].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = 5;
				ScheduleColorBlock sb = mSchedColorBlockArray[id];
				if (mChkBlockList[id].isChecked()) {
				} else {
					setCheckedState(id);
					updateDisplayAndTime(sb);
					updateInstructionText(sb);
				}
			}
		});

		mTVstartTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The ids are resolved by onCreateDialog to the prebuilt pickers.
				showDialog(START_TIME_DIALOG_ID);
			}
		});

		mTVendTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(END_TIME_DIALOG_ID);
			}
		});

		mTVinstruction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Other module types pick an instruction in ProgAdvancedMenuLoad under request
				// code 1; CLIMATIZACION_CODE uses the temperature picker under request code 2.
				if (mModuleType != Constants.CLIMATIZACION_CODE) {
					Intent tTP = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuLoad.class);
					tTP.putExtra("Instruction", mSchedColorBlockArray[getCurrentBlockID()].scheduleBlock.instruction);
					startActivityForResult(tTP, 1);
				} else{
					Intent tTP = new Intent(ProgAdvancedMenu.this, AdvConfigGetTemp.class);
					int cI = mSchedColorBlockArray[getCurrentBlockID()].scheduleBlock.instruction;
					double cIDouble = cI;
					// Reverses the half-degree offset: 149 is sent as 21.5 and 21 as 21.0.
					if (cI >= 128){
						tTP.putExtra("temperature", (cIDouble - 128) + 0.5);
					}
					else{
						tTP.putExtra("temperature", cIDouble);
					}
					// The picker is set to one decimal, steps of 0.5, the MIN_TEMP to MAX_TEMP
					// range and OFF_TEMP as the off value.
					tTP.putExtra("decimals", 1);
					tTP.putExtra("increments", 0.5);
					tTP.putExtra("max", MAX_TEMP);
					tTP.putExtra("min", MIN_TEMP);
					tTP.putExtra("off", OFF_TEMP);
					tTP.putExtra("subtitle", getString(R.string.temp));
					tTP.putExtra("description", getString(R.string.confirm_data));
					startActivityForResult(tTP, 2);
				}
			}
		});

		mBsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one saved row is kept per module type, because any earlier one is deleted
				// first.
				mApplication.getDb().delete("LastProgramBlock", 
						"programType=" + mModuleType, null);
				String sqlCommand;
				String joinedString = "";
				// Each block adds three values, or -1,-1,-1 when undefined, with a comma before
				// every block whose getId() is not 0. With only block 0 defined, the list is its
				// instruction, init and finish followed by five -1 triples.
				for (ScheduleColorBlock tSC : mSchedColorBlockArray) {
					if (tSC.getId() != 0)
						joinedString += ",";
					if (tSC.isDefined()) {
						joinedString += tSC.scheduleBlock.instruction;
						joinedString += ",";
						joinedString += tSC.getScheduleBlock().getInitTime();
						joinedString += ",";
						joinedString += tSC.getScheduleBlock().getFinishTime();
					} else {
						joinedString += "-1,-1,-1";
					}
				}
				// Appends the module type and closes the values parenthesis opened in the
				// statement below.
				joinedString += "," + mModuleType + ")";
				sqlCommand = "INSERT INTO LastProgramBlock (block1Command,"
						+ " block1Init, block1Finish, block2Command, block2Init,"
						+ " block2Finish, block3Command, block3Init,"
						+ " block3Finish, block4Command, block4Init, block4Finish,"
						+ " block5Command, block5Init, block5Finish, block6Command,"
						+ " block6Init, block6Finish, programType)"
						+ " values (" + joinedString;
				mApplication.getDb().execSQL(sqlCommand);

				Intent intent = new Intent();
				int i = 0;
				// Only the leading run of defined blocks is returned, each under its name in
				// Constants.blockName.
				while ((i < Constants.NUM_OF_BLOCKS)&&(mSchedColorBlockArray[i].isDefined())) {
					intent.putExtra(Constants.blockName[i],
							mSchedColorBlockArray[i].getScheduleBlock());
					i++;
				}
				setResult(android.app.Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Leaves exactly one block checked, which is the one getCurrentBlockID will report.
	 */
	private void setCheckedState(int id) {
		for (int i = 0; i < Constants.NUM_OF_BLOCKS; i++) {
			mChkBlockList[i].setChecked(false);
		}
		mChkBlockList[id].setChecked(true);
	}

	/**
	 * Loads the day's row for mProgramID into the blocks and selects block 0. Returns false when
	 * there is no row or block 0's command is negative, and setup then uses the default state.
	 */
	private boolean setCurrentState() {
	    Cursor c = null;

		String whereID;
		String table;
		if (mModuleType == Constants.CARGAS_CODE) {
			whereID = "dayOfWeek=" + mDay + " AND "	+ "associatedProgramLoad=" + mProgramID;
			table = "ProgramLoadDayDB";
		} else {
			whereID = "dayOfWeek=" + mDay + " AND "	+ "associatedProgram=" + mProgramID;
			table = "ProgramDayDB";
		}
		try {
			c = mApplication.getDb().query(table, 
					new String[] { "block1Command", "block1Init","block1Finish",
				  					"block2Command", "block2Init","block2Finish",
				  					"block3Command", "block3Init","block3Finish",
				  					"block4Command", "block4Init","block4Finish",
				  					"block5Command", "block5Init","block5Finish",
				  					"block6Command", "block6Init","block6Finish" }, 
			  					whereID,
				  				null, null, null, "1 ASC");
			if (!c.moveToFirst()) { // means database is empty
				return false;
			}
			int i;
			for (i = 0; i < Constants.NUM_OF_BLOCKS; i++) {  // code in charge of set and correct info
				int k = 3*i;
				int command = c.getInt(k);
				// A negative command marks where the stored blocks end.
				if(command < 0)
					break;
				mSchedColorBlockArray[i].getScheduleBlock().setValuesFromDB(
						command, 
						c.getInt(k+1), 
						c.getInt(k+2));
				// This also overwrites the main instruction field, which is restored to block 0's
				// text once the loop is done.
				updateInstructionText(mSchedColorBlockArray[i]);
			}
			if (i == 0) {
				return false;
			}
			mAllEnabled = (i == Constants.NUM_OF_BLOCKS);
			mChkBlockList[0].setChecked(true);
			mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
			mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
			mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
			mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;
			updateDisplay(mStartHour, mStartMin, mTVstartTime);
			updateDisplay(mEndHour, mEndMin, mTVendTime);
			updateInstructionText(mSchedColorBlockArray[0]);
			drawBlockBar();
			// Blocks after the last stored one are unchecked, disabled and undefined.
			for (int j = i; j < Constants.NUM_OF_BLOCKS; j++) {
				mChkBlockList[j].setChecked(false);
				mChkBlockList[j].setEnabled(false);
				mSchedColorBlockArray[j].setDefined(false);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Picks the instruction that new blocks start with, chosen by module type.
	 */
	private void setDefaultInstruction() {
		switch (mModuleType) {
		case Constants.CLIMATIZACION_CODE:
			// Fahrenheit unit settings get a different default value than the other units.
			if ((mUnits == Constants.HEATING_CL_FAHRENHEIT) || (mUnits == Constants.HEATING_XP_FAHRENHEIT))
				mDefaultInstruction = 41;
			else
				mDefaultInstruction = 5;
			break;
		case Constants.ILUMINACION_CODE:
			mDefaultInstruction = 2;
			break;
		case Constants.PERSIANAS_CODE:
			mDefaultInstruction = 5;
			break;
		default:
			mDefaultInstruction = 2;
		}
	}

	/**
	 * Converts dp to pixels: the stroke is 2 dp rounded, and the bar is 275 dp split into 24
	 * hours. Example: at density 2 the stroke is 4 px, the bar is 550 px, each hour is about 22.9
	 * px and each minute about 0.38 px.
	 */
	private void setValuesToDraw() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mStrokeMargin_px = (int) ((2 * (metrics.density)) + 0.5f);
		mHourWidth = (int) (275 * (metrics.density)) / 24.0f;
		m1MinuteWidth = mHourWidth / 60.0f;
	}

	/**
	 * The text fields show 24:00 as it is, while the end picker gets hour 0 because it cannot show
	 * 24.
	 */
	private void updateDisplayAndTime(int initHour, int initMinute, int finishHour, int finishMinute){
		updateDisplay(initHour, initMinute, mTVstartTime);
		updateDisplay(finishHour, finishMinute, mTVendTime);
		mTPD_startTime.updateTime(initHour, initMinute);
		mTPD_endTime.updateTime(((finishHour<24)?finishHour:0), finishMinute);
	}
	
	private void updateDisplayAndTime(ScheduleColorBlock tSC){
		updateDisplayAndTime(tSC.scheduleBlock.initHour, tSC.scheduleBlock.initMinute,
							 tSC.scheduleBlock.finishHour, tSC.scheduleBlock.finishMinute);
	}

	private void updateDisplay(int hour, int minute, TextView tv) {
		// Formats as HH:MM; for example, 7 and 5 become "07:05".
		tv.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(minute)));
	}

	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * The order matters: units are read before the default instruction because Fahrenheit changes
	 * it, and the default instruction is set before referenceViews builds the blocks. Handlers are
	 * attached before loading, which may disable views.
	 */
	private void setup() {
		if(mModuleType == Constants.CLIMATIZACION_CODE){				//only to thermostat mode
		    mUnits = Prefs.get(this).getInt("heating_units", -1);
		}
		setDefaultInstruction();
		referenceViews();
		setValuesToDraw();
		// PERSIANAS_CODE hides the end-time field and fixes the end at 24:00.
		if(Constants.PERSIANAS_CODE == mModuleType){
			findViewById(R.id.ll_prog_end_hour).setVisibility(View.GONE);
			mEndHour = 24;
			mEndMin = 0;
		}
		if(mModuleType != Constants.CLIMATIZACION_CODE){				//only to thermostat mode
			mLLdefaultLegend.setVisibility(View.INVISIBLE);
		}else{
			mTVheatingLeyend.setText(getString(R.string.antifrost));
		}
		setButtonsActions();
		if (mDay >= 0)
			mTVdayName.setText(getDayString(mDay));
		if (mZone != null) {
			// checkInitialState sets the mProgramID that setCurrentState reads, so it has to run
			// first.
			if (!checkInitialState()) {
				defaultInitialState();
			} else {
				if (!setCurrentState()) {
					defaultInitialState();
				}
			}
		} else {
			defaultInitialState(); // No zone was selected...
		}
	}
	
	/**
	 * Writes both the block's own legend and the main instruction field, so calling this for a
	 * block that is not selected also changes the main field.
	 */
	private void updateInstructionText(ScheduleColorBlock tSC){
		String instructionText = tSC.getScheduleBlock().getTextualInstruction(this, mUnits);
		tSC.getLegendText().setText(instructionText);
		mTVinstruction.setText(instructionText);
	}
}
