/*
 * Shows the zones of one module type, read from the database into an ArrayAdapter, and opens
 * ConfigZone for the tapped zone. The module type comes from the launching intent and is kept for
 * the subclass, which reuses the list and refreshList. Each return from ConfigZone rebuilds the
 * adapter, so the list shows the database as it now is.
 */
package com.tallelix.aeroflow;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.aeroflow.utils.Constants;
import com.tallelix.aeroflow.utils.dbentities.Zone;

/**
 * Lists the zones of the module type's table (ZoneLoad for 200, Zone otherwise) by name. A tap
 * opens ConfigZone on that zone: rename, add modules, associate, delete all, advanced settings.
 */
public class ConfigEditZone extends ListActivity {

	protected NexhoApplication mApplication = null;
	/**
	 * Read once from the "ModuleType" extra; -1 means the extra was absent.
	 */
	protected int mModuleType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_zone_list);
		mApplication = (NexhoApplication) getApplication();

		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		// Without the extra the screen finishes before setting the title or loading any zone. A
		// subclass's onCreate still carries on after super returns.
		if (mModuleType == -1) {
			finish();
			return;
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		Zone.setModuleTypeString(mModuleType, (TextView) findViewById(R.id.textTitle));

		refreshList();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back from the background restarts the task at MainActivity.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			startActivity(Intent.makeRestartActivityTask((new Intent(getApplicationContext(),
					MainActivity.class)).getComponent()));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, ConfigZone.class);
		intent.putExtra("ModuleType", mModuleType);
		intent.putExtra("Zone", (Zone) l.getItemAtPosition(position));
		startActivityForResult(intent, Constants.EDIT_ZONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ConfigZone may have renamed the zone, or deleted it with all its modules.
		if (requestCode == Constants.EDIT_ZONE) {
			refreshList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds a fresh adapter, which queries the zones again, instead of updating the old one.
	 */
	protected void refreshList() {
		setListAdapter(new ZoneAdapter());
	}

	private class ZoneAdapter extends ArrayAdapter<Zone> {

		ZoneAdapter() {
			super(ConfigEditZone.this, R.layout.conf_zone_list_row,
					Zone.getAllZones(mApplication.getDb(), mModuleType));
		}

		/**
		 * Fills in the zone's name and picks the icon: the climate icon only for
		 * CLIMATIZACION_CODE, and the other-equipment icon for any other type.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates a new row only otherwise.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.conf_zone_list_row, parent, false);
			}
			((TextView) view.findViewById(R.id.tv_conf_zone_row_name)).setText(getItem(position).getName());
			((ImageView) view.findViewById(R.id.iv_conf_zone_row_icon)).setImageResource(
					mModuleType != Constants.CLIMATIZACION_CODE ? R.drawable.icn_otros_equipos : R.drawable.icn_climatizacion);
			return view;
		}
	}
}
