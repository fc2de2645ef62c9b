/*
 * Holds the title, description and icon views of one data source row and fills them from the data
 * source map at a given position, showing a selected or unselected icon.
 */
package jp.co.quaralia.bluetooth;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

final class DataSourceViewHolder {

	private DataSourceList dataSourceList;
	private TextView titleView;
	private TextView descriptionView;
	private ImageView iconView;

	/**
	 * Looks up the three child views once, so bind can be called again and again on the same row
	 * view.
	 */
	public DataSourceViewHolder(DataSourceList dataSourceList, View rowView) {

		this.dataSourceList = dataSourceList;

		this.titleView = null;
		this.descriptionView = null;
		this.iconView = null;
		this.titleView = (TextView) rowView.findViewById(R.id.device_list_row_title);
		this.descriptionView = (TextView) rowView.findViewById(R.id.device_list_row_description);
		this.iconView = (ImageView) rowView.findViewById(R.id.device_list_image);
	}

	/**
	 * Reads the map at position from dataSourceList.dataSources. Its two category keys must hold
	 * CharSequence values, or the casts below fail.
	 */
	public final void bind(int position, boolean isSelected) {

		final Map source = (Map) this.dataSourceList.dataSources.get(position);

		if (isSelected) {
			this.iconView.setImageResource(R.drawable.device_list_selected);
		} else {
			this.iconView.setImageResource(R.drawable.device_list_unselected);
		}

		this.titleView.setText((CharSequence) source.get("DATA_SOURCE_CATEGORY"));
		this.descriptionView.setText((CharSequence) source.get("DATA_SOURCE_CATEGORY_DESCRIPTION"));
	}

}
