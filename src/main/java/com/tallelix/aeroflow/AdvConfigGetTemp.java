/*
 * Lets the user step a temperature up and down within limits given by the caller, then returns the
 * chosen value. setup wires the plus, minus and accept buttons, then reads the start value, step,
 * limits, off value, snap threshold and decimal count from the launching intent, falling back to
 * the defaults. Every change is redrawn through updateTempText, which may also rewrite Temperature
 * by snapping it to Off. Accept sends the current value back with RESULT_OK.
 */
package com.tallelix.aeroflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.Utils;

public class AdvConfigGetTemp extends Activity {
	private static final String LOG_TAG = AdvConfigGetTemp.class.getSimpleName();
	
	// Default values
	private final static double DEFAULT_MAX = 35; // 35 ºC
	private final static double DEFAULT_MIN = 0; // 0 ºC
	private final static double DEFAULT_TEMP = 5; //  5 ºC
	private final static double DEFAULT_INCREMENT = 1; // 1 ºC
	private final static double DEFAULT_OFF = 0;
	private final static double DEFAULT_THRESHOLD = 0.05;
	private final static int DEFAULT_DECIMALS = 0;

	private final static int MAX_DECIMALS = 4; 

	// internal values
	private double Max;
	private double Min;
	private double Temperature;
	private double Increments;
	private double Threshold;
	private double Off;
	private int Decimals;
	
	private TextView mTVmoduleTemp;
	
	// Called when the activity is first created. 
	   @Override
	    protected void onCreate( Bundle savedInstanceState ) 
	    {
	        super.onCreate( savedInstanceState );
	        // The custom title feature has to be requested before setContentView, and its layout
	        // set only after the content exists.
	        this.requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
	        setContentView( R.layout.adv_config_get_temp );
	        getWindow( ).setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title );
	        ((TextView)findViewById(R.id.textTitle)).setText(R.string.advanced_settings);
	        setup( );
	    }

	private void setup() {
		Button btn = (Button)findViewById( R.id.b_plus_temp);
		btn.setOnClickListener( new Utils.OnMultipleClickListener(btn) {

			@Override
			public void onMultipleClick(View v) {
				Temperature += Increments;
				// Clamp at Max: with Temperature 34.5, step 1 and Max 35, the sum 35.5 becomes 35.
				if (Temperature > Max ) Temperature = Max;
				updateTempText();				
			}
		});
		
		btn = (Button)findViewById(R.id.b_less_temp);
		btn.setOnClickListener( new Utils.OnMultipleClickListener(btn) {

			@Override
			public void onMultipleClick(View v) {
				Temperature -= Increments;
				if (Temperature < Min ) Temperature = Min;
				updateTempText();				
			}
		});
		
		btn = (Button)findViewById( R.id.b_accept );
		btn.setOnClickListener( new Utils.OnMultipleClickListener(btn) {

			@Override
			public void onMultipleClick(View v) {
				
				Intent ret = new Intent( );
				// The caller reads a double under "temperature"; it holds Off exactly if the last
				// update snapped it.
				ret.putExtra( "temperature", Temperature );
				setResult( RESULT_OK, ret);
				finish( );		
			}
		});
		
		mTVmoduleTemp = (TextView)findViewById(R.id.tv_module_temp); 
		
		//Defaults
		Intent intent = getIntent();
		// Each extra falls back to its default when absent; Min and Max are not checked against
		// each other or against the start value.
		Temperature = intent.getDoubleExtra( "temperature", DEFAULT_TEMP);
		Increments = intent.getDoubleExtra( "increments", DEFAULT_INCREMENT);
		Max = intent.getDoubleExtra( "max", DEFAULT_MAX);
		Min = intent.getDoubleExtra( "min", DEFAULT_MIN);
		Off = intent.getDoubleExtra( "off", DEFAULT_OFF  );
		Threshold = intent.getDoubleExtra( "threshold", DEFAULT_THRESHOLD  );
		Decimals = intent.getIntExtra( "decimals", DEFAULT_DECIMALS  );
		// Keeps the precision between 0 and MAX_DECIMALS, so the format string stays between
		// "%.1f" and "%.4f".
		if ( Decimals < 0 ) Decimals = 0;
		if ( Decimals>MAX_DECIMALS ) Decimals = MAX_DECIMALS;
		
		String s = intent.getStringExtra("subtitle" );
		if ( s == null) s = this.getString( R.string.instruction);
		((TextView)findViewById(R.id.tv_config_get_temp_subtitle)).setText( s );
		
		s = intent.getStringExtra("description");
		if ( s == null ) s = this.getString(R.string.set_the_value);
		((TextView)findViewById(R.id.tv_config_get_temp_description)).setText( s );
		updateTempText();
	}

	private void updateTempText() {
		
		String s;
		// With Off 0 and Threshold 0.05, a value of 0.04 is set to exactly 0 and shows the off
		// text instead of a number.
		if (Math.abs( Temperature-Off) < Threshold ) {
			Temperature = Off;
			s = getString( R.string.off );
		} else {
		// With no decimals the int cast truncates, so 4.9 shows as "4 ºC"; String.format rounds
		// and uses the default locale's decimal separator.
		if (Decimals == 0) s = (int)Temperature+" ºC" ;
		else s = String.format( "%."+Decimals+"f", Temperature)+" ºC"; 
		}
		mTVmoduleTemp.setText( s );
	}	
}
