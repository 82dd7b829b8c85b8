/*
 * Reads the temperature and offset of each module of one zone and module type over the
 * application's connection, and lets the user change one module's offset. onResume builds the list
 * numbered from 1 and, on the first resume only, runs an AsyncWorker in ask-all mode. A list click
 * opens AdvConfigGetTemp with the module's current offset and limits, and its result starts a
 * worker in send-offset mode. Workers fill per-module arrays that the adapter reads by list
 * position, and pass their result code to IncomingHandler, which shows the shared alert box or, on
 * COMMAND_DONE, starts a worker that sends the reboot command to the same module. heaterToModify
 * and newOffset carry the chosen module and value between these steps.
 */
package com.tallelix.aeroflow;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdvConfigOffset extends ListActivity {
    private final static String LOG_TAG = "AdvConfigOffset";
    /**
     * Offset limits and step are handed to AdvConfigGetTemp. The threshold also decides when the
     * adapter shows an offset as off: any absolute value under 0.05 counts as zero.
     */
    private static final double INC_OFFSET_TEMP = 0.1;
    private static final double OFFSET_THRESHOLD = 0.05;
    private static final double OFF_OFFSET_TEMP = 0.0;
    private static final double MAX_OFFSET_TEMP = 9.9;
    private static final double MIN_OFFSET_TEMP = -9.9;
    private static final int REQUEST_CODE_OFFSET_TEMP = 2;
    /**
     * Marks a temperature or offset that could not be read. It is negative, so the adapter's check
     * for values below zero shows such a row as "--".
     */
    public static final double ERROR_VALUE = -100.0;
    private static final int QUERY_MODE_ASK_ALL = 0;
    private static final int QUERY_MODE_SEND_OFFSET = 1;
    private HeaterAdapter mAdapter;
    /**
     * The four arrays are indexed from 0 by module, while heaters are numbered from 1. flagBlocked
     * marks modules that answered ER, so their offset is not asked for.
     */
    private double[] valuesTemp;
    private double[] valuesOffset;
    private boolean[] flagOffsetChanged;
    private boolean[] flagBlocked;
    /**
     * Only true until the first ask-all run, so returning from the offset editor redraws the list
     * instead of querying every module again.
     */
    private boolean ReadAll = true;
    private Double newOffset;
    private int heaterToModify;
    private int mModuleType;
    private Zone mZone;
    private int mZoneModuleNumber;
    private List<Integer> listOfHeaters;
    private IncomingHandler mInHandler;
    private NexhoApplication mApplication = null;
    private AlertDialog.Builder mAlertBox;
    /**
     * Negative values that cannot clash with the small positive message codes the handler switches
     * on. COMMAND_DONE asks the handler to start a reboot worker.
     */
    private static final int FORCE_HEATER_REBOOT = -128;
    private static final int COMMAND_DONE = -127;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.adv_config_offset);
        mApplication = (NexhoApplication) getApplication();
        mInHandler = new IncomingHandler(this);
        getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        Intent intent = getIntent();
        mModuleType = intent.getIntExtra("ModuleType",-1);
        if(mModuleType==-1){
        	finish();
        	return;
        }
        mZone = (Zone) intent.getSerializableExtra("Zone");
        // Array sizes below come from this count, so every per-module array has one slot per
        // listed heater.
        mZoneModuleNumber = mApplication.getDbHelper().getNumberOfModules(mModuleType, mZone.getCode());
        if(mZoneModuleNumber<=0) finish();
    	createAlertDialog();
    	this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    	TextView tv1 = (TextView) findViewById(R.id.textTitle);
    	tv1.setText(R.string.advanced_settings);
    	tv1 = (TextView) findViewById(R.id.tv_offset_list_header);
    	tv1.setText(R.string.select_module_to_offset);
    	flagOffsetChanged = new boolean[mZoneModuleNumber];
    	flagBlocked = new boolean[mZoneModuleNumber];
    	valuesOffset = new double[mZoneModuleNumber];
    	valuesTemp = new double[mZoneModuleNumber];
    	for(int i=0;i<mZoneModuleNumber;i++){
    		flagOffsetChanged[i] = false;
    		flagBlocked[i] = false;
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		// Coming back from the background restarts the MainActivity task instead of rebuilding
		// this list.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			ComponentName cn = intent.getComponent();
			Intent mainIntent = Intent.makeRestartActivityTask(cn);
			startActivity(mainIntent);
		}else{
	    	listOfHeaters = new ArrayList<Integer>();
	    	for(int j = 0; j < mZoneModuleNumber; j++){// heaters are numbered from 1
	    		listOfHeaters.add(j+1);
	    	}
	    	 mAdapter = new HeaterAdapter(this, listOfHeaters); 
	    	 setListAdapter(mAdapter);
	    	 if(ReadAll){
	    		 new AsyncWorker().execute(QUERY_MODE_ASK_ALL);
	    		 ReadAll = false;
	    	 }else{
	    		 mAdapter.notifyDataSetChanged();
	    	 }
		}
    }
    
    private void createAlertDialog(){
    	mAlertBox = new AlertDialog.Builder(this);
    	mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
			}
        });
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// List items are position+1, so for position 0 this stores heater 1 while the array slot
    	// stays 0.
    	heaterToModify = mAdapter.getItem(position);

    	Intent intent2 = new Intent(this, AdvConfigGetTemp.class);
        intent2.putExtra("temperature",valuesOffset[position]);
        intent2.putExtra("decimals",1);
        intent2.putExtra("increments",INC_OFFSET_TEMP);
        intent2.putExtra("max",MAX_OFFSET_TEMP);
        intent2.putExtra("min",MIN_OFFSET_TEMP);
        intent2.putExtra("off",OFF_OFFSET_TEMP);
        intent2.putExtra("threshold",OFFSET_THRESHOLD);
        intent2.putExtra("subtitle", getString(R.string.adjust_temperature_sensor));
        startActivityForResult(intent2, REQUEST_CODE_OFFSET_TEMP);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_OFFSET_TEMP){
    		double result =  data.getDoubleExtra("temperature", ERROR_VALUE);
    		// The ERROR_VALUE default means the extra was missing, and no command is sent.
    		// newOffset is set before the worker starts, because sendOffset reads it on the
    		// background thread.
    		if(result==ERROR_VALUE) return;
			newOffset = result;
        	new AsyncWorker().execute(QUERY_MODE_SEND_OFFSET);
     	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    static class IncomingHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while messages are still queued. Such
         * messages are then dropped.
         */
        private final WeakReference<AdvConfigOffset> mActivity; 

        IncomingHandler(AdvConfigOffset activity) {
          mActivity = new WeakReference<AdvConfigOffset>(activity);
        }       

        @Override
        public void handleMessage(Message msg){
        	AdvConfigOffset activity = mActivity.get();
    		if (activity != null) {
    			activity.handleMessage(msg);
    		}
        }
    }
    
    /**
     * msg.what is the value returned by checkResp or askAll. Codes 0, 1 and 2 show the alert box,
     * whose title and text were set earlier. COMMAND_DONE starts the reboot worker. Any other
     * code, such as 22 or -1, does nothing.
     */
    private void handleMessage(Message msg) {
    	try{
    	switch (msg.what) {
    	case QUERY_MODE_SEND_OFFSET:
    	case QUERY_MODE_ASK_ALL:
    		mAlertBox.show();
    		break;
    	case 2:
    		mAlertBox.show();
    		break;
		case COMMAND_DONE:
			new AsyncWorker().execute(FORCE_HEATER_REBOOT);
		}
    	}catch(WindowManager.BadTokenException e){
    		Log.e(LOG_TAG, "BadTokenException: "+e.getMessage());
    	}
    }
    
    /**
     * One worker runs one command. The first publishProgress call decides mode, which
     * onPostExecute later reads. A reboot worker never publishes progress, so mode keeps its
     * default of 0 and its post-execute step only refreshes the list.
     */
    private class AsyncWorker extends AsyncTask <Integer, Integer, Integer> {
    	private final static int CHECK_RESP_ASK_TEMP = 0;
    	private final static int CHECK_RESP_ASK_OFFSET = 1;
    	private final static int CHECK_RESP_SEND_OFFSET = 2;
    	private ProgressDialog mProgressBar;
    	private String resp = "";
    	int mode;
    	int moduleCounter;
    	/**
    	 * Counts modules that answered ER to the temperature query. Each worker starts it at zero.
    	 */
    	private int modulesNoConex = 0;
    	@Override
 	   protected void onProgressUpdate(Integer... progress){		   
 		   switch(progress[0]){
 		   case QUERY_MODE_ASK_ALL:
 			   mode = QUERY_MODE_ASK_ALL;
 			   mProgressBar = new ProgressDialog(AdvConfigOffset.this,R.style.MyDialogTheme);	
 			   mProgressBar.setMessage(getString(R.string.checking));
 			   mProgressBar.setCancelable(false);
 			   mProgressBar.setIndeterminate(false);
 			   mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
 			   mProgressBar.setProgress(0);
 			   mProgressBar.setMax(listOfHeaters.size());
 			   // getDrawable(int) on the context exists from API 22, so older versions go through
 			   // Resources.
 			   if(Build.VERSION.SDK_INT >= 22)
 				   mProgressBar.setProgressDrawable(getDrawable(R.drawable.customprogressbar));
 			   else
 				   mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.customprogressbar));
 			   mProgressBar.show();
 			   break;
 		   case QUERY_MODE_SEND_OFFSET:
 			   mode = QUERY_MODE_SEND_OFFSET;
 			   mProgressBar = new ProgressDialog(AdvConfigOffset.this,R.style.MyDialogTheme);	
 			   mProgressBar.setMessage(getString(R.string.sending_consigment));
 			   mProgressBar.setCancelable(false);
 			   mProgressBar.setIndeterminate(false);
 			   mProgressBar.show();
 			   break;
 		   // 99 resets the bar between askAll's two passes, and 100 steps it once per module. With
 		   // three modules the bar goes 1, 2, 3, then back to 0 and up to 3 again.
 		   case 99:
 			   mProgressBar.setProgress(0);
 			   break;
 		   case 100:
 			   mProgressBar.incrementProgressBy(1);
 			   break;
 		   }
 		   super.onPreExecute();
 	 	}
    	@Override	
    	protected Integer doInBackground(Integer... command){
		Integer out=0;
		switch(command[0]){
 		case FORCE_HEATER_REBOOT:
 			String txCommand = "R#"+mZone.getCode()+"#"+heaterToModify+"#0#0*-TU#0#0#0#0#2/";
 	   	 	resp = mApplication.getConnection().sendDataAndRcvResp(txCommand,5,5000);
 	   	 	return checkResp(FORCE_HEATER_REBOOT);
 		case QUERY_MODE_ASK_ALL:
 			publishProgress(QUERY_MODE_ASK_ALL);	  	 	
 	   	 	out = askAll();
 	   	 	return out;	 		
 		case QUERY_MODE_SEND_OFFSET:
 			publishProgress(QUERY_MODE_SEND_OFFSET);	  	 	
 	   	 	out = sendOffset();
 	   	 	return out;
 		// Any other command only sets the alert text and returns 0, which the handler turns into
 		// showing the alert.
 		default:
 			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
 		}
 		return out;
 	}
    	@Override
     	protected void onPostExecute(Integer param) {		
    	if(mProgressBar!=null){
 			try{
 				if (mProgressBar != null && mProgressBar.isShowing())
 					mProgressBar.dismiss();
 			}catch(IllegalArgumentException e){
 				Log.e(LOG_TAG, "AsyncWorker",e);
 			}
    	}
    	// A null result means every response was accepted, so nothing is sent to the handler.
    	if(param!=null){
    		mInHandler.sendEmptyMessage(param);
    	}
    	switch(mode){
    		case QUERY_MODE_ASK_ALL:
    			// Example: if 2 of 5 modules answered ER, the message reports 2 and 5 with the
    			// zone name, and code 0 makes the handler show it.
    			if(modulesNoConex>0){
        			mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
        					modulesNoConex,mZoneModuleNumber,mZone.getName()));
        			mInHandler.sendEmptyMessage(QUERY_MODE_ASK_ALL);
        	 	}
    			mAdapter.notifyDataSetChanged();
    			break;
    		case QUERY_MODE_SEND_OFFSET:
    			// Only COMMAND_DONE, which comes from a plain OK, commits the new value. Null, 0
    			// and 2 leave the arrays unchanged.
    			if(param==null || param!=COMMAND_DONE) break;
    			// Heaters are numbered from 1, arrays from 0. The local copy is updated only after
    			// the module accepted the value with a plain OK.
    			valuesOffset[heaterToModify-1]=newOffset;
    			flagOffsetChanged[heaterToModify-1] = true;
    			mAdapter.notifyDataSetChanged();
    			break;
    	}
    	super.onPostExecute(param);
     	}
      
      private Integer sendOffset(){
    	  // The offset goes out in tenths as an unsigned byte. For -1.5, round(-15.0) gives -15,
    	  // and -15 & 0xFF gives 241.
    	  int byteoffset = ((int) Math.round(newOffset*10))&0xFF;
    	  String txCommand = "R#"+mZone.getCode()+"#"+heaterToModify+"#0#0*SEP#0#9#"
			+ byteoffset + "/";
    	  resp = mApplication.getConnection().sendDataAndRcvResp(txCommand, 5, 5000);
    	  int result = checkResp(CHECK_RESP_SEND_OFFSET);
    	  // -1 from checkResp becomes null, so onPostExecute sends no handler message.
    	  if(result!=-1) return result;
    	  return null;
      }
      
      private Integer askAll(){
    	  int result;
    	  // moduleCounter is a field because checkResp writes into the arrays at this index.
    	  moduleCounter = -1;
    	  // The first pass asks every module for its temperature. Any response other than OK_PARAM
    	  // or ER stops the whole scan and returns its code.
    	  for(moduleCounter=0;moduleCounter<mZoneModuleNumber;moduleCounter++){//ask info to all modules
    			publishProgress(100);
    			String txCommand = "R#"+mZone.getCode()+"#"+(moduleCounter+1)+"#0#0*?T/";
    	  	 	resp = mApplication.getConnection().sendDataAndRcvResp(txCommand,5,5000);
    	  	 	result = checkResp(CHECK_RESP_ASK_TEMP);
    	  	 	if(result!=-1) return result;
    	  }
    	  
    	  publishProgress(99);
    	  for(moduleCounter=0;moduleCounter<mZoneModuleNumber;moduleCounter++){//ask offset to all heaters
    			publishProgress(100);
    			// Modules that answered ER in the first pass are skipped but still advance the
    			// bar, so it reaches its maximum.
    			if(flagBlocked[moduleCounter])
    				continue;
    			String txCommand = "R#"+mZone.getCode()+"#"+(moduleCounter+1)+"#0#0*?E#0#9/";
    	  	 	resp = mApplication.getConnection().sendDataAndRcvResp(txCommand,5,5000);
    	  	 	result = checkResp(CHECK_RESP_ASK_OFFSET);
    	  	 	if(result!=-1) return result;
    	  }
    	  return null;
      }
      // Returns -1 when processing can go on, otherwise the message for the handler
      private int checkResp(int mode){
    	  // A null response means no reply came back within the retries and timeout passed to the
    	  // connection. Code 2 makes the handler show the connection alert.
    	  if (resp == null) {
    		mAlertBox.setTitle(R.string.impossible_conn);
    		mAlertBox.setMessage(R.string.check_conn);
    		return 2;
    	  } 
    	  int result=-1;
    	  // Fields are comma-separated, and field 0 is not used here.
    	  String[] subString = resp.split(",");
    	  switch (DirectMessage.getRespCode(resp)) {
    	  case OK_PARAM:
    		  switch(mode){
    		  case CHECK_RESP_ASK_TEMP:
    			  // Field 1 holds whole degrees and field 2 tenths. "21" and "5" give 21.5.
    			  valuesTemp[moduleCounter] = Double.valueOf(subString[1])+(Double.valueOf(subString[2])/10.0);
    			  break;
    		  case CHECK_RESP_ASK_OFFSET:
    			  // offset is a signed byte in tenths of a degree
    		 	  byte offset = (byte) (Integer.valueOf(subString[1]) & 0xFF);		 			
    			  valuesOffset[moduleCounter] = offset/10.0;		  
    			  break;
    		  case FORCE_HEATER_REBOOT:
    			  // The reboot's own OK_PARAM reply returns 22, a code the handler does not act
    			  // on.
    			  return 22;
    		  }
    		  break;
    	  case OK:
    		  // Plain OK ends any mode here. After an offset send, this makes the handler start
    		  // the reboot worker; the reboot's own OK ends there.
    		  if(mode==FORCE_HEATER_REBOOT) return -1;
    		  return COMMAND_DONE;
    	  case ER:
    		  switch(mode){
    		  case CHECK_RESP_ASK_TEMP:
    			  // A temperature ER blocks the module, so its offset is not asked for. Its row
    			  // gets an orange background and shows "--".
    			  flagBlocked[moduleCounter]=true;
    			  valuesTemp[moduleCounter] = ERROR_VALUE;
    			  modulesNoConex++;
    			  break;
    		  case CHECK_RESP_ASK_OFFSET:
    			  flagBlocked[moduleCounter]=true;
    			  valuesOffset[moduleCounter] = ERROR_VALUE;
    			  break;
    		  // For a send, result 0 makes the handler show this message naming the heater number.
    		  case CHECK_RESP_SEND_OFFSET:
    				mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
    						heaterToModify,mZoneModuleNumber,mZone.getName()));
        			result = 0;
    			  break;
    		  default:
    		  }
    		  break;
    	  // Any other response code sets the command-error alert. In both ask modes the row's
    	  // temperature becomes ERROR_VALUE, so it shows "--".
    	  default:
    		  mAlertBox.setTitle(R.string.command_error_title);
    		  mAlertBox.setMessage(R.string.command_error_msg);
    		  result=0;
    		  if(mode==CHECK_RESP_ASK_OFFSET || mode==CHECK_RESP_ASK_TEMP){
    			  valuesTemp[moduleCounter] = ERROR_VALUE;
    		  }
    	  }
    	  return result;
      }
    }
    private class HeaterAdapter extends BaseAdapter {		 
	    List<Integer> fullList;
		private LayoutInflater mInflater;
		
		public HeaterAdapter(Context context, List<Integer> items) {
			this.fullList = items;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return fullList.size();
		}

		@Override
		public Integer getItem(int position) {
			return fullList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolderItem holder;
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.offsetrow, parent,false);
	            holder = new ViewHolderItem();
	            holder.tvHeaterName = (TextView) convertView.findViewById(R.id.tv_heatername);
	            holder.tvTemperatureValue = (TextView) convertView.findViewById(R.id.tv_tempValue);
	            holder.tvOffsetValue = (TextView) convertView.findViewById(R.id.tv_tempOffset);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolderItem) convertView.getTag();
	        }	
	        // Rows draw as "--" until the arrays exist.
	        if(fullList==null) return convertView;
	        holder.tvHeaterName.setText(getResources().getString(R.string.modheater)+String.valueOf(fullList.get(position)));
			double tempVal;
			if(valuesTemp==null || valuesOffset==null) {
				holder.tvTemperatureValue.setText("--");
				holder.tvOffsetValue.setText("--");
				return convertView;
			}
			tempVal = valuesTemp[position];
	        holder.tvTemperatureValue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
	        // Negative temperatures, including ERROR_VALUE, hide both the temperature and the
	        // offset.
	        if(tempVal<0.0){
	        	holder.tvTemperatureValue.setText("--");
				holder.tvOffsetValue.setText("--");
	        }else{
	        	// A changed offset shows the temperature in brackets and a lighter colour, since
	        	// that reading was taken before the new offset was sent.
	        	if(flagOffsetChanged[position]){
	        		holder.tvTemperatureValue.setText("( " + String.valueOf(valuesTemp[position]) + "\u00BAC )");
	        		holder.tvTemperatureValue.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
	        	}else{
	        		holder.tvTemperatureValue.setText(String.valueOf(valuesTemp[position]) + "\u00BAC");
	        	}
	        	if(Math.abs(valuesOffset[position])<OFFSET_THRESHOLD)
	        		holder.tvOffsetValue.setText(getString(R.string.off));
	        	else		
	        		holder.tvOffsetValue.setText(String.format("%.1f", valuesOffset[position]) + " \u00BAC");
	        }
	        // The background is set in both branches because recycled row views keep the colour
	        // from their last use.
	        if(flagBlocked[position]){
	        	holder.tvTemperatureValue.setBackgroundColor(getResources().getColor(R.color.prog_orange));
	        	holder.tvOffsetValue.setBackgroundColor(getResources().getColor(R.color.prog_orange));
	        }else{
	        	holder.tvTemperatureValue.setBackgroundColor(Color.TRANSPARENT);
	        	holder.tvOffsetValue.setBackgroundColor(Color.TRANSPARENT);
	        }
			return convertView;
		}
	}
    private class ViewHolderItem {
		TextView tvHeaterName;
        TextView tvTemperatureValue;
        TextView tvOffsetValue;
    }
}
