/*
 * Reuses the zone list of its parent screen and turns a tap into a confirmed deletion. The tap
 * stores the zone and opens a yes/no dialog. Yes starts DeleteZoneAsyncTask, which clears the zone
 * on the NT, updates the sync count and removes the zone from the database off the UI thread. Its
 * result code (22, 2 or 0) goes through IncomingHandler back to the UI thread, where 22 rebuilds
 * the list and the others raise an alert.
 */
package com.tallelix.aeroflow;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

/**
 * Lists the zones of the module type like ConfigEditZone. A tap asks for confirmation, then the
 * zone is cleared on the NT the way ConfigZone clears it, removed from the app and the list.
 */
public class ConfigDeleteZone extends ConfigEditZone {

	private static final String LOG_TAG = "ConfigDeleteZone";

	private IncomingHandler mInHandler;
	private AlertDialog.Builder mAlertBox;
	/**
	 * Set on each tap and read by the background task when it runs, so the task deletes the zone
	 * of the latest tap.
	 */
	private Zone mZoneToDelete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInHandler = new IncomingHandler(this);
		// One builder is reused for every alert. handleMessage sets its title and message before
		// each show, since the builder keeps the last ones.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mZoneToDelete = (Zone) l.getItemAtPosition(position);

		AlertDialog.Builder confirmation = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		confirmation.setTitle(R.string.delete);
		confirmation.setMessage(R.string.want_to_delete);
		confirmation.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		confirmation.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new DeleteZoneAsyncTask().execute();
			}
		});
		// Skips the dialog when the activity is closing, since showing a dialog on a finishing
		// window can throw.
		if (!isFinishing())
			confirmation.show();
	}

	/**
	 * Holds the activity weakly, so pending messages do not keep a closed screen alive. A message
	 * that arrives after the activity is collected is dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ConfigDeleteZone> mActivity;

		IncomingHandler(ConfigDeleteZone activity) {
			mActivity = new WeakReference<ConfigDeleteZone>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ConfigDeleteZone activity = mActivity.get();
			if (activity != null)
				activity.handleMessage(msg);
		}
	}

	private void handleMessage(Message msg) {
		switch (msg.what) {
			// The zone is gone from the NT and the app
			case 22:
				refreshList();
				break;
			case 2:
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				if (!isFinishing())
					mAlertBox.show();
				break;
			case 0:
				mAlertBox.setTitle(R.string.op_err);
				mAlertBox.setMessage(R.string.op_err);
				if (!isFinishing())
					mAlertBox.show();
				break;
		}
	}

	private class DeleteZoneAsyncTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(ConfigDeleteZone.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		/**
		 * Maps the clearing result to a handler code. OPOK with the row removed gives 22, and OPOK
		 * with deleteZoneInDB returning false gives 0. CONN_ERR gives 2, and any other result
		 * gives 0.
		 */
		@Override
		protected Integer doInBackground(Void... unused) {
			switch (ConfigZone.cleanModulePositions(mApplication.getConnection(), mModuleType, mZoneToDelete,
					false, 0, false)) {
				case OPOK:
					// The NT counts the one position write, as after "delete all modules".
					mApplication.getDbHelper().updateSynchronism(1);
					return mZoneToDelete.deleteZoneInDB(mApplication.getDb(), mModuleType) ? 22 : 0;
				case CONN_ERR:
					return 2;
				default:
					return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismissing can throw when the dialog's window is already gone. The exception is
			// logged and the result is still delivered to the handler.
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "DeleteZoneAsyncTask.onPostExecute()", e);
			}
			mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}
}
