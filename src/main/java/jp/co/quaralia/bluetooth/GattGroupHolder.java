/*
 * Fills a group row of the characteristic list. It takes the UUID at the row's position from the
 * adapter's config and shows its known name, falling back to the bl_chara string, along with the
 * UUID text.
 */
package jp.co.quaralia.bluetooth;

import android.view.View;
import android.widget.TextView;

import java.util.UUID;

/**
 * キャラクタリスティック一覧のグループ行(名前, UUID)の表示ヘルパ
 */
final class GattGroupHolder {
	private ZGattConfigEditFragment fragment;
	private TextView nameView;
	private TextView uuidView;

	GattGroupHolder(final ZGattConfigEditFragment frag, final View view) {
		this.fragment = frag;
		// The row view must contain both service_name and service_uuid.
		this.nameView = (TextView) view.findViewById(R.id.service_name);
		this.uuidView = (TextView) view.findViewById(R.id.service_uuid);
	}

	/**
	 * グループ行にキャラクタリスティックの情報を設定する
	 * @param position グループ位置
	 * @param isExpanded 展開状態
	 */
	final void bind(final int position, final boolean isExpanded) {
		// The list's adapter must be a GattGroupAdapter, and position indexes getCharaUuids, so it
		// must be within that list.
		final GattGroupAdapter adapter = (GattGroupAdapter) fragment.listView.getExpandableListAdapter();
		final UUID uuid = (UUID) adapter.config.getCharaUuids().get(position);
		// UUIDs that ServiceUuidNames does not know are shown with the bl_chara resource string.
		this.nameView.setText(ServiceUuidNames.getName(uuid, fragment.resources.getString(R.string.bl_chara)));
		this.uuidView.setText(uuid.toString());
	}
}
