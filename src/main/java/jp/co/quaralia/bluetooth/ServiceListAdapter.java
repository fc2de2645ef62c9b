/*
 * Supplies the rows of the service chooser dialog, one per UUID in the dialog's sorted uuids set,
 * reading the set by position through toArray on each access. Each row shows the service name or
 * an unknown label, the UUID text and a status badge. Rows whose UUID is not in availableUuids are
 * disabled. getItem and getItemId both return the position itself.
 */
package jp.co.quaralia.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.UUID;

final class ServiceListAdapter extends BaseAdapter {

	public ServiceListAdapter(ServiceChooserDialog dialog, Context context) {

		this.dialog = dialog;
		// Inflation uses the application context rather than the given one.
		this.inflater = LayoutInflater.from(context.getApplicationContext());
	}

    @Override
    public final int getCount() {

        return this.dialog.uuids.size();
    }

    @Override
    public final Object getItem(int position) {

        return position;
    }

    @Override
    public final long getItemId(int position) {

        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

    	ServiceRowHolder holder;

        // Rows are recycled: a new row creates its holder and stores it as the view tag, and a
        // reused row takes the holder back from that tag.
        if (null == convertView) {
        	convertView = this.inflater.inflate(R.layout.service_chooser_row, null);
        	holder = new ServiceRowHolder(this);
        	holder.nameView = (TextView) convertView.findViewById(R.id.service_chooser_row_name);
        	holder.statusView = (TextView) convertView.findViewById(R.id.service_chooser_row_status);
        	holder.addressView = (TextView) convertView.findViewById(R.id.service_chooser_row_address);
        	convertView.setTag(holder);
        } else {
        	holder = (ServiceRowHolder) convertView.getTag();
        }

        final String nameUnknown = this.dialog.owner.resources.getString(R.string.gatt_profiles_gatt_service_unknown);
        holder.nameView.setText(ServiceUuidNames.getName((UUID) this.dialog.uuids.toArray()[position], nameUnknown));
        holder.addressView.setText(this.dialog.uuids.toArray()[position].toString());

        // "???" is the fallback when the UUID has no status name, and it is tested for below.
        final String statusName = ServiceUuidNames.getStatusName((UUID) this.dialog.uuids.toArray()[position], "???");

        // Colours and text are set on every call because a recycled row may still carry another
        // position's state.
        holder.statusView.setBackgroundColor(DeviceEnvironment.getColor(this.dialog.owner.resources, R.color.list_color_red_down));
        holder.statusView.setTextColor(DeviceEnvironment.getColor(this.dialog.owner.resources, R.color.list_color_content_text));
        holder.statusView.setText(statusName);

        // The badge is hidden but keeps its space when there is nothing to show
        if ("???".equals(statusName)) {
            holder.statusView.setVisibility(View.INVISIBLE);
        } else {
            holder.statusView.setVisibility(View.VISIBLE);
        }

        // Name and address are greyed out for rows that isEnabled rejects; the list also uses
        // isEnabled to block clicks on those rows.
        if (this.isEnabled(position)) {
            holder.nameView.setEnabled(true);
            holder.addressView.setEnabled(true);
        } else {
            holder.nameView.setEnabled(false);
            holder.addressView.setEnabled(false);
        }

        return convertView;
    }

    @Override
    public final boolean isEnabled(int position) {

        // Applies the same usability rule that the dialog's onClick checks.
        return this.dialog.availableUuids.contains(this.dialog.uuids.toArray()[position]);
    }

    private ServiceChooserDialog dialog;

    private LayoutInflater inflater;
}
