/*
 * Lists the stored favourites for one module type and, when one is tapped, sends its command to
 * each zone it covers. onCreate reads the module type from the launching intent and closes the
 * screen if it is missing. onResume rebuilds the list from the database each time. onListItemClick
 * starts OrderAsyncTask, which sends one message per zone off the UI thread. Failures reach the UI
 * thread through IncomingHandler, which shows the shared mAlertBox builder, so its title and
 * message must be set before SHOW_ALERTBOX is handled.
 */
package com.tallelix.aeroflow;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.DirectMessage;
import com.tallelix.aeroflow.utils.Prefs;
import com.tallelix.aeroflow.utils.Utils;
import com.tallelix.aeroflow.utils.dbentities.Favorite;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavoritesMenu extends ListActivity{

	private static final String LOG_TAG = "FavoritesMenu";

	private NexhoApplication mApplication = null;
	// AlertBox
	private AlertDialog.Builder mAlertBox;

	// Incoming handler
	private IncomingHandler mInHandler;

	// List View
	private ArrayList<Favorite> mFav;

	// Adapter
	private FavoriteArrayAdapter mFavAdapter;

	/**
	 * Holds the cursor of the favourite number being read in getFavorites, so that onDestroy can
	 * close one left open.
	 */
	private Cursor mCursor;

	/**
	 * Only what-code handled by handleMessage; it is sent with an error text in obj, or empty when
	 * mAlertBox was already filled in.
	 */
	private final int SHOW_ALERTBOX = 1;
	
	/**
	 * Module type from the launching intent; it selects the table, filters rows and picks how
	 * commands are shown.
	 */
	private int mModuleType;
	/**
	 * Units preference passed unchanged to getActionAsString; -1 when the preference was never
	 * saved.
	 */
	private int mUnits;
	
	/**
	 * Scroll state saved in onPause and reapplied in onResume, because the adapter is replaced on
	 * every resume.
	 */
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.favorites_menu);
        
        mApplication = (NexhoApplication) this.getApplication();
        mInHandler = new IncomingHandler(this);
        
        // Create AlertBox
        createAlertBox();
        
        // A missing extra gives -1; finish() alone does not stop onCreate, so the return keeps the
        // rest of setup from running.
        mModuleType = this.getIntent().getIntExtra("ModuleType", -1);
        if (mModuleType == -1) {
        	finish();
        	return;
        }
        mUnits = Prefs.get(this).getInt("heating_units", -1);

    }
	@Override
	protected void onResume() {
		// Reloads on each resume, so favourites changed on another screen show up when the user
		// comes back.
		mFav = getFavorites();
		mFavAdapter = new FavoriteArrayAdapter(this, R.layout.favorites_row, mFav);
		this.setListAdapter(mFavAdapter);
		// Example: if item 5 was first visible with its top 12 px above the list,
		// setSelectionFromTop(5, -12) restores the same partial scroll.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		
		super.onResume();

		// Si la app vuelve del segundo plano, se reinicia desde la actividad principal
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(i.getComponent()));

		}
	}
	@Override
	protected void onPause() {
		// Saves the first visible row and how far its view is shifted, so onResume can restore the
		// scroll.
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// getChildAt(0) is null when the list has no rows, so the offset falls back to 0.
		mTopOffset = (v == null) ? 0 : v.getTop();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		
		// Closes the cursor that getFavorites left open if an exception cut the loop short.
		if (mCursor!= null)
			if (!mCursor.isClosed())
				mCursor.close();
		super.onDestroy();
	}
    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
		final Favorite listItem = (Favorite) l.getItemAtPosition(position);

		// Sends the favourite's commands off the UI thread; the progress dialog blocks further
		// taps until it ends.
		new OrderAsyncTask().execute(listItem);
    }
    
	// Create the Alert Box
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

		// The button has no action of its own; the click only closes the dialog.
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}
	
	private ArrayList<Favorite> getFavorites() {
		String favoritesTable;
		
		// Opens the database on demand if the application has not opened it yet.
		SQLiteDatabase db = mApplication.getDb();
		if (db == null) {
			mApplication.openDatabase();
			db = mApplication.getDb();
		}
		
		// The reads run in one transaction; on an exception setTransactionSuccessful is skipped,
		// so endTransaction rolls it back.
		db.beginTransaction();
		
		// Module type 200 keeps its favorites in a separate table
		if (mModuleType != Constants.CARGAS_CODE) {
			favoritesTable = "Favorites";
		} else {
			favoritesTable = "FavoritesLoad";
		}
		
		ArrayList<Favorite> rows = new ArrayList<Favorite>();
		// Each favourite number's cursor is closed once read; onDestroy closes one left open by an
		// error.
		mCursor = null;
		List<Integer> zoneCodes = null;
		List<Zone> zones = null;
		
		try {
			String[] columns = new String[] {"command",
					"favoriteNumber",
					"multipleZones",
					"associatedZone"};
			
			String whereClause = "";
			// Runs one query per favourite number, 1 to MAX_FAV. Numbers with no rows are skipped,
			// so the list can have gaps in numbering but never empty entries.
			for (int i = 0, favoriteNumber; i < Constants.MAX_FAV; i++) {
				
				favoriteNumber = i+1;
				
				if (mModuleType != Constants.CARGAS_CODE) {
					whereClause = "favoriteNumber = " + favoriteNumber +
							" AND " +
							"moduleType = " + mModuleType;
					
					// ORDER BY 1 sorts by the first selected column, command.
					mCursor = db.query(
							favoritesTable,
							columns,
							whereClause,
							null, null,
							null,
							"1 ASC");					
				} else {
					whereClause = "favoriteNumber = " + favoriteNumber;

					mCursor = db.query(
							favoritesTable,
							columns,
							whereClause,
							null, null,
							null,
							"1 ASC");					
				}
				
				// La consulta funciona por grupos de filas cuyo 'número' (favorite) es el mismo
				// Las filas de cada grupo contienen todas las zonas a las que afecta el favorito y
				// también el comando del favorito

				if (mCursor.moveToFirst()) {
					// Si existe un grupo de filas
					int command = mCursor.getInt(mCursor.getColumnIndex("command"));
					// Command and multipleZones are read from the group's first row only, and each
					// row adds one zone. Example: rows for favourite 3 with zones 1 and 4 give one
					// Favorite with two zones.
					int multipleZones = mCursor.getInt(mCursor.getColumnIndex("multipleZones"));
					
					zoneCodes = new ArrayList<Integer>();
					
					// Identificar las zonas a las que afecta
					while (!mCursor.isAfterLast()) {
						zoneCodes.add(mCursor.getInt(mCursor.getColumnIndex("associatedZone")));
						mCursor.moveToNext();
					}
					
					// Obtener los nombres de zona
					zones = new ArrayList<Zone>();
					for (int z = 0; z < zoneCodes.size(); z++) {
						// Looks up each zone's display name for this module type in the same
						// database.
						zones.add(new Zone(zoneCodes.get(z), Zone.getZoneName(db, mModuleType, zoneCodes.get(z))));
					}
					if (multipleZones != 0) {
						rows.add(new Favorite(command, zones, true, mModuleType));
					} else {
						rows.add(new Favorite(command, zones, false, mModuleType));
					}
				}
				// Closed on every pass, so at most one cursor is open at a time.
				mCursor.close();
	    	}
			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure gives an empty list instead of a partial one, so the screen shows no
			// favourites.
			return new ArrayList<Favorite>();
		} finally {
			db.endTransaction();
		}

		return rows;

	}
	
	/******************************************************************************************************************************/
	/********************************* Adapter ************************************************************************************/
	/******************************************************************************************************************************/

	public class FavoriteArrayAdapter extends ArrayAdapter<Favorite> {

		/**
		 * Same list object given to the superclass; count and item lookups read it directly.
		 */
		private ArrayList<Favorite> itemsArray;

		public FavoriteArrayAdapter(Context context, int textViewResourceId, ArrayList<Favorite> items) {
			super(context, textViewResourceId, items);
			this.itemsArray = items;
		}

		public int getCount() {
			return itemsArray.size();
		}

		public Favorite getItem(int index) {
			return itemsArray.get(index);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled row view when there is one, and fills in the zone names and the
		 * command text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Inflates a new row only when the list has no recycled view to offer.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.favorites_row, null);
			}

			final Favorite favorite = itemsArray.get(position);

			if (favorite != null) {
				TextView action 	= (TextView) v.findViewById(R.id.tv_fav_action);
				TextView zoneNames 	= (TextView) v.findViewById(R.id.tv_affected_zones);
				
				if (zoneNames != null) 
					zoneNames.setText(favorite.getZonesNames());
				
				if(action != null) {
					// Module types 201 and 202 store the command as a percentage
					if (mModuleType != Constants.ILUMINACION_CODE && mModuleType != Constants.PERSIANAS_CODE) 
						action.setText(new Utils(FavoritesMenu.this).getActionAsString(mModuleType, favorite.getCommand(), mUnits));
					else
						action.setText(new Utils(FavoritesMenu.this).getActionAsString(mModuleType, DirectMessage.percentageToCode(favorite.getCommand(), mModuleType), mUnits));

				}
			}

			return v;
		}

	}

	/******************************************************************************************************************************/
	/********************************* Asynchronous Methods ***********************************************************************/
	/******************************************************************************************************************************/

	/**
	 * 
	 * . Consigment Order
	 *
	 */
	private class OrderAsyncTask extends AsyncTask<Favorite, Void, Integer> {

		/**
		 * Not cancelable, so the user cannot leave the screen mid-send by dismissing it.
		 */
		private ProgressDialog dialog = new ProgressDialog(FavoritesMenu.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.sending_consigment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Favorite... params) {

			// A null favourite sends nothing and returns null, so no alert is shown.
			Favorite fav = params[0];
			if (fav == null)
				return null;
			
			// Sends one message per zone, built from that zone's module count, the favourite's
			// module type and its command.
			for (Zone zone: fav.getZones()) {

				// Build Message
				int qModules = mApplication.getDbHelper().getNumberOfModules(mModuleType, zone.getCode()); 
				DirectMessage dMsg = new DirectMessage(qModules, zone, fav.getModType(), fav.getCommand());

				// No response stops the loop, so later zones get no message, and the connection
				// alert is shown.
				String response = mApplication.getConnection().sendDataAndRcvResp(dMsg.getMessageString(), 5, 5000); 
				if (response == null) {

					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return SHOW_ALERTBOX;

				} else {

					String data[] = response.split(",");

					switch (DirectMessage.getRespCode(response)) {
					
					case ER:
						// Posts its own error text, with the count of fields after the first, the
						// zone's module count and the zone name, then carries on with the next
						// zone.
						mInHandler.obtainMessage(SHOW_ALERTBOX, String.format(getResources().getString(R.string.impossible_to_comm_with),
								(data.length - 1), dMsg.getModuleCount(), dMsg.getZone().getName())).sendToTarget();
						break;

					case OK:
						break;

					// Any other response code stops the loop and shows the generic command error.
					default:
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						return SHOW_ALERTBOX;

					}
				}
				
			}

			// Null means all zones were sent; any ER alerts were already posted from the loop.
			return null;
		}

		@Override
		protected void onPostExecute(Integer param) {
			try {
				// A dismiss failure is caught and ignored, so the result is still handled.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
			}

			// A non-null result means mAlertBox was filled in inside the background loop and only
			// needs showing.
			if (param != null) {
				mInHandler.sendEmptyMessage(param.intValue());
			}
			super.onPostExecute(param);
		}

	}
	/******************************************************************************************************************************/
	/********************************* Handler Methods ****************************************************************************/
	/******************************************************************************************************************************/

	/**
	 * Handler to modify all the UI
	 */
	static class IncomingHandler extends Handler {
		/**
		 * The weak reference lets a destroyed activity be collected; messages that arrive after
		 * that are dropped.
		 */
		private final WeakReference<FavoritesMenu> mActivity; 

		IncomingHandler(FavoritesMenu activity) {
			mActivity = new WeakReference<FavoritesMenu>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FavoritesMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Method to handle the handler events
	 * 
	 * @param msg
	 */
	private void handleMessage(Message msg) {

		// Runs on the UI thread, whether the message came from onPostExecute or from the
		// background loop.
		switch (msg.what) {
		case SHOW_ALERTBOX:
			// El catch se pone porque si la pantalla ha cambiado de posición en el momento de mostrar el alert, la app revienta 
			try {
				// A zone's error carries its own text, so later zones cannot overwrite it.
				if (msg.obj != null)
					mAlertBox.setTitle(R.string.error).setMessage((String) msg.obj);
				// Each show() creates a new dialog from the builder, so several ER messages give
				// several dialogs.
				mAlertBox.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			break;

		}
	}
}
