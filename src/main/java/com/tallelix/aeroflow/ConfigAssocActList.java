/*
 * Lets the user define the actions of an association described by a comma-separated reply string,
 * then returns the finished command string to the caller. onCreate parses the seven reply fields
 * and builds one Alert per slot, numbered from 1. Tapping a row opens an editor activity; its
 * result is written back into mAlertList at index id - 1, and SensorAdapter redraws it. The Made
 * button is accepted only after at least one edited alert has come back, and createMessage then
 * turns the list into the "Msg" result extra. For one heating association id the result is built
 * and the activity finishes inside onCreate.
 */
package com.tallelix.aeroflow;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.Utils;
import com.tallelix.aeroflow.utils.dbentities.Alert;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static com.tallelix.aeroflow.utils.Constants.HEATING_CL_FAHRENHEIT;
import static com.tallelix.aeroflow.utils.Constants.HEATING_XP_FAHRENHEIT;

public class ConfigAssocActList extends ListActivity {
	
	private static final String LOG_TAG = "ConfigAssocActList";
	private int mModuleType;
	/**
	 * Read from preferences only for the heating module type; it selects the ºF or ºC label in the
	 * rows and is passed to the temperature conversion.
	 */
	private int mHeatingUnits;
	private int mIconRsrcId;
	private int mIDzone;
	private int mIDassoc;
	private int mNumberOfMod;
	private int mNumberOfAlerts;
	private String mLetterToSend;
	private AlertDialog.Builder mAlertBox;
	private Button mBcancel;
	private Button mBmade;
	List<Alert> mAlertList;
	private SensorAdapter mAdapter;
	/**
	 * Set once any alert comes back from an editor; until then the Made button shows a warning
	 * instead of returning a result.
	 */
	private boolean mAssociationAlreadyDefined = false;
	/**
	 * Makes the alert's OK button close the screen; set when the reply string has the wrong number
	 * of fields.
	 */
	private boolean mMustFinish = false;
	/**
	 * Scroll state saved in onPause and restored in onResume, so the list keeps its place after an
	 * editor returns.
	 */
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.conf_assoc_act_list);
        createAlertBox();	
        // Get data from the previous activity
        Intent intent = getIntent();
        String msg = intent.getStringExtra("AssocResp");
        if (msg == null) {
        	return;
        }
        
        String params[] = msg.split(",");
        // The reply needs exactly seven fields. Field 0 is not read; fields 1 to 6 give the
        // association id, module type, zone, module count, letter and number of alerts.
        if (params.length != 7) {
        	mMustFinish = true;
        	mAlertBox.setTitle(R.string.command_error_title);
        	mAlertBox.setMessage(R.string.command_error_msg);
        	mAlertBox.show();
        	return;
        }
        mIDassoc = Integer.valueOf(params[1]);	
		mModuleType = Integer.valueOf(params[2]);
		mIDzone = Integer.valueOf(params[3]);
		mNumberOfMod = Integer.valueOf(params[4]);
		mLetterToSend = params[5];
        mNumberOfAlerts = Integer.valueOf(params[6]); 
		
        // Special assoc case in Heating. No need to ask for more information
        if ((mIDassoc == 215) && (mModuleType == Constants.CLIMATIZACION_CODE)) {
        	mAlertList = new ArrayList<Alert>();
        	// One predefined alert (id 1, command 21, delay 0, defined) makes createMessage emit
        	// the pair 21,253 for it.
        	mAlertList.add(new Alert(1, 21, 0, true));   	    
    	    String msg_formed = createMessage();
    	    Intent msg_intent = new Intent();
    	    msg_intent.putExtra("Msg", msg_formed);
    	    setResult(RESULT_OK, msg_intent);
    	    finish();	    
        }
        
        Window window = getWindow();
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);	
        TextView t = (TextView) findViewById(R.id.textTitle); 
        Zone.setModuleTypeString(mModuleType, t);
     
        if (mModuleType == Constants.CLIMATIZACION_CODE) {
        	mHeatingUnits = Prefs.get(this).getInt("heating_units", -1);
        }
        mIconRsrcId = getIcon();
        
        mBcancel = (Button) findViewById(R.id.b_associate_cancel);
        mBmade = (Button) findViewById(R.id.b_associate_made);	        
        setButtonsActions();
	    
	    // If there are alerts
	    if (mNumberOfAlerts > 0) {
	    	mAlertList = new ArrayList<Alert>();
			// Alerts are numbered from 1, which onActivityResult relies on when it stores an
			// edited alert at index id - 1. With zero alerts no adapter is set.
			for (int i = 1; i <= mNumberOfAlerts; i++) {
				mAlertList.add(new Alert(i));
			}
			
			mAdapter = new SensorAdapter(this, mAlertList);
			setListAdapter(mAdapter);
		}
	}
	
	@Override
	protected void onResume() {
		// Restored before super.onResume from the values saved in the last onPause; on first start
		// both are 0.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = Intent.makeRestartActivityTask((new Intent(getApplicationContext(), MainActivity.class)).getComponent());
			startActivity(intent);
		}

	}
	
	@Override
    protected void onPause() {
        mCurrentPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // Saving the first row's top keeps the exact pixel offset, not just the row; an empty list
        // stores 0.
        mTopOffset = (v == null) ? 0 : v.getTop();
        super.onPause();        
    }
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {				
		
		Alert selectedAlert = (Alert) list.getItemAtPosition(position);		
		Intent intent;
    	// Load modules get their own editor and every other type uses the temperature editor.
    	// Request code 1 is the one onActivityResult checks.
    	switch (mModuleType) {		
    	case Constants.CARGAS_CODE:
    		intent = new Intent(this, ConfigLoadAlert.class);
    		break;
    	default:
    		intent = new Intent(this, ConfigTemperatureAlert.class);
    		break;     		
    	}
    	intent.putExtra("ModuleType", mModuleType);
		intent.putExtra("Alert", selectedAlert);
		startActivityForResult(intent, 1);	
    		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == RESULT_OK){
			if(requestCode == 1){
				Alert modifiedAlert = (Alert) data.getSerializableExtra("Alert");
				// An OK result without an Alert extra closes this screen.
				if (modifiedAlert == null) {
					finish();
		        	return;
				}
		        // Only command, delay and the defined flag are copied into the existing list
		        // entry, which notifyDataSetChanged then redraws.
		        mAlertList.get(modifiedAlert.getId() - 1).setValues(modifiedAlert.getCommand(), modifiedAlert.getDelay(), true);
                mAssociationAlreadyDefined = true;
                mAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void createAlertBox() {

		// Create here an alertBox
        mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mMustFinish) {
					 ConfigAssocActList.this.finishFromChild(ConfigAssocActList.this);
				}
			}
		});
	}
	

	private String createMessage() {
		// Module type 199, zone 3, 2 modules, association 10, letter A and 2 alerts, where the
		// first is defined with command 21 and delay 0 and the second is not, give
		// OPZA199,3,2,2,10,A,2,21,253,253,253/.
		String msg = "OPZA" + mModuleType + "," + mIDzone + "," + mNumberOfMod + ",2," + mIDassoc + "," + mLetterToSend + "," + mNumberOfAlerts;
		for (Iterator<Alert> i = mAlertList.iterator(); i.hasNext();) {
			Alert alert = i.next();
			if (alert.isDefined()) {
				if (alert.getDelay() <= 0) { // If delay == 0, disregard it in msg command
					// Negative delays take this branch too and are written as 253, the same marker
					// used for both fields of an undefined slot.
					msg += "," + alert.getCommand() + ",253";
				} else {
					msg += "," + alert.getCommand() + "," + alert.getDelay();				
				}
			} else {
				msg += ",253,253";
			}			
		}
		msg += "/";
		return msg;
	}
	
	private int getIcon() {

			// Every type other than the heating code falls back to the generic equipment icon.
			int icn_id = R.drawable.icn_otros_equipos;
			switch (mModuleType){
			case Constants.CLIMATIZACION_CODE:
				icn_id = R.drawable.icn_climatizacion;	// Heating
				break;
		
			default:
				break;
			}

			return icn_id;
	}	
	
	private void setButtonsActions() {
		
		mBmade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (!mAssociationAlreadyDefined) {
					mAlertBox.setTitle(R.string.assoc_not_def);
					mAlertBox.setMessage(R.string.define_assoc);
					mAlertBox.show();
				} else {
				    String msg = createMessage();
				    Intent intent = new Intent();
				    intent.putExtra("Msg", msg);
				    setResult(RESULT_OK, intent);
				    finish();
				}
			}
		});
		
		mBcancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Closes without setting a result, so the caller receives RESULT_CANCELED.
				ConfigAssocActList.this.finishFromChild(ConfigAssocActList.this);
			}
		});
	    
	}
	
	private class ViewHolder {
		Alert alert;		
		TextView tvAction;
		ImageView icon;

		}
	
	private class SensorAdapter extends BaseAdapter {
		
		List<Alert> sensorList;
		private LayoutInflater mInflater;
		
		public SensorAdapter(Context context, List<Alert> sensors) {
			sensorList = sensors;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return sensorList.size();
		}

		@Override
		public Object getItem(int position) {
			return sensorList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			// Recycled views that carry no ViewHolder tag are inflated again instead of reused.
			if ((convertView == null) || (convertView.getTag() == null)) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.conf_assoc_act_list_row, null);
				holder.tvAction = (TextView) convertView.findViewById(R.id.tv_action);				
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				convertView.setTag(holder);	
			} else {holder = (ViewHolder) convertView.getTag();}						
			
			holder.alert = (Alert) getItem(position);
			
			if (holder.alert.isDefined()) {
				Alert a = holder.alert;				
				int delay = a.getDelay();
				int command = a.getCommand();
				String action;
				
				switch (mModuleType) {
				
				case 199:	// Heating
					// For heating, command 3 reads as a one-degree step and 0 or 32 as off. Any
					// other command is converted to a temperature shown in the unit from
					// preferences.
					if (command == 3) {
						if ((mHeatingUnits == HEATING_XP_FAHRENHEIT) || (mHeatingUnits == HEATING_CL_FAHRENHEIT)) {
							action = String.format(getResources().getString(R.string.temp_to_string_value_no_c), "+1 ºF");
						} else {
							action = String.format(getResources().getString(R.string.temp_to_string_value_no_c), "+1 ºC");
						}
					} else if ((command == 0) || (command == 32)) {
						action = String.format(getResources().getString(R.string.temp_to_string_value_no_c), getString(R.string.off));
					} else {
						if ((mHeatingUnits == HEATING_XP_FAHRENHEIT) || (mHeatingUnits == HEATING_CL_FAHRENHEIT)) {
							action = String.format(getResources().getString(R.string.temp_to_string_value_no_c), String.valueOf(Alert.getTempToDisplayFromCommand(command, mHeatingUnits))) + " ºF";
						} else {
							action = String.format(getResources().getString(R.string.temp_to_string_value_no_c), String.valueOf(Alert.getTempToDisplayFromCommand(command, mHeatingUnits))) + " ºC";
						}
					}
					break;
				case Constants.ILUMINACION_CODE:
					if (command == 3) {
						action = String.format(getResources().getString(R.string.ligths_to_string_value), "+10 %");
					} else if (command == 4) {
						action = String.format(getResources().getString(R.string.ligths_to_string_value), "-10 %");
					} else {
						action = (new Utils(ConfigAssocActList.this)).getActionAsString(mModuleType, command, 0);
					}
					// Lighting shows the delay only when it is zero or more. The value is split
					// into delay / 4 and delay % 4, so 9 gives 2 and a remainder of 1.
					if (delay >= 0) {
						action = action + " - " + Alert.getDelayToDisplay(delay / 4, Alert.getSecondToDisplay(delay % 4));
					}		
					break;
				case Constants.PERSIANAS_CODE:
					// Blinds and the default branch always append the delay; the default branch
					// reads command 1 as on and anything else as off.
					action = (new Utils(ConfigAssocActList.this)).getActionAsString(mModuleType, command, 0) + " - " + Alert.getDelayToDisplay(delay / 4, Alert.getSecondToDisplay(delay % 4));
					break;
				default:
					action = getString((command == 1) ? R.string.on : R.string.off) + " - " + Alert.getDelayToDisplay(delay / 4, Alert.getSecondToDisplay(delay % 4));
				    break;
				}
				holder.tvAction.setText(holder.alert.getId() + " -> "+ action);
			} else {
				// Undefined slots still show their id so the user can tap them to define an
				// action.
				holder.tvAction.setText(holder.alert.getId() + " -> (" + getString(R.string.not_defined) + ")");
			}
			
			holder.icon.setImageResource(mIconRsrcId);
			convertView.setTag(holder);
			return convertView;
		}
	}
	

}
