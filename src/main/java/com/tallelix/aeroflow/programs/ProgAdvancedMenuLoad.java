/*
 * Shows a small untitled screen for choosing whether a load program is switched on or off, and
 * hands that choice back to the calling activity. onCreate reads the int extra "Instruction" and
 * finishes at once when it is absent. Otherwise it presets the toggle from that value and wires
 * the two buttons. Done returns RESULT_OK with the toggle state as a new "Instruction" extra, and
 * Cancel closes without a result.
 */
package com.tallelix.aeroflow.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

import com.tallelix.aeroflow.MainActivity;
import com.tallelix.aeroflow.MyLifecycleHandler;
import com.tallelix.aeroflow.R;
import com.tallelix.aeroflow.utils.Constants;

public class ProgAdvancedMenuLoad extends Activity
{
	private final static String LOG_TAG = ProgAdvancedMenuLoad.class.getSimpleName();
	
	private ToggleButton 		mTBonOff;
	private Button 				mBdone, mBcancel;
	private AlertDialog.Builder mAlertBox;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.prog_load_menu);
		
		createAlertBox();
		
		// -1 is the fallback for a missing extra, so it marks a launch without an instruction.
		int instruction = getIntent().getIntExtra("Instruction", -1);
		
		if (instruction == -1)
		{
			finish();
			// Returning here skips the view lookups and listener setup for a screen that is
			// already finishing.
			return;
		}
		
		mTBonOff = (ToggleButton)findViewById(R.id.tb_prog_load);
		mBdone = (Button)findViewById(R.id.b_prog_load_made);
		mBcancel = (Button)findViewById(R.id.b_prog_load_cancel);
		
		// Any value other than LOAD_ON, including LOAD_OFF, leaves the toggle unchecked.
		if (instruction == Constants.LOAD_ON) mTBonOff.setChecked(true);
		else mTBonOff.setChecked(false);
		
		setButtonsActions();
		
	}//fin de onCreate
	
	
	
	
	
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
	
	
	
	
	private void setButtonsActions()
	{
		mBdone.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Maps the toggle back to the same two constants that onCreate read, so the caller
				// receives the edited state in the key it sent.
				int ins = mTBonOff.isChecked() ? Constants.LOAD_ON : Constants.LOAD_OFF;
				
				Intent i = new Intent();
				i.putExtra("Instruction", ins);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		
		mBcancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// No setResult call is made here, so the caller receives RESULT_CANCELED and no
				// intent data.
				finish();				
			}
		});
		
	}//fin de setButtonsActions
	
}//fin de ProgAdvancedMenuLoad
