/*
 * Collects the GATT and classic service UUIDs of a Bluetooth device, decides which are usable, and
 * then either picks the only usable service directly or shows a list dialog. uuids holds every
 * service in sorted order and is what the list shows. availableUuids holds the services that may
 * be picked, and gattUuids tells whether a pick is GATT. A pick is written into the intent, with
 * data source code 5 for GATT and 4 otherwise, and handed to the owner's selectionListener. The
 * constructor throws no_profiles_t when the device reports no services at all.
 */
package jp.co.quaralia.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

final class ServiceChooserDialog implements DialogInterface.OnClickListener {

	final DataSourceList owner;

	public ServiceChooserDialog(DataSourceList dl, BluetoothDevice selectedDevice, Intent intent)
    		throws DataSourceList.no_profiles_t {

		this.owner = dl;

		this.availableUuids = new ArrayList<UUID>();
		this.uuids = new TreeSet<UUID>();
		this.intent = null;

		this.intent = intent;

        this.gattUuids = this.owner.getGattUuids(selectedDevice);
        this.uuids.addAll(gattUuids);
        for (UUID uuid : gattUuids) {

        	// Ignored UUIDs stay in uuids, so they appear in the list but cannot be chosen.
        	if (DataSourceList.ignoredUuids.contains(uuid)) {
        		continue;
        	}

        	// A service with a known name is usable only when it is listed as supported
        	if (! DataSourceList.supportedUuids.contains(uuid) && (null != ServiceUuidNames.lookup(uuid))) {
        		continue;
        	}

        	// For example, an unnamed vendor UUID passes both checks and is usable, while a named
        	// but unsupported one is skipped.
        	this.availableUuids.add(uuid);
        }

		// Classic UUIDs go through the same two filters, and their union with the GATT set forms
		// uuids.
		final SortedSet<UUID> sppUuids = this.owner.getClassicUuids(selectedDevice);
        this.uuids.addAll(sppUuids);
        for (UUID uuid : sppUuids) {

        	if (DataSourceList.ignoredUuids.contains(uuid)) {
        		continue;
        	}

        	// A service with a known name is usable only when it is listed as supported
        	if (! DataSourceList.supportedUuids.contains(uuid) && (null != ServiceUuidNames.lookup(uuid))) {
        		continue;
        	}

        	this.availableUuids.add(uuid);
        }

        // Only an empty union throws; a device whose services are all filtered out still gets the
        // dialog, with the no-available title.
        if (0 == this.uuids.size()) {
        	final String detail = this.owner.resources.getString(R.string.device_list_no_profiles);
        	throw this.owner.new no_profiles_t(detail);
        }
	}

	public final void show() {

		// A single usable service is selected without asking
		if (1 == this.uuids.size() && this.availableUuids.contains(this.uuids.first())) {
			this.intent.putExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_BLUETOOTH_SERVICE_UUID", new ParcelUuid(this.uuids.first()));
			// A UUID found in both sets counts as GATT and gets code 5.
			this.intent.putExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE", this.gattUuids.contains(this.uuids.first()) ? 5 : 4);
			this.owner.selectionListener.handleIntent(this.intent);
		} else {
			// Rows come from ServiceListAdapter, and this object receives the clicks through
			// onClick.
			final AlertDialog dialog = new AlertDialog.Builder(this.owner.context, android.R.style.Theme_Material_Dialog_Alert).setAdapter(new ServiceListAdapter(this, this.owner.context), this).create();

            final View topView = LayoutInflater.from(this.owner.context).inflate(R.layout.profile_chooser_text, null);
            final TextView topTextView = (TextView) topView.findViewById(R.id.profile_chooser_text);
            dialog.setCustomTitle(topView);
            if (0 == this.availableUuids.size()) {
            	topTextView.setText(this.owner.resources.getString(R.string.device_list_no_available_profiles));
            } else {
            	topTextView.setText(this.owner.resources.getString(R.string.device_list_tap_choose_profile));
            }

			dialog.show();
		}
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {

		// item is the row index, which maps to the same position in the sorted order of uuids that
		// the adapter displays. Clicks on unusable rows do nothing.
		if (this.availableUuids.contains(this.uuids.toArray()[item])) {
			this.intent.putExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE_BLUETOOTH_SERVICE_UUID", new ParcelUuid((UUID) this.uuids.toArray()[item]));
			this.intent.putExtra("Z3_DATA_VISUALIZER_EXTRA_SELECTED_DATA_SOURCE", this.gattUuids.contains(this.uuids.toArray()[item]) ? 5 : 4);
			this.owner.selectionListener.handleIntent(this.intent);
		}
	}

	ArrayList<UUID> availableUuids;
	SortedSet<UUID> uuids;
	private SortedSet<UUID> gattUuids;

	private Intent intent;
}
