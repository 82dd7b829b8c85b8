/*
 * Lets the user edit a temperature alert passed in through the launching Intent, as either a
 * direct setpoint or a delayed one-degree "+" or "-" step. A spinner picks the mode, and the
 * plus/minus buttons move mValueTodisplay within the range for the chosen units. The made button
 * turns that value into a command and returns a new Alert with RESULT_OK. The units preference
 * picks Fahrenheit or Celsius limits and labels throughout. The initialState flag makes the
 * spinner listener skip its first callback, so it does not overwrite the value decoded from the
 * incoming alert.
 */
package com.tallelix.aeroflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.dbentities.Alert;

import static com.tallelix.aeroflow.utils.Constants.HEATING_CL_FAHRENHEIT;
import static com.tallelix.aeroflow.utils.Constants.HEATING_XP_FAHRENHEIT;

public class ConfigTemperatureAlert extends Activity {
    private static final String LOG_TAG = ConfigTemperatureAlert.class.getSimpleName();

	private AlertDialog.Builder mAlertBox;
    
	/**
	 * Set true by setInitalState so the next onItemSelected call is consumed instead of resetting
	 * the displayed value to the mode's default.
	 */
	private boolean initialState;
	private Alert mAlert;
	private Button mBmade;
	private Button mIBplus;
	private Button mIBless;
	private TextView mTValertID;
	private TextView mTVcurrentValue;
	private Spinner mSpinner;
	
	private boolean mDirectCommand = true;	// direct command = true -> command range 5 - 30
	private int mUnits;
	/**
	 * Holds either a setpoint in the current units or 1 / -1 to mark a delayed "+" / "-" step;
	 * getCommandFromCurrentValue turns it straight into the command sent back.
	 */
	private int mValueTodisplay;
	
	private int mModuleType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_alert_temp_menu);
		
		createAlertBox();
		
		Intent intent = getIntent();
		mModuleType = intent.getIntExtra("ModuleType", -1);
		mAlert= (Alert)(intent.getSerializableExtra("Alert"));
	
		if((mModuleType != -1)&&(mAlert != null)){
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
			TextView topTitle=(TextView)findViewById(R.id.textTitle);
			topTitle.setText(R.string.temp);
			
			// Any value other than the two Fahrenheit constants, including the -1 default, takes
			// the Celsius branches below.
			mUnits = Prefs.get(this).getInt("heating_units", -1);	// units is taken from Configs						
			mBmade = (Button) findViewById(R.id.b_alert_temp_made);
			mIBplus = (Button) findViewById(R.id.ib_alert_plus_temp);
			mIBless = (Button) findViewById(R.id.ib_alert_less_temp);
			mTValertID = (TextView) findViewById(R.id.tv_alert_id);
			mTVcurrentValue = (TextView) findViewById(R.id.tv_alert_temp);
			

			mTValertID.setBackgroundResource(R.drawable.rounded_corners);
			mTVcurrentValue.setBackgroundResource(R.drawable.rounded_corners);
			
			// The spinner must exist before setInitalState, which may call setSelection on it.
			createSpinner();
			setInitalState();
			setButtonsActions();
		}else{
			finish();
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();        
        
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            final ComponentName cn = intent.getComponent();
            final Intent mainIntent = Intent.makeRestartActivityTask(cn);
            startActivity(mainIntent);
        }
    }
	
	 private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);	// Custom AlertDialog Style
	    mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
	    	@Override
	    	public void onClick(DialogInterface arg0, int arg1) {
	    		//nothing to do here...
	        }
	    });
	}
	 		
	private void createSpinner() {
		mSpinner =(Spinner) findViewById(R.id.spin_command_type);
		
		ArrayAdapter<CharSequence> adapterlevel;
		adapterlevel = ArrayAdapter.createFromResource(this, R.array.command_type,android.R.layout.simple_spinner_item);
		adapterlevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapterlevel);
		mSpinner.setOnItemSelectedListener(new CommandTypeListener());
	}
	
	
	public class CommandTypeListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Choosing direct mode resets the value to the minimum setpoint (41 °F or 5 °C);
			// choosing any other mode switches to a delayed "+1" step.
			if(!initialState) {
				switch (position) {
					case 0:
						if ((mUnits == HEATING_CL_FAHRENHEIT) || (mUnits == HEATING_XP_FAHRENHEIT))	// F
						{
							mValueTodisplay = 41;
							mTVcurrentValue.setText("41 \u00baF");
						}
						else								// C
						{
							mValueTodisplay = 5;
							mTVcurrentValue.setText("5 \u00baC");
						}
						mDirectCommand =true;
						break;
									
					default:
						mValueTodisplay = 1;
						mDirectCommand = false;
						
						if ((mUnits == HEATING_CL_FAHRENHEIT) || (mUnits == HEATING_XP_FAHRENHEIT)) {	// F
							mTVcurrentValue.setText("+1 \u00baF");
						} else {									// C
							mTVcurrentValue.setText("+1 \u00baC");
						}
						break;
				}
			} else {
				initialState = false;
			}
		}
		@Override public void onNothingSelected(final AdapterView<?> parent) {
			// Nothing here
		}
	}
	
	private void setInitalState() {
		initialState = true;
		mTValertID.setText("( "+mAlert.getId()+" )");
		// The stored command is decoded into a display value in the current units, so a delayed
		// command comes back as 1 or -1.
		mValueTodisplay = Alert.getTempToDisplayFromCommand(mAlert.getCommand(), mUnits);
		
		if ((mUnits == HEATING_CL_FAHRENHEIT) || (mUnits == HEATING_XP_FAHRENHEIT)) {	// Fahrenheit
			
			if (mValueTodisplay == 1) {					// Delayed command (+)
				mTVcurrentValue.setText("+1 \u00baF");
			} else if (mValueTodisplay == -1) {			// Delayed command (-)
				mTVcurrentValue.setText("-1 \u00baF");
			} else if (mValueTodisplay <= 32) {			// At or below the minimum -> shown as off
				mTVcurrentValue.setText(getString(R.string.off));
			} else {
				mTVcurrentValue.setText(mValueTodisplay+" \u00baF");
			}
		} else {									// Celsius
			if (mValueTodisplay == 1) {					// Delayed command (+)
				mTVcurrentValue.setText("+1 \u00baC");
			} else if (mValueTodisplay == -1) {			// Delayed command (-)
				mTVcurrentValue.setText("-1 \u00baC");
			} else if (mValueTodisplay <= 0.5){			// At or below the minimum -> shown as off
				mTVcurrentValue.setText(getString(R.string.off));
			} else {
				mTVcurrentValue.setText(mValueTodisplay+" \u00baC");
			}
		}
		
		//Delayed command ?
		if ((mValueTodisplay == 1)||(mValueTodisplay == -1)) {
			mSpinner.setSelection(1);
			mDirectCommand = false;
		}
	}
	
	private void setButtonsActions() {
		mBmade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send Command
				int command = getCommandFromCurrentValue(mValueTodisplay);
				
				Intent intent = new Intent();
				// Only the alert id and the newly computed command are taken from this screen; the
				// other fields of the incoming alert are not copied.
				intent.putExtra("Alert", new Alert(mAlert.getId(), command, -1, true) );	// ok state
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		mIBplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((mUnits == HEATING_CL_FAHRENHEIT) || (mUnits == HEATING_XP_FAHRENHEIT)) {				// Fahrenheit
					if (mDirectCommand) {
						// Direct setpoints stop at 86 °F or 30 °C; in delayed mode, plus just
						// switches the value to the "+1" marker.
						if (mValueTodisplay < 86) {
							mTVcurrentValue.setText(++mValueTodisplay+" \u00baF");
						}
					} else {
						if (mValueTodisplay != 1) {									//Delayed "+"
							mValueTodisplay = 1;
							mTVcurrentValue.setText("+1 \u00baF");
						}
					}
				} else {														// Celsius
					if (mDirectCommand) {
						if (mValueTodisplay < 30) {
							mTVcurrentValue.setText(++mValueTodisplay+" \u00baC");
						}
					} else {
						if (mValueTodisplay != 1) {									//Delayed "+"
							mValueTodisplay = 1;
							mTVcurrentValue.setText("+1 \u00baC");
						}
					}
				}
			}
		});
		
		mIBless.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((mUnits == HEATING_CL_FAHRENHEIT) || (mUnits == HEATING_XP_FAHRENHEIT)) {				// Fahrenheit
					if (mDirectCommand) {
						// Below 33 °F the value drops to 32 and shows off: from 34 a press gives
						// 33, and from 33 it gives 32 (off). Celsius has no off state here and
						// stops at 5.
						if (mValueTodisplay > 33) {
							mTVcurrentValue.setText(--mValueTodisplay+" \u00baF");
						}else {
							mValueTodisplay = 32;
							mTVcurrentValue.setText(getString(R.string.off));
						}
					} else {
						if (mValueTodisplay != -1) {								//  Delayed "-"
							mValueTodisplay = -1;
							mTVcurrentValue.setText("-1 \u00baF");
						}
					}
				} else {														// Celsius
					if (mDirectCommand) {
						if (mValueTodisplay > 5) {
							mTVcurrentValue.setText(--mValueTodisplay+" \u00baC");
						}
					} else {
						if (mValueTodisplay != -1) {								//  Delayed "-"
							mValueTodisplay = -1;
							mTVcurrentValue.setText("-1 \u00baC");
						}
					}
				}
			}
		});
	}
	
	protected int getCommandFromCurrentValue(int valueTodisplay) {
		
		// A value of 1 maps to command 3 and -1 to command 4, while any other value, such as 21 or
		// the Fahrenheit off value 32, is sent as the command itself; direct setpoints never reach
		// ±1, so the two cannot clash.
		switch (valueTodisplay) {
			case 1:
				return 3;							// Command "+"
			case -1:
				return 4;							// Command "-"
			default:
				return valueTodisplay;				// All other cases = command
		}
	}
}
