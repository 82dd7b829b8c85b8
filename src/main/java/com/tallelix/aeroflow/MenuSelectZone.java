/*
 * Lists the zones that hold modules of the type given by the launching intent, read from SQLite,
 * and opens a module menu for the zones the user picks. Three checked-text options set the mode:
 * in one-zone mode a row tap opens the menu for that zone alone, while in some-zones mode rows
 * toggle checkboxes and the modify button sends the checked zones. The adapter keeps a boolean
 * array parallel to its zone list, which the row click, the option handlers and getSelectedZones
 * all read or write. Each onStart reloads the zones and resets the mode; onPause saves the scroll
 * position and onResume restores it.
 */
package com.tallelix.aeroflow;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuSelectZone extends ListActivity {

	private static final String LOG_TAG = "MenuSelectZone";
    private ArrayList<Zone> mZones;
    private ZoneAdapter mAdapter;
    private CheckedTextView oneZoneChktv, someZonesChktv, allZonesChktv;
    private Button modifyButton;
    /**
     * True while one-zone mode is active; the all-zones handler uses it to choose between opening
     * the menu for every zone and toggling every checkbox.
     */
    private boolean prevStateOneZoneButton;
    private int mModuleType;
    private Cursor mCursor;
    private NexhoApplication mApplication  = null;
    /**
     * Index of the first visible row and its top offset in pixels, saved in onPause and restored
     * in onResume; both stay 0 before the first pause.
     */
    private int mCurrentPosition = 0;
    private int mTopOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zones);
        mApplication = (NexhoApplication) this.getApplication();
        mModuleType = getIntent().getIntExtra("ModuleType", -1);
        // Without a ModuleType extra the activity finishes before any view is looked up or wired.
        if(mModuleType == -1) {
        	finish();
		} else {
			oneZoneChktv = (CheckedTextView)findViewById(R.id.one_zone);
	        someZonesChktv = (CheckedTextView)findViewById(R.id.some_zones);
	        allZonesChktv = (CheckedTextView)findViewById(R.id.all_zones);
	        modifyButton = (Button) findViewById(R.id.modify);

	        setButtonsActions();
		}

    }

    @Override
	protected void onStart() {
    	mZones = new ArrayList<Zone>();
    	// getZones returns null when a query throws; the earlier adapter and mode then stay, but
    	// mZones is left null, which the all-zones handler checks.
    	if((mZones = getZones()) != null) {
			// Each start goes back to one-zone mode, and the new adapter begins with every row
			// unchecked.
			initialState();
			mAdapter = new ZoneAdapter(this, mZones);
			setListAdapter(mAdapter);
		}
		super.onStart();
	}

    @Override
    protected void onResume() {
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
        super.onResume();

        // When the lifecycle handler reports a return from background, the task is restarted at
        // MainActivity, so this screen is cleared.
        if(MyLifecycleHandler.isApplicationInBackground()){
            MyLifecycleHandler.setApplicationIsInForeground();

            Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(Intent.makeRestartActivityTask(mStartActivity
                    .getComponent()));
        }
    }


    @Override
    protected void onPause() {
		mCurrentPosition = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		// The first child is null when no row is shown, so the offset falls back to 0; a row
		// scrolled half off gives a negative top, such as -20, which restores that partial scroll.
		mTopOffset = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
		if(mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
        super.onDestroy();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Zone zone = (Zone)l.getItemAtPosition(position);
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
		// The row checkbox and the adapter array are kept equal so that a redraw shows the same
		// state.
		checkBox.toggle();
		mAdapter.set(position,checkBox.isChecked());
		// In one-zone mode the checkbox is hidden, so the toggle is undone after the menu opens
		// and the row returns to unchecked.
		if(oneZoneChktv.isChecked()){
			ArrayList<Zone> zones = new ArrayList<Zone>();
			zones.add(zone);
			getModuleMenu(zones);
			checkBox.toggle();
			mAdapter.set(position,false);
		}
	}

	protected void getModuleMenu(List<Zone> zones){
        // Climate modules go to TemperatureMenu without a module type; every other type goes to
        // LoadMenu with ModuleType passed on.
        if(mModuleType != Constants.CLIMATIZACION_CODE){
        	Intent menuModuleIntent = new Intent(this, LoadMenu.class);
        	menuModuleIntent.putExtra("zones", (Serializable)zones);
        	menuModuleIntent.putExtra("ModuleType", mModuleType);
        	startActivity(menuModuleIntent);
        } else {
        	Intent menuModuleIntent = new Intent(this, TemperatureMenu.class);
        	menuModuleIntent.putExtra("zones", (Serializable)zones);
        	startActivity(menuModuleIntent);
        }
	}

	private class ZoneAdapter extends BaseAdapter {

		List<Zone> fullList;
		/**
		 * Sized once from the list, so index i always holds the check state of fullList row i.
		 */
		private boolean[] itemSelection;
        private LayoutInflater mInflater;

        public ZoneAdapter(Context context, List<Zone> thisList) {
        	fullList = thisList;
        	mInflater = LayoutInflater.from(context);
        	itemSelection = new boolean[thisList.size()];
        }

        @Override
		public int getCount() {
			return fullList.size();
		}

        @Override
		public Object getItem(int position) {
			return fullList.get(position);
		}

		public int getItemsLength(){
			return itemSelection == null ? 0 : itemSelection.length;
		}

		public void set(int position, boolean checked){
			itemSelection[position] = checked;
		}

		public boolean [] getItemSelection() {
			return itemSelection;
		}

		/**
		 * Reads the outer mAdapter, which is this adapter once onStart has set it; an empty array
		 * gives true.
		 */
		public boolean areAllChecked(){
			boolean [] checked = mAdapter.getItemSelection();
			for(boolean b : checked){
				if(!b){
					return false;
				}
			}
			return true;
		}

		/**
		 * Every entry is set before notifyDataSetChanged so that all visible checkboxes redraw
		 * together.
		 */
		public void setItemSelection(boolean value){
			for(int i = 0; i < mAdapter.getItemsLength(); i++){
				mAdapter.set(i, value);
			}
			notifyDataSetChanged();
		}

        @Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			final ViewHolder holder;
			 // A recycled view without a holder tag is inflated again; otherwise the cached
			 // subviews are reused.
			 if(view == null || (view != null && view.getTag() == null)) {
	                view = mInflater.inflate(R.layout.zonesrow, viewgroup, false);
	                holder = new ViewHolder();
	                holder.cb = (CheckBox) view.findViewById(R.id.checkbox);
	            	holder.ivRowIcon = (ImageView)view.findViewById(R.id.iv_zone_row_icon);
	            	holder.ivSelectArrow = (ImageView)view.findViewById(R.id.iv_item_select_arrow);
	            	holder.tvName = (TextView) view.findViewById(R.id.zone_name);
	                view.setTag(holder);
	         } else {
	         	holder = (ViewHolder)view.getTag();
	         }

			 // Rows show an arrow in one-zone mode and a checkbox otherwise, which is why every
			 // mode change calls notifyDataSetChanged.
			 if(oneZoneChktv.isChecked()) {
				 holder.cb.setVisibility(View.INVISIBLE);
				 holder.ivSelectArrow.setVisibility(View.VISIBLE);
			 } else {
				 holder.ivSelectArrow.setVisibility(View.INVISIBLE);
				 holder.cb.setVisibility(View.VISIBLE);
			 }

			Zone zone = (Zone)getItem(i);

        	holder.tvName.setText(zone.getName());
        	setIcon(holder.ivRowIcon);

        	// The state always comes from the array, because a recycled view still shows the check
        	// of the row it held before.
        	holder.cb.setChecked(itemSelection[i]);

        	view.setTag(holder);
			return view;
		}

		private void setIcon(ImageView icon){
			if(mModuleType != Constants.CLIMATIZACION_CODE) {
				icon.setImageResource(R.drawable.icn_otros_equipos);
			} else {
				icon.setImageResource(R.drawable.icn_climatizacion);
			}
		}
	}

	private ArrayList<Zone> getSelectedZones() {
		boolean [] selectedZones = mAdapter.getItemSelection();
		// Index i of the selection maps to index i of the adapter's own list; mZones is null after
		// a failed reload, while the adapter keeps the rows shown.
		List<Zone> zones = mAdapter.fullList;
		if(selectedZones == null){
			return new ArrayList<Zone>();
		}
		ArrayList<Zone> selectedZoneList = new ArrayList<Zone>();
		for(int i = 0; i < selectedZones.length; i++) {
			if(selectedZones[i]) {
				selectedZoneList.add(zones.get(i));
			}
		}
		return selectedZoneList;
	}

	private ArrayList<Zone> getZones(){
		// Load modules use ModuleLoad and ZoneLoad; every other type uses Module and Zone.
		String table = (mModuleType != Constants.CARGAS_CODE ? "Module" : "ModuleLoad");

		SQLiteDatabase db = mApplication.getDb();
		Cursor cursor = null;
		try {
			String[] columns = {"id", "associatedZone"};
			// Selects id and associatedZone for this module type, ordered by the first column, and
			// passes column 1, associatedZone, to getIntegerList.
			cursor = (table.equals("Module")) ? mApplication.getDb().query(table, columns, "moduleType = " + mModuleType, null, null, null, "1 ASC") : db.query("ModuleLoad", new String[]{"id", "associatedZone"}, "moduleType = " + mModuleType, null, null, null, "1 ASC");
			List<Integer> idsList = Constants.getIntegerList(cursor, 1, true);
			ArrayList<Zone> zonesList = new ArrayList<Zone>();
			if (idsList != null) {
				String[] columns1 = {"name"};
				for (int lZoneId : idsList) {
					// The earlier cursor is closed before each new query, so only one is open at a
					// time; finally closes the last one.
					cursor.close();
					cursor = (table.equals("Module")) ? mApplication.getDb().query("Zone", columns1, "identifier = " + lZoneId, null, null, null, null) : db.query("ZoneLoad", columns1, "identifier = " + lZoneId, null, null, null, null);
					// When no zone row matches an id, getString throws and the catch makes the
					// whole method return null.
					cursor.moveToFirst();
					zonesList.add(new Zone(lZoneId, cursor.getString(cursor.getColumnIndex("name"))));
				}
			}

			return zonesList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}

	}

	private void initialState() {
		oneZoneChktv.setChecked(true);
		prevStateOneZoneButton = true;
		someZonesChktv.setChecked(false);
		allZonesChktv.setChecked(false);
		modifyButton.setVisibility(Button.GONE);
	}

	private void setButtonsActions() {
		oneZoneChktv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching to one-zone mode hides the modify button and clears every checkbox; a
				// click while already checked does nothing.
				if(!oneZoneChktv.isChecked()){
					oneZoneChktv.toggle();
					modifyButton.setVisibility(Button.GONE);
					prevStateOneZoneButton = true;
					someZonesChktv.setChecked(false);
					allZonesChktv.setChecked(false);
					mAdapter.setItemSelection(false);
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		someZonesChktv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching to some-zones mode keeps existing checks and shows the modify button.
				if(!someZonesChktv.isChecked()){
					someZonesChktv.toggle();
					modifyButton.setVisibility(Button.VISIBLE);
					oneZoneChktv.setChecked(false);
					allZonesChktv.setChecked(false);
					prevStateOneZoneButton = false;
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		allZonesChktv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In one-zone mode this opens the menu with every loaded zone. Otherwise it flips
				// all checks: with 3 zones and 2 checked, all 3 become checked, and a second click
				// clears them. It then leaves some-zones mode selected, so the all-zones option is
				// never left checked.
				if(prevStateOneZoneButton){
					if(mZones != null && !mZones.isEmpty()){
						getModuleMenu(mZones);
					}
				} else {
					if(mAdapter.areAllChecked()){
						mAdapter.setItemSelection(false);
					} else {
						mAdapter.setItemSelection(true);
					}
					oneZoneChktv.setChecked(false);
					allZonesChktv.setChecked(false);
					someZonesChktv.setChecked(true);
				}
			}
        });
		
		modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getSelectedZones never returns null; an empty list means nothing is checked, and
				// then no menu opens.
				List<Zone> zones = getSelectedZones();
				if(zones != null && !zones.isEmpty()){
					getModuleMenu(zones);
				}
			}
        });
	}

	/**
	 * Cached on each row view's tag so that getView skips the findViewById lookups on reuse.
	 */
	private static class ViewHolder {
        CheckBox cb;
    	ImageView ivRowIcon;
    	ImageView ivSelectArrow;
    	TextView tvName;
	}
}
