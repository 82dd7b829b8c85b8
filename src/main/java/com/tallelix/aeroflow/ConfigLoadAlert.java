/*
 * Lets the user edit a load alert passed in through the launching Intent: a checkbox sets the
 * alert's on/off command, and plus/minus buttons step its delay in 15-second units. onCreate needs
 * both the "ModuleType" and "Alert" extras before it wires views, initial state and listeners, in
 * that order. The edited Alert travels back to the caller as the "Alert" extra with RESULT_OK only
 * when the made button is pressed; leaving any other way returns no result.
 */
package com.tallelix.aeroflow;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.dbentities.Alert;

public class ConfigLoadAlert extends Activity {
    private static final String LOG_TAG = ConfigLoadAlert.class.getSimpleName();

	private Alert mAlert;
	private Button mBmade;
	private Button mIBplusDelay;
	private Button mIBlessDelay;
	private TextView mTValertID;
	private TextView mTVcurrentDelayValue;
	private TextView mTVcurrentState;
	private CheckBox mChkBoxonOff;
	
	/**
	 * The shown minutes and seconds are kept in step with the alert's delay by each click, not
	 * recomputed from it, so they must be seeded by setInitalState before any button can fire.
	 */
	private Integer mMinuteToDisplay;
	private Integer mSecondToDisplay;
	
	private int mModuleType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_alert_load_menu);		
		
		Intent intent = getIntent();
		mModuleType = intent.getIntExtra("ModuleType", -1);
		mAlert= (Alert)(intent.getSerializableExtra("Alert"));
		
		// Without both extras there is nothing to edit, so the activity closes at once without
		// setting a result.
		if((mModuleType != -1)&&(mAlert != null)){
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
			TextView topTitle=(TextView)findViewById(R.id.textTitle);
			topTitle.setText(R.string.others);
			
			referenceViews();
			setInitalState();
			setButtonsActions();
		}else{
			finish();
		}
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        
        // When the app returns from the background, the task is rebuilt with MainActivity as its
        // root instead of resuming this screen.
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            final ComponentName cn = intent.getComponent();
            final Intent mainIntent = Intent.makeRestartActivityTask(cn);
            startActivity(mainIntent);
        }
    }
    
	protected void referenceViews() {
		mBmade = (Button) findViewById(R.id.b_alert_load_made);
		mChkBoxonOff = (CheckBox) findViewById(R.id.chkbox_conf_alert_load);
		mIBplusDelay = (Button) findViewById(R.id.ib_alert_plus_delay_load);
		mIBlessDelay = (Button) findViewById(R.id.ib_alert_less_delay_load);
		mTValertID = (TextView) findViewById(R.id.tv_alert_id_load);
		mTVcurrentDelayValue = (TextView) findViewById(R.id.tv_load_delay);
		mTVcurrentState = (TextView) findViewById(R.id.tv_alert_load_act);
		
		mTValertID.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentDelayValue.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentState.setBackgroundResource(R.drawable.rounded_corners);
	}

	private void setButtonsActions() {        
		mBmade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The checkbox state at the moment of pressing decides the command sent back: 1
				// for on, 2 for off.
				if(mChkBoxonOff.isChecked()) {
					mAlert.setCommand(1);
				} else {
					mAlert.setCommand(2);
				}
				intent.putExtra("Alert", mAlert);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		mIBplusDelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int delay = mAlert.getDelay();
				// The delay counts 15-second steps, so the cap of 239 steps tops the display out
				// at 59:45.
				if (delay < 239) {
					mAlert.setDelay(++delay);
					mSecondToDisplay += 15;
					// The wrap check only matches exactly 60, so it relies on seconds staying on
					// the 0, 15, 30, 45 grid; for example, 00:45 plus one step gives 60, which
					// becomes 0 with minutes raised to 1, showing 01:00.
					if (mSecondToDisplay == 60) {
						mSecondToDisplay = 0;
						mMinuteToDisplay++;
					}
					mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
				}
			}
		});
		
		mIBlessDelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int delay = mAlert.getDelay();
				if (delay > 0) {
					mAlert.setDelay(--delay);
					mSecondToDisplay -= 15;
					// Stepping down from 01:00 gives seconds -15, which wraps to 45 with minutes
					// lowered to 0, showing 00:45.
					if (mSecondToDisplay == -15) {
						mSecondToDisplay = 45;
						mMinuteToDisplay--;
					}
					mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
				}
			}
		});
		
		// Ticking the box only changes the label; the alert's command is written when the made
		// button is pressed.
		mChkBoxonOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;

				if (cb.isChecked()) {
					mTVcurrentState.setText(R.string.on);
				} else {
					mTVcurrentState.setText(R.string.off);
				}
			}

		});
	}
	
	private void setInitalState() {
		mTValertID.setText("( "+mAlert.getId()+" )");
		
		if (mAlert.getCommand() == 1) {				// Command = 1 -> ON
			mTVcurrentState.setText(R.string.on);
			mChkBoxonOff.setChecked(true);
		}
		else {										// Command = 2 -> OFF
			mTVcurrentState.setText(R.string.off);
			mChkBoxonOff.setChecked(false);
		}
		
		// Delay
		int delay = mAlert.getDelay();
		
		if (delay == 0) {
			mMinuteToDisplay = mSecondToDisplay = 0;
			mTVcurrentDelayValue.setText("00:00");
		} else {
			// Four 15-second steps make a minute, so a delay of 9 shows 2 minutes, and the
			// remainder 1 is handed to Alert.getSecondToDisplay for the seconds.
			mMinuteToDisplay = delay/4;
			mSecondToDisplay = Alert.getSecondToDisplay(delay%4);

			mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
		}
	}
}
