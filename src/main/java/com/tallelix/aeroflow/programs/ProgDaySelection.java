package com.tallelix.aeroflow.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.aeroflow.MainActivity;
import com.tallelix.aeroflow.MyLifecycleHandler;
import com.tallelix.aeroflow.NexhoApplication;
import com.tallelix.aeroflow.R;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the seven days (0 Monday ... 6 Sunday, as ProgAdvancedMenu numbers them). A tapped day is
 * edited in ProgAdvancedMenu; the blocks it returns are stored for every chosen zone and sent to
 * the NT as one order per zone.
 */
public class ProgDaySelection extends ListActivity
{
	private static final String LOG_TAG = ProgDaySelection.class.getSimpleName();

	private static final int[] DAYS = {R.string.monday, R.string.tuesday, R.string.wednesday,
			R.string.thursday, R.string.friday, R.string.saturday, R.string.sunday};

	private AlertDialog.Builder mAlertBox;
	private IncomingHandler mInHandler;
	private NexhoApplication mApplication = null;
	private int mModuleType;
	private int mDay;
	private List<Zone> mZoneList;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.prog_day_selection);
		mApplication = (NexhoApplication)getApplication();
		mInHandler = new IncomingHandler(this);

		createAlertBox();
		getExtras();

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		Zone.setModuleTypeString(mModuleType, (TextView) findViewById(R.id.textTitle));

		List<String> days = new ArrayList<String>();
		for (int day : DAYS)
			days.add(getString(day));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, days));
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		// Coming back from the background restarts the application at MainActivity.
		if (MyLifecycleHandler.isApplicationInBackground())
		{
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent());
			startActivity(intent);
		}
	}


	private void createAlertBox()
	{
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{}
		});
	}


	@SuppressWarnings("unchecked")
	protected void getExtras()
	{
		Intent intent = this.getIntent();
		mModuleType = intent.getIntExtra(Constants.MODULE_TYPE_TAG, -1);
		mZoneList = (List<Zone>)intent.getSerializableExtra(Constants.ZONES_TAG);

		if (mModuleType == -1 || mZoneList == null)
			finish();
	}


	/**
	 * ProgAdvancedMenu reads "zones" as one Zone: it gets the zone only when one was chosen, and
	 * with several it starts from its default state.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		mDay = position;
		Intent intent = new Intent(this, ProgAdvancedMenu.class);
		intent.putExtra(Constants.MODULE_TYPE_TAG, mModuleType);
		intent.putExtra("Day", mDay);
		if (mZoneList.size() == 1)
			intent.putExtra(Constants.ZONES_TAG, mZoneList.get(0));
		startActivityForResult(intent, 1);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null)
			return;

		// Only the leading defined blocks come back, under Constants.blockName[i].
		List<ScheduleBlock> blocks = new ArrayList<ScheduleBlock>();
		for (int i = 0; i < Constants.NUM_OF_BLOCKS && data.hasExtra(Constants.blockName[i]); i++)
			blocks.add((ScheduleBlock) data.getSerializableExtra(Constants.blockName[i]));

		new SaveDayAsyncTask(mDay, blocks).execute();
	}


	private void handleMessage(Message msg)
	{
		// Codes 0 and 2 show the alert box whose text the background task set before sending them.
		switch (msg.what)
		{
			case 0:
			case 2:
				mAlertBox.show();
				break;
		}
	}


	static class IncomingHandler extends Handler
	{
		private final WeakReference<ProgDaySelection> mActivity;

		IncomingHandler(ProgDaySelection activity)
		{
			mActivity = new WeakReference<ProgDaySelection>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ProgDaySelection activity = mActivity.get();
			if (activity != null)
				activity.handleMessage(msg);
		}
	}


	/**
	 * Sends the day to every chosen zone and, on OK, stores it locally and moves the program sync
	 * counter of the type. Returns null when every zone was handled, 2 after setting an alert for a
	 * failed or unknown reply, or 21 when a zone has no modules; 2 and 21 stop the remaining zones.
	 */
	private class SaveDayAsyncTask extends AsyncTask<Void, Void, Integer>
	{
		private final ProgressDialog dialog;
		private final int day;
		private final List<ScheduleBlock> blocks;

		SaveDayAsyncTask(int day, List<ScheduleBlock> blocks)
		{
			this.day = day;
			this.blocks = blocks;
			dialog = new ProgressDialog(ProgDaySelection.this, R.style.MyDialogTheme);
		}

		@Override
		protected void onPreExecute()
		{
			dialog.setMessage(getString(R.string.sending_consigment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			// The order carries the day and each block as command, start and end; an end of 24:00
			// goes as 0#0.
			StringBuilder order = new StringBuilder("*P").append(day);
			for (ScheduleBlock b : blocks)
				order.append('#').append(b.instruction).append('#').append(b.initHour).append('#').append(b.initMinute)
						.append('#').append(b.finishHour % 24).append('#').append(b.finishMinute);
			order.append('/');

			for (Zone zone : mZoneList)
			{
				int modules = mApplication.getDbHelper().getNumberOfModules(mModuleType, zone.getCode());
				if (modules <= 0)
					return 21;

				String msg = "D#" + (mModuleType != Constants.CLIMATIZACION_CODE ? mModuleType + "#" : "") + zone.getCode() + "#" + modules + "#0#0" + order;
				String response = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);
				if (response == null)
				{
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return 2;
				}

				switch (DirectMessage.getRespCode(response))
				{
					case OK:
						storeDay(zone.getCode());
						moveSyncCounter();
						break;

					case ER:
						mAlertBox.setMessage(String.format(getString(R.string.impossible_to_comm_with),
								response.split(",").length - 1, modules, zone.getName()));
						mInHandler.sendEmptyMessage(0);
						break;

					default:
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						return 2;
				}
			}
			return null;
		}

		/**
		 * The zone's program of this type (created INACTIVE if missing) gets this day's row
		 * replaced; type 200 keeps its programs in ProgramLoad and ProgramLoadDayDB.
		 */
		private void storeDay(int zoneCode)
		{
			SQLiteDatabase db = mApplication.getDb();
			boolean load = mModuleType == Constants.CARGAS_CODE;
			String programTable = load ? "ProgramLoad" : "Program";
			String zoneColumn = load ? "associatedZoneLoad" : "associatedZone";
			String dayTable = load ? "ProgramLoadDayDB" : "ProgramDayDB";
			String programColumn = load ? "associatedProgramLoad" : "associatedProgram";
			String[] args = {String.valueOf(mModuleType), String.valueOf(zoneCode)};

			long programId;
			Cursor c = db.query(programTable, new String[] {"id"}, "programType=? AND " + zoneColumn + "=?", args, null, null, "1 ASC");
			try
			{
				if (c.moveToFirst())
					programId = c.getLong(0);
				else
				{
					ContentValues program = new ContentValues();
					program.put("programType", mModuleType);
					program.put("status", Program.INACTIVE);
					program.put(zoneColumn, zoneCode);
					programId = db.insert(programTable, null, program);
				}
			}
			finally
			{
				c.close();
			}

			db.delete(dayTable, programColumn + "=? AND dayOfWeek=?", new String[] {String.valueOf(programId), String.valueOf(day)});
			if (blocks.isEmpty())
				return;
			ContentValues row = new ContentValues();
			for (int i = 0; i < blocks.size(); i++)
			{
				row.put("block" + (i + 1) + "Command", blocks.get(i).instruction);
				row.put("block" + (i + 1) + "Init", blocks.get(i).getInitTime());
				row.put("block" + (i + 1) + "Finish", blocks.get(i).getFinishTime());
			}
			row.put("dayOfWeek", day);
			row.put(programColumn, programId);
			db.insert(dayTable, null, row);
		}

		/**
		 * Like an ON/OFF order, a day write moves the type's program counter; 253 wraps to 0.
		 */
		private void moveSyncCounter()
		{
			String field;
			switch (mModuleType)
			{
				case Constants.CLIMATIZACION_CODE: field = "programsClimaSyncId"; break;
				case Constants.CARGAS_CODE: field = "programsCargasSyncId"; break;
				case Constants.ILUMINACION_CODE: field = "programsLucesSyncId"; break;
				case Constants.PERSIANAS_CODE: field = "programsPersianasSyncId"; break;
				default: return;
			}
			Cursor row = mApplication.getDb().query("General", new String[] {field}, null, null, null, null, null);
			try
			{
				if (row.moveToFirst())
				{
					int sync = row.getInt(0) + 1;
					if (sync > 253)
						sync = 0;
					mApplication.getDb().execSQL("UPDATE General SET " + field + " = ?", new Object[] {sync});
				}
			}
			finally
			{
				row.close();
			}
		}

		@Override
		protected void onPostExecute(Integer action)
		{
			try
			{
				if (dialog.isShowing())
					dialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e(LOG_TAG, "SaveDayAsyncTask", e);
			}

			if (action != null)
				mInHandler.sendEmptyMessage(action);
			super.onPostExecute(action);
		}
	}
}
