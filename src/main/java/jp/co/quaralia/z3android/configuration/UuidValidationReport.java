/*
 * Adds UUID-scoped messages, keyed "UUID:<uuid>:<category>", and a UUID filter to
 * ValidationReport. applyFilter rebuilds visibleEntries from all entries, and addUuidMessage keeps
 * that view current, so getMessages can answer UUID categories from the filtered view.
 */
package jp.co.quaralia.z3android.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import jp.co.quaralia.bluetooth.DeviceEnvironment;

public final class UuidValidationReport extends ValidationReport {
	private Set uuidFilter = null;
	private TreeMap visibleEntries = new TreeMap();
	
	public final void applyFilter(Set filter) {
		uuidFilter = filter;
		visibleEntries.clear();
		// A null filter leaves visibleEntries empty, and getMessages then reads entries directly.
		if (null != uuidFilter) {
			// Every category gets a slot here. A UUID category stays an empty list unless the
			// second loop matches its UUID, while other categories share their message lists with
			// entries.
			for(String i:(Set<String>)entries.keySet()) {
				if (!visibleEntries.containsKey(i)) {
					visibleEntries.put(i, new ArrayList());
				}
				if (!i.startsWith("UUID:")) {
					visibleEntries.put(i, entries.get(i));
				}
			}
			for (UUID i : (Set<UUID>)filter) {
				for(String j: (Set<String>)entries.keySet()) {
					if (j.startsWith("UUID:" + i.toString() + ":")) {
						visibleEntries.put(j, entries.get(j));
					}
				}
			}
		}
	}
	

	public final void addUuidMessage(UUID uuid, String category, int resource) {
		String key = "UUID:" + uuid.toString() + ":" + category;
		super.addResourceMessage(key, resource);
		// With no filter set, every message is also recorded as visible.
		if (null == uuidFilter || uuidFilter.contains(uuid)) {
			if (!visibleEntries.containsKey(key)) {
				visibleEntries.put(key, new ArrayList());
			}
			((List)visibleEntries.get(key)).add(DeviceEnvironment.getResources().getString(resource));
		}
	}
	@Override
	public final List getMessages(String category) {
		// Only UUID categories are filtered; the others are read from all entries, so one added
		// after the filter is not missed.
		return (null != uuidFilter && category.startsWith("UUID:"))
        		? (List)visibleEntries.get(category)
        		: super.getMessages(category);
	}
}
