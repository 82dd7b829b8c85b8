/*
 * Shows the zones that belong to the module type passed in the launch intent, each with its
 * programming status, and opens ProgOptionsMenu for the zones the user picks. Zone ids and names
 * come from the Module/Zone tables, or from ModuleLoad/ZoneLoad for CARGAS_CODE. Statuses come
 * from Program or ProgramLoad and are written into the same Zone objects. On each resume the list
 * is reloaded; for CLIMATIZACION_CODE the rebuild waits until Program.checkSync answers through
 * IncomingHandler. Three CheckedTextViews act as a mode switch: one zone, several zones with a
 * proceed button, or all zones. The adapter's selection flags line up index by index with
 * mProgrammedZones.
 */
package com.tallelix.aeroflow;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.aeroflow.programs.ProgOptionsMenu;
import com.tallelix.aeroflow.programs.Program;
import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProgramsMain extends ListActivity {

	private static final String LOG_TAG = "ProgramsMain";

    private NexhoApplication mApplication = null;

	/**
	 * mCurrentPosition and mTopOffset hold the scroll position saved in onPause and reapplied in
	 * setCurrentStatus; mModuleType is -1 when the intent carries no "ModuleType" extra.
	 */
	private int mCurrentPosition = 0, mTopOffset = 0, mModuleType;

	/**
	 * Tells the all-zones listener whether one-zone mode was active: if true it opens the options
	 * for every zone, otherwise it toggles every check box.
	 */
	private boolean prevStateOneZoneButton;

	private CheckedTextView mChkOneZone, mChkMultipleZones, mChkAllZones;

	private Button mBproceed;

	// For alertbox
	private AlertDialog.Builder mAlertBox, mNecSyncDialog;

	// List of zones with the status
	private List<Zone> mZoneFullList;

	/**
	 * Backs the adapter, so its index i matches the adapter's itemSelection[i], which
	 * getSelectedZones depends on; after a successful status load it is the same object as
	 * mZoneFullList.
	 */
	private List<Zone> mProgrammedZones;

	// Adapter
	private ZoneAdapter mAdapter;

	private IncomingHandler mInHandler;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.programs_zones);

        mApplication = (NexhoApplication) getApplication();

		// Created before onResume runs, because Program.checkSync posts its answer to this
		// handler.
		mInHandler = new IncomingHandler(this);

		createDialogs();

		// Must run before onResume, since mModuleType decides which tables are queried there.
		getExtras();

		// Getting layout elements
		mChkOneZone = (CheckedTextView) findViewById(R.id.prog_one_zone);
		mChkMultipleZones = (CheckedTextView) findViewById(R.id.prog_some_zones);
		mChkAllZones = (CheckedTextView) findViewById(R.id.prog_all_zones);

		mBproceed = (Button) findViewById(R.id.b_prog_proceed);

		setButtonsActions();


	}

	@Override
	protected void onRestart() {
		// The old adapter stays on screen until a new one is set (for CLIMATIZACION_CODE only
		// after the sync reply), so its checks are cleared first.
		if (mAdapter != null) {
			mAdapter.clearChecked();
			mAdapter.notifyDataSetChanged();
		}
		super.onRestart();
	}

	/**
	 * When the activity comes back from the background the app is restarted
	 * from MainActivity; otherwise the zones are reloaded and the
	 * synchronization is checked.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if(MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            // makeRestartActivityTask builds an intent that clears the current task and makes
            // MainActivity its root.
            final ComponentName cn = new Intent(getApplicationContext(), MainActivity.class).getComponent();
            startActivity(Intent.makeRestartActivityTask(cn));
        } else {
            // The zone list is reloaded on every resume. Heating rebuilds the adapter once
            // checkSync answers through mInHandler with message 50, 47 or 48; that check and its
            // resync concern the heating programs only, so the other kinds rebuild it at once.
            mZoneFullList = getAllZones();
            if (mModuleType == Constants.CLIMATIZACION_CODE) {
                Program.checkSync(this, mInHandler, mZoneFullList);
            } else {
                setCurrentStatus();
            }
        }
	}

	/**
	 * Saves current scroll list state
	 */
	@Override
	protected void onPause() {
		// Records the first visible row and its pixel offset; for example, row 5 scrolled 12 px up
		// gives 5 and -12, which setSelectionFromTop restores later.
		this.mCurrentPosition = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		mTopOffset = (v == null) ? 0 : v.getTop();
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "Pulsado la zona " + String.valueOf(position + 1));
		mCurrentPosition = position;
		Zone z = (Zone) l.getItemAtPosition(position);
		CheckBox chk = (CheckBox) v.findViewById(R.id.checkbox);
		// The toggled state is copied into the adapter because getView resets each check box from
		// itemSelection whenever a row is rebound.
		chk.toggle();

		mAdapter.set(position, chk.isChecked());

		// In one-zone mode a tap opens the options for a one-element list; in the other modes it
		// only changes the selection.
		if (mChkOneZone.isChecked()) {
			Intent intent = new Intent(this, ProgOptionsMenu.class);
			ArrayList<Zone> zones = new ArrayList<Zone>();
			zones.add(z);
			intent.putExtra("zones", zones);
			intent.putExtra("ModuleType", mModuleType);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Load different dialogs that, depending on the context and the type of
	 * interaction with the user, may be necessary
	 */
	private void createDialogs() {
		// These are for alertboxes
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		// The empty listener just dismisses the dialog; handleMessage reuses this builder and may
		// change its title and message.
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

	}

	/**
	 * Retrieve extras from the launching intent
	 */
	private void getExtras() {
		// Gets the type of module
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		// Without a module type no table can be chosen, so the activity is closed.
		if (mModuleType == -1) {
			finish();
		}
	}

	/**
	 * Caches a row's subviews in the view's tag so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView tvZoneName;
		TextView tvProgStatus;
		ImageView ivIcon, ivArrow;
		CheckBox cb;
	}

	/**
	 * Adapter for set the list of zones depending of the programmation state
	 */
	private class ZoneAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		List<Zone> fullList;

		/**
		 * Holds one flag per row; getView, set and getSelectedZones all index it by list position.
		 */
		private boolean[] itemSelection;

		public ZoneAdapter(Context context, List<Zone> list) {
			fullList = list;
			mInflater = LayoutInflater.from(context);
			// The array size is fixed here, so a new list needs a new adapter, which is what
			// setCurrentStatus builds.
			itemSelection = new boolean[list.size()];
		}

		@Override
		public int getCount() {

			return fullList.size();
		}

		@Override
		public Object getItem(int position) {
			return fullList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public int getItemsLength() {
			if (itemSelection == null) {
				return 0;
			}
			return this.itemSelection.length;
		}

		public void set(int index, boolean value) {
			this.itemSelection[index] = value;
		}

		public boolean[] getItemSelection() {
			return this.itemSelection;
		}

		public void clearChecked() {
			if (itemSelection != null) {
				for (int i = 0, length = itemSelection.length; i < length; i++) {
					itemSelection[i] = false;
				}
			}
		}

		public void setItemSelection(boolean val) {
			// Sets every flag first and then notifies once, so the list redraws a single time.
			for (int i = 0; i < mAdapter.getItemsLength(); i++) {
				mAdapter.set(i, val);
			}

			notifyDataSetChanged();
		}

		/**
		 * Returns true only if no flag is false, so an empty list counts as all checked; for
		 * example, [true, false] gives false.
		 */
		public boolean areAllChecked() {
			boolean allItems = true;
			boolean[] selectedItemsTmp = mAdapter.getItemSelection();
			for (boolean itemChecked : selectedItemsTmp) {
				if (!itemChecked) {
					allItems = false;
					break;
				}
			}
			return allItems;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			// A convertView is reused only if it already carries a holder; otherwise a fresh row
			// is inflated.
			if (view != null && view.getTag() != null) {
				holder = (ViewHolder) view.getTag();
			} else {
				view = mInflater.inflate(R.layout.programs_zones_row, null);

				// Initialize holder
				holder = new ViewHolder();
				holder.tvZoneName = (TextView) view
						.findViewById(R.id.chk_prog_zone);
				holder.tvProgStatus = (TextView) view
						.findViewById(R.id.tv_prog_status);
				holder.ivIcon = (ImageView) view.findViewById(R.id.iv_prog_row);
				holder.ivArrow = (ImageView) view
						.findViewById(R.id.iv_item_select_arrow);
				holder.cb = (CheckBox) view.findViewById(R.id.checkbox);
			}

			// Si está seleccionado un canal se muestra una flecha,
			// si no una checkbox
			if (ProgramsMain.this.mChkOneZone.isChecked()) {
				holder.cb.setVisibility(View.INVISIBLE);
				holder.ivArrow.setVisibility(View.VISIBLE);
			} else {
				holder.ivArrow.setVisibility(View.INVISIBLE);
				holder.cb.setVisibility(View.VISIBLE);
			}

			holder.tvZoneName.setText(((Zone) getItem(position)).getName());
			holder.cb.setChecked(itemSelection[position]);
			holder.tvProgStatus
					.setText(getStatus(((Zone) getItem(position))));
			setIcon(holder.ivIcon);

			view.setTag(holder);
			return view;
		}

		private void setIcon(ImageView ivProg) {
			// The icon depends only on the module type, not on the zone.
			if (mModuleType != Constants.CLIMATIZACION_CODE) {
				ivProg.setImageResource(R.drawable.icn_otros_equipos);
			} else {
				ivProg.setImageResource(R.drawable.icn_climatizacion);
			}
		}

		private String getStatus(Zone iz) {
			// Any status other than ACTIVE or INACTIVE falls through to the not-programmed text.
			switch (iz.getProgramStatus()) {
			case ACTIVE:
				return getString(R.string.prog_active);
			case INACTIVE:
				return getString(R.string.prog_inactive);
			default:
				return getString(R.string.not_progrmmed);
			}
		}
	}

	/**
	 * This method set correctly the current programmation status of each zone
	 * 
	 * @return the zone list with the status
	 */
	private List<Zone> getZonesWithProgrammationState() {
		// Null or empty input leaves mZoneFullList as a new empty list and returns null, and
		// setCurrentStatus then uses an empty list.
		if (mZoneFullList == null || mZoneFullList.isEmpty()) {
			mZoneFullList = new ArrayList<Zone>();
			return null;
		}

		Cursor c = null;
		List<Integer> pZIds;
		List<Integer> progSt;
        SQLiteDatabase db = mApplication.getDb();
        try {
			String selection;
			// Non-CARGAS types read Program filtered by programType; CARGAS_CODE reads every
			// ProgramLoad row. "1 ASC" orders by the first selected column, status.
			if (mModuleType != Constants.CARGAS_CODE) {
				selection = "programType = " + mModuleType;
				c = db.query("Program", new String[] { "status",
						"associatedZone" }, selection, null, null, null,
						"1 ASC");
			} else {
				c = db.query("ProgramLoad", new String[] { "status",
						"associatedZoneLoad" }, null, null, null, null,
						"1 ASC");
			}

			// Programmed Zone List
			pZIds = Constants.getIntegerList(c, 1, true);

			// Program status list
			progSt = Constants.getIntegerList(c, 0, false);

			if (pZIds != null) {
				// Each zone is checked against every program row; if a zone matches several rows,
				// the status at the last matching j is kept.
				for (int i = 0; i < mZoneFullList.size(); i++) {
					int iCode = mZoneFullList.get(i).getCode();
					for (int j = 0; j < pZIds.size(); j++) {
						if (iCode == pZIds.get(j)) {
							mZoneFullList.get(i).setProgramStatus(
									progSt.get(j));
						}
					}

				}
			}

			// The statuses are set on the existing Zone objects, so the list returned here is
			// mZoneFullList itself.
			return mZoneFullList;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return null;
	}

	/**
	 * Returns a full list of zones
	 */
	private List<Zone> getAllZones() {
        SQLiteDatabase db = mApplication.getDb();
        Cursor c = null;
		List<Integer> zoneIds;
        try {
            String selection;
			// Both branches use the same moduleType filter; only the table differs, and column 1
			// gives the associated zone ids.
			if(mModuleType != Constants.CARGAS_CODE) {
				selection = "moduleType = " + mModuleType;
				c = db.query("Module", new String[] { "id", "associatedZone" }, selection, null,
						null, null, "1 ASC");
			} else {
				selection = "moduleType = " + mModuleType;
				c = db.query("ModuleLoad", new String[] { "id", "associatedZone" }, selection, null,
						null, null, "1 ASC");
			}

			// Programmed Zone List
			zoneIds = Constants.getIntegerList(c, 1, true);

			// With no ids this returns null; getZonesWithProgrammationState then treats the null
			// list as empty.
			if (zoneIds == null) {
				return null;
			}

			// Zone Name
			String[] items = new String[] { "name" };
			String whereClause;

			List<Zone> result = new ArrayList<Zone>();

			for(int i : zoneIds) {
                // The previous cursor is closed before the variable is reassigned; the last one is
                // closed in finally.
                c.close();
                if(mModuleType != Constants.CARGAS_CODE) {
                    whereClause = "identifier = " + i;
                    c = db.query("Zone", items, whereClause, null, null, null, null);
                } else {
                    whereClause = "identifier = " + i;
                    c = db.query("ZoneLoad", items, whereClause, null, null, null, null);
                }

                // Zone Name
                c.moveToFirst();

                result.add(new Zone(i, c.getString(0)));
            }

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}

	private ArrayList<Zone> getSelectedZones() {
		// The adapter is null until setCurrentStatus has run at least once.
		if (mAdapter == null) {
			return null;
		}
		boolean[] selectedItemsTmp = mAdapter.getItemSelection();
		if (selectedItemsTmp == null) {
			return new ArrayList<Zone>();
		}

		ArrayList<Zone> selectedZones = new ArrayList<Zone>();
		int counter = 0;
		// counter walks mProgrammedZones alongside the flags; for example, [false, true, true]
		// selects the zones at indexes 1 and 2.
		for (boolean b : selectedItemsTmp) {
			if (b) {
				selectedZones.add(mProgrammedZones.get(counter));
			}
			counter++;
		}
		return selectedZones;
	}

	/**
	 * Set the initial state with "One Zone" option only
	 */
	private void initialState() {
		// setCurrentStatus calls this on every reload, so a refreshed list always starts in
		// one-zone mode with proceed hidden.
		mChkOneZone.setChecked(true);
		prevStateOneZoneButton = true;
		mChkMultipleZones.setChecked(false);
		mChkAllZones.setChecked(false);
		mBproceed.setVisibility(View.GONE);
	}

	/**
	 * Set actions to buttons in order to show the correct visual response
	 * during the activity
	 */
	private void setButtonsActions() {
		mChkOneZone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click on the option that is already checked does nothing, so the three options
				// behave like radio buttons.
				if (!mChkOneZone.isChecked()) {
					mChkOneZone.toggle();
					mBproceed.setVisibility(View.GONE);
					prevStateOneZoneButton = true;
					mChkMultipleZones.setChecked(false);
					mChkAllZones.setChecked(false);

					// Leaving multi-select clears every check, so rows show arrows with no
					// selection left over.
					mAdapter.setItemSelection(false);
					mAdapter.notifyDataSetChanged();

				}

			}
		});

		mChkMultipleZones.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Entering multi-select keeps any existing checks and shows the proceed button.
				if (!mChkMultipleZones.isChecked()) {
					mChkMultipleZones.toggle();
					mBproceed.setVisibility(View.VISIBLE);
					mChkOneZone.setChecked(false);
					mChkAllZones.setChecked(false);

					prevStateOneZoneButton = false;
					mAdapter.notifyDataSetChanged();

				}
			}
		});

		mChkAllZones.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (prevStateOneZoneButton) {
					Intent intent = new Intent(ProgramsMain.this,
							ProgOptionsMenu.class);
					// The cast relies on mProgrammedZones being an ArrayList, which every path in
					// setCurrentStatus produces.
					intent.putExtra("zones",
							(Serializable) mProgrammedZones);
					intent.putExtra("ModuleType", mModuleType);
					startActivityForResult(intent, 1);
				} else {
					// Toggle selection of all list items
					if (mAdapter.areAllChecked()) {
						mAdapter.setItemSelection(false);
					} else {
						mAdapter.setItemSelection(true);
					}

					mChkOneZone.setChecked(false);
					mChkAllZones.setChecked(false);
					mChkMultipleZones.setChecked(true);
				}
			}
		});

		mBproceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // With nothing selected, or no adapter yet, the click is ignored.
                List<Zone> selectedZones = getSelectedZones();
				if (selectedZones != null && !selectedZones.isEmpty()) {
                    Intent intent = new Intent(ProgramsMain.this,
                            ProgOptionsMenu.class);
                    intent.putExtra("zones", (Serializable) selectedZones);
                    intent.putExtra("ModuleType", mModuleType);
                    startActivityForResult(intent, 1);
                }
			}
		});
	}

	/**
	 * Set default values and set adapters
	 */
	private void setCurrentStatus() {
		// Order matters: statuses are loaded, the mode is reset, then a new adapter sized to the
		// list replaces the old one.
		mProgrammedZones = getZonesWithProgrammationState();
		if (mProgrammedZones == null) {
			mProgrammedZones = new ArrayList<Zone>();
		}
		initialState();
		mAdapter = new ZoneAdapter(this, mProgrammedZones);
		setListAdapter(mAdapter);
		// Restores the scroll position saved by onPause or the last tapped row.
		this.getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
	}

	static class IncomingHandler extends Handler {
		/**
		 * The weak reference keeps queued messages from holding a finished activity; messages that
		 * arrive after it is collected are dropped.
		 */
		private final WeakReference<ProgramsMain> mActivity;

		IncomingHandler(ProgramsMain mainA) {
			mActivity = new WeakReference<ProgramsMain>(mainA);
		}

		@Override
		public void handleMessage(Message msg) {
			ProgramsMain activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	private void handleMessage(Message msg) {
		// All three sync outcomes rebuild the list. Message 2 sets the connection title and
		// message before showing the dialog, and that text remains on the builder for later shows
		// of message 0.
		switch (msg.what) {
		case Constants.PROGRAMS_SYNC_CANCELLED:
			setCurrentStatus();
			break;
		case Constants.PROGRAMS_SYNC_OK:
			setCurrentStatus();
			break;
		case Constants.PROGRAMS_SYNC_UPDATED:
			setCurrentStatus();
			break;
		case 0:
			mAlertBox.show();
			break;
		case 2:
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			mAlertBox.show();
		}
	}
}
