/*
 * Screen that reads and sets the state of one module type in the zones passed in the intent, as
 * on/off for type 200 or as a percentage otherwise. QueryAsyncTask and OrderAsyncTask send
 * DirectMessage strings over the application's connection on a background thread. They fill the
 * shared mAlertBox builder and post a result code to IncomingHandler, which updates the views on
 * the main thread. A query shows one zone's state, while an order is saved as a favourite and sent
 * to each zone in turn.
 */
package com.tallelix.aeroflow;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.Utils;
import com.tallelix.aeroflow.utils.dbentities.Favorite;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Direct control of other loads (200: on/off), lights (201) and blinds (202: a percentage) in the
 * zones chosen in MenuSelectZone. Every order goes to all of them and is saved as a favourite.
 */
public class LoadMenu extends ListActivity {

	private String LOG_TAG = LoadMenu.class.getSimpleName();

	private NexhoApplication mApplication = null;
	private AlertDialog.Builder mAlertBox;
	private IncomingHandler mInHandler;

	//Message
	private DirectMessage mMessage;
	private TemperatureMenu.ZoneAdapter mAdapter;
	private List<Zone> mZoneList;
	/**
	 * -1 when the intent carries no "ModuleType" extra.
	 */
	private int mModuleType;
	/**
	 * Last value parsed by a query; written on the background thread and read by handler code 3.
	 */
	private int mCurrentValue;
	/**
	 * Percentage to send; the plus and less buttons move it and a successful query may overwrite
	 * it.
	 */
	private int mPercentage = 0;
	/**
	 * Kept so handler code 4 can show the order while it is being sent.
	 */
	private int mCurrentInstructionValue;

	//View
	private Button mBon, mBoff, mBplus, mBless, mBsend;
	private TextView mTVstate, mTVpercentage;

	//Constants
	private final static int PERCENTAGE_STEP = 10;
	private final static int PERCENTAGE_MAX = 100;

	@SuppressWarnings("unchecked")
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom-title feature to be requested before setContentView;
		// setFeatureInt below can only follow it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.action_load_menu);
		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		Zone.setModuleTypeString(mModuleType, (TextView) findViewById(R.id.textTitle));
		createAlertDialog();
		mZoneList = (List<Zone>) getIntent().getSerializableExtra("zones");

		//Set views: on/off for other loads, a percentage for lights and blinds
		mTVstate = (TextView) findViewById(R.id.tv_load_state);
		mBon = (Button) findViewById(R.id.b_load_on);
		mBoff = (Button) findViewById(R.id.b_load_off);
		mBplus = (Button) findViewById(R.id.b_plus_percentage);
		mBless = (Button) findViewById(R.id.b_less_percentage);
		mBsend = (Button) findViewById(R.id.b_send_percentage);
		mTVpercentage = (TextView) findViewById(R.id.tv_percentage);
		mTVpercentage.setBackgroundResource(R.drawable.rounded_corners);
		// Only one control group stays visible: on/off for type 200, the percentage row for every
		// other type.
		if (mModuleType == Constants.CARGAS_CODE) {
			findViewById(R.id.ll_load_percentage).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ll_load_on_off).setVisibility(View.GONE);
		}
		percentageTextUpdate();

		setButtonsActions();

		//Create Adapter and set
		// The chosen zones are listed as TemperatureMenu lists them
		mAdapter = new TemperatureMenu.ZoneAdapter(this, mZoneList);
		setListAdapter(mAdapter);

		//Ask the state of the first zone
		mMessage = new DirectMessage(1, mZoneList.get(0), mModuleType);
		// Needs at least one zone in the "zones" extra; the first zone's state fills the state
		// text on entry.
		new QueryAsyncTask().execute(mMessage);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After MyLifecycleHandler flags that the app went to the background, the flag is cleared
		// and the task restarts at MainActivity.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			Intent restartIntent = Intent.makeRestartActivityTask(intent.getComponent());
			startActivity(restartIntent);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Zone itemZone = (Zone) l.getItemAtPosition(position);
		mMessage = new DirectMessage(1, itemZone, mModuleType);
		new QueryAsyncTask().execute(mMessage);
	}

	private void createAlertDialog() {
		// One builder serves every alert; the tasks change its title and message before each code
		// that shows it.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme).setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Nothing
			}
		});
	}

	private void percentageTextUpdate() {
		mTVpercentage.setText(mPercentage + " %");
	}

	private void setButtonsActions() {
		mBon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendOrder(Constants.LOAD_ON);
			}
		});

		mBoff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendOrder(Constants.LOAD_OFF);
			}
		});

		mBplus.setOnClickListener(new Utils.OnMultipleClickListener(mBplus){
			public void onMultipleClick(View view) {
				// From 0 the steps give 0, 10, ... 100; a press at 100 or at 0 on the other button
				// changes nothing.
				if (mPercentage < PERCENTAGE_MAX) {
					mPercentage += PERCENTAGE_STEP;
					percentageTextUpdate();
				}
			}
		});

		mBless.setOnClickListener(new Utils.OnMultipleClickListener(mBless){
			public void onMultipleClick(View view) {
				if (mPercentage > 0) {
					mPercentage -= PERCENTAGE_STEP;
					percentageTextUpdate();
				}
			}
		});

		mBsend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendOrder(mPercentage);
			}
		});
	}

	/**
	 * value is the favourite's command: LOAD_ON/LOAD_OFF for 200, the percentage for 201 and 202.
	 */
	private void sendOrder(int value) {
		mCurrentInstructionValue = value;
		// Posted before the task starts, so the state text shows the order as soon as this click
		// returns.
		mInHandler.sendEmptyMessage(4); //Show the instruction being sent
		new OrderAsyncTask().execute(value);
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it alive; a message arriving after
	 * it is collected is dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<LoadMenu> mActivity;
		IncomingHandler(LoadMenu a) {
			mActivity = new WeakReference<LoadMenu>(a);
		}
		@Override
		public void handleMessage(Message msg) {
			LoadMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Codes come from QueryAsyncTask (0 to 3), from sendOrder (4) and from OrderAsyncTask's ER
	 * case (0).
	 */
	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {
				case 0: //Alert with the message
				case 2: //Impossible to connect
					mAlertBox.show();
					break;
				case 1: //Query failed
					mTVstate.setText("?");
					mAlertBox.show();
					break;
				case 3: //Query done correctly
					mTVstate.setText(DirectMessage.getValueToDisplayFromResp(this, mCurrentValue, mModuleType, 0));
					// A lights or blinds level the percentage can hold becomes the next order's start.
					if (mModuleType != Constants.CARGAS_CODE && DirectMessage.percentageToCode(mCurrentValue, mModuleType) != -1) {
						mPercentage = mCurrentValue;
						percentageTextUpdate();
					}
					break;
				case 4: //Show the instruction being sent
					mTVstate.setText(DirectMessage.getValueToDisplayFromResp(this, mCurrentInstructionValue, mModuleType, 0));
					break;
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}

	private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer> {

		/**
		 * Built when the task object is created, on the main thread, before onPreExecute shows it.
		 */
		private ProgressDialog dialog = new ProgressDialog (LoadMenu.this, R.style.MyDialogTheme);
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getString(R.string.checking));
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			this.dialog.show();
			super.onPreExecute();
		}

		protected Integer doInBackground(DirectMessage... msg) {
			DirectMessage message = msg[0];
			// A null reply means no answer over the connection and becomes code 2 with the
			// connection texts.
			String response = mApplication.getConnection().sendDataAndRcvResp(message.getMessageString(), 5, 5000);
			if (response == null) {
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				return 2; //Impossible to connect
			}
			String respArray[] = response.split(",");
			switch (DirectMessage.getRespCode(response)) {
				case ER:
					int moduleCount = mApplication.getDbHelper().getNumberOfModules(mModuleType, message.getZone().getCode());
					// The first number is the reply's comma parts minus one, so an ER reply split
					// into three parts reports 2, next to the module count stored for the zone.
					mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), (respArray.length-1), moduleCount, message.getZone().getName()));
					return 1; // Alert with the message
				case OK_PARAM:
					try {
						// A value that cannot be parsed leaves mCurrentValue unchanged and falls
						// through to the command-error case.
						mCurrentValue = Integer.valueOf(respArray[1]);
						return 3; //DONE
					} catch (Exception e) {
						// An unreadable value is a command error, as below.
					}
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return 0; //failed, impossible to parse
			}
		}

		protected void onPostExecute(Integer result) {
			try  {
				if (dialog.isShowing()) {
					dialog.dismiss ();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "QueryAsyncTask", e);
			}

			if (result != null) {
				// The code returned by doInBackground is handed to the handler, which runs the
				// switch on the main thread.
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * params[0] is the order. The results are 22 done, 21 no modules, 2 no connection and 0 unknown
	 * reply.
	 */
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(LoadMenu.this, R.style.MyDialogTheme);
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.sending_consigment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		protected Integer doInBackground(Integer... params) {
			// Makes increaseFavID run only once per order, before the first zone's favourite is
			// saved.
			boolean firstZone = true;
			// The order goes to every zone passed in. A zone with no modules ends the loop.
			for (Zone zone : mZoneList) {
				int moduleCount = mApplication.getDbHelper().getNumberOfModules(mModuleType, zone.getCode());
				// Zones before this one have already received the order, and code 21 shows no
				// alert.
				if (moduleCount<=0) return 21; //No modules

				int value = params[0];

				//Save the order as favorite
				if (firstZone) {
					Favorite.increaseFavID(mApplication.getDb(), mModuleType);
					firstZone = false;
				}
				// The favourite is written before sending, so it stays even when this zone's send
				// then fails; the flag is true when the order covers two or more zones.
				Favorite.saveFavorite(mApplication.getDb(), mModuleType, value, mZoneList.size() >= 2, zone.getCode());

				// Replaces the field the query used, and the ER message below reads its module
				// count and zone.
				mMessage = new DirectMessage(moduleCount, zone, mModuleType, value);

				String response = mApplication.getConnection().sendDataAndRcvResp(mMessage.getMessageString(), 5, 5000);
				if (response == null) {
					return 2; //Impossible to connect
				}

				String respArray[] = response.split(",");
				switch (DirectMessage.getRespCode(response)) {
					case OK:
						break;
					case ER:
						mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), (respArray.length-1), mMessage.getModuleCount(), mMessage.getZone().getName()));
						// An ER reply only posts an alert, and the loop goes on to the next zone.
						mInHandler.sendEmptyMessage(0); // Alert with the message
						break;
					default:
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						return 0; //failed, impossible to parse
				}
			}
			// Reached only when each zone replied OK or ER.
			return 22; //done
		}

		protected void onPostExecute(Integer result) {
			try  {
				if (dialog.isShowing()) {
					dialog.dismiss ();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "OrderAsyncTask", e);
			}

			if (result != null) {
				// Only 0 and 2 show an alert here; 21 and 22 end silently, and ER alerts were
				// already posted from the loop.
				switch (result) {
					case 0:
						mAlertBox.show();
						break;
					case 2:
						mAlertBox.setTitle(R.string.impossible_conn);
						mAlertBox.setMessage(R.string.check_conn);
						mAlertBox.show();
						break;
				}
			}
			super.onPostExecute(result);
		}
	}
}
