/*
 * Helpers for the Android UI layer: turning device commands into readable text, checking Wi-Fi and
 * screen size, converting pixels, hiding the keyboard, and limiting or repeating clicks on views.
 * The instance method getActionAsString uses the Context given at construction and builds its text
 * through the static getTextualInstructionWithUnits, while the other helpers are static and take
 * their Context, Activity or View per call.
 */
package com.tallelix.aeroflow.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tallelix.aeroflow.R;

import java.lang.reflect.Field;

public class Utils {

	private Context context;
	
	public Utils(Context context) {
		this.context = context;
	}

	/**
	 * Puts the unit-bearing text from getTextualInstructionWithUnits into a format string chosen
	 * by cmd; any other command skips that text and returns only an on or off label, picked by
	 * comparing instruction with LOAD_OFF.
	 */
	public String getActionAsString(int cmd, int instruction, int value){
		String instructionString = getTextualInstructionWithUnits(context, cmd, instruction, value);
		
		switch (cmd){
		case Constants.CLIMATIZACION_CODE: // calefaccion
			return String.format(context.getString(R.string.temp_to_string_value_no_c), instructionString);
		case Constants.PERSIANAS_CODE: // persianas
			return String.format(context.getString(R.string.blinds_to_string_value), instructionString);
		case Constants.ILUMINACION_CODE: // luces
			return String.format(context.getString(R.string.ligths_to_string_value), instructionString);
		default:
			if(instruction == Constants.LOAD_OFF) // apagado
				return context.getString(R.string.fav_load_off); 
			else // encendido
				return context.getString(R.string.fav_load_on);
		}
	}
	
	public static String getTextualInstructionWithUnits(Context context, int cmd, int instruction, int extendedDataRead0) {
		
		switch (cmd) {
		case Constants.CLIMATIZACION_CODE: // calefaccion
	
			// The Fahrenheit branch is chosen by the extended data, not by the instruction; there
			// 0x20, not 0, means off, and the raw value is shown with no conversion.
			if ((extendedDataRead0 == Constants.HEATING_CL_FAHRENHEIT) || (extendedDataRead0 == Constants.HEATING_XP_FAHRENHEIT))
			{
				if (instruction == 0x20) return context.getString(R.string.off);
				else return String.valueOf(instruction) + " ºF";
			}
			else if(instruction == 0) return context.getString(R.string.off);
			else{
				double d = instruction;
				// Values of 128 and up encode a half degree: 149 gives 149 - 128 + 0.5 = 21.5 ºC,
				// while 21 gives 21.0 ºC.
				if (instruction >= 128) {
					d = d - 128 + 0.5;
				}
				return String.valueOf(d) + " ºC";
			}
	

		// Every path in the heating case returns, so control never falls through into these
		// labels.
		case Constants.CARGAS_CODE:
		case Constants.CAMERA_CODE:

			if (instruction == 0x01) return "ON";
			else return context.getString(R.string.off);
		
		default:
			
			switch (instruction) {

			case 1: // encendido
				return "100 %";
				
			case 2: // apagado
				return context.getString(R.string.off);
				
			// Codes 5 to 15 map to 0 to 100 percent in steps of ten, so code 9 gives 40 %; codes 1
			// and 15 both give 100 %.
			case 5:
				return "0 %";
				
			case 6:
				return "10 %";
	
			case 7:
				return "20 %";
				
			case 8:
				return "30 %";
				
			case 9:
				return "40 %";
				
			case 10:
				return "50 %";
				
			case 11:
				return "60 %";
				
			case 12:
				return "70 %";
				
			case 13:
				return "80 %";
				
			case 14:
				return "90 %";
				
			case 15:
				return "100 %";
				
			default:
				// Codes with no entry, such as 3, 4 or 16, yield an empty string rather than an
				// error.
				return "";
					
			}
	
		}
		
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getNetworkInfo can return null when the device has no Wi-Fi interface, which is why the
	    // null check comes before isConnected.
	    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	 
	    if (mWifi != null && mWifi.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	//pantalla de grandes dimensiones (tablet)
	public static boolean isXlargeScreen(Context context) {
		// If reading the layout by reflection throws, the value stays 1, which is not the
		// extra-large size, so the method then returns false.
		int screenXLARGE = 1;
		try{
			Configuration configuration = context.getResources().getConfiguration();
			Field fieldXLarge = configuration.getClass().getDeclaredField("screenLayout");
	
			int sizeXLARGE = fieldXLarge.getInt(configuration);
			// The mask keeps only the size bits of screenLayout and drops the other layout flags
			// before the comparison.
			screenXLARGE = sizeXLARGE & Configuration.SCREENLAYOUT_SIZE_MASK;
		}
		catch(Exception ex){
			
		}
		
		if(screenXLARGE != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public static int screenType(Context context) {
		// Returns the masked size class, or 1 when the reflective read fails.
		int screenXLARGE = 1;
		try{
			Configuration configuration = context.getResources().getConfiguration();
			Field fieldXLarge = configuration.getClass().getDeclaredField("screenLayout");
			
			int sizeXLARGE = fieldXLarge.getInt(configuration);
			screenXLARGE = sizeXLARGE & Configuration.SCREENLAYOUT_SIZE_MASK;
		}
		catch(Exception ex){
			
		}
		
		return screenXLARGE;
	}
	
	/**
    * This method converts pixels to the equivalent dip, depending on device density.
    * 
    * @param px The pixels to convert to dip.
    * @param context Context to get resources and device specific display metrics
    * @return A float value to represent the dip equivalent to px value
    */
   public static float pixelsToDip(int px, Context context){

       DisplayMetrics metrics = context.getResources().getDisplayMetrics();
       // Float division, so 300 px on a density of 2.0 gives 150.0.
       return px/metrics.density;
   }
   
   public static void hideKeyboard(Activity activity) {
   
	    // With no focused view there is no window token to pass, so nothing is hidden.
	    View view = activity.getCurrentFocus();
	    if (view != null) {
	        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	
   
   /**
    * Entry point to try to block multiple rapid clicks of View to 1 event.
    * Simply call this function from View.onCLick() event.
    *
    * @param view View to freeze for 1000 milliseconds
    */
   public static void noDoubleClick(final View view) {
	   noDoubleClick(view, 1000);
   }
   
   
   /**
    * Entry point to try to block multiple rapid clicks of View to 1 event.
    * Simply call this function from View.onCLick() event.
    *
    * @param view View to freeze
    * @param delay time in milliseconds to freeze other events
    */
   public static void noDoubleClick(final View view, final long delay) {
	    view.setClickable(false);
	    // A Handler built with no arguments uses the calling thread's Looper, so this must run on
	    // a thread that has one, such as the UI thread.
	    new Handler().postDelayed(new Runnable() {
	        public void run() {
	        	view.setClickable(true);
	        }
	    }, delay);
   }
   
   public static abstract class OnMultipleClickListener implements View.OnClickListener {
       
	   public OnMultipleClickListener(View view){
		   this(view, Constants.FIRST_MULTIPLE_CLICK_MILLIS, Constants.MULTIPLE_CLICK_MILLIS);
	   }
       public OnMultipleClickListener(View view, long milis){
    	   this(view, Constants.FIRST_MULTIPLE_CLICK_MILLIS, milis);
       }
       
       /**
        * The first callback fires on touch-down, the next after milis1, and then each milis2 until
        * the finger lifts or the gesture is cancelled.
        */
       public OnMultipleClickListener(final View v, long milis1, long milis2) {
    	   final Handler handler = new Handler();
    	   final Runnable runnable = new Runnable() {

               @Override
               public void run() {
                    onMultipleClick(v);
                    // Reposting itself keeps the repeat going; only removeCallbacks on up or
                    // cancel stops it.
                    handler.postDelayed(this, milis2);
               }
           };
           
           
           // This replaces any touch listener already set on the view.
           v.setOnTouchListener(new View.OnTouchListener(){
        	   @Override
               public boolean onTouch(View view, MotionEvent motionEvent) {
                   switch(motionEvent.getAction()){
                       case MotionEvent.ACTION_DOWN:{
                           onMultipleClick(v);
                           handler.postDelayed(runnable, milis1);
                           break;
                       }
                       case MotionEvent.ACTION_CANCEL:
                       case MotionEvent.ACTION_UP:{
                           handler.removeCallbacks(runnable);
                           break;
                       }
                   }
                   // Returning false leaves the event unconsumed, so the view's normal click
                   // handling still runs and reaches the empty onClick below.
                   return false;
               }
           });
       }
	   public void onClick(View v) {}
       public abstract void onMultipleClick(View v);
   }
}
