/*
 * Collects validation messages in lists keyed by category in a sorted map. size counts categories,
 * not messages, and a category exists only once a message has been added to it.
 */
package jp.co.quaralia.z3android.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import jp.co.quaralia.bluetooth.DeviceEnvironment;

public class ValidationReport {

	protected TreeMap entries = new TreeMap();
	
	
	public final int size() {
		return entries.size();
	}

	public final void addResourceMessage(String category, int resource) {
		if (!entries.containsKey(category)) {
			entries.put(category, new ArrayList());
		}
		((List)entries.get(category)).add(DeviceEnvironment.getResources().getString(resource));
	}
	
	
	public final void addMessage(String category, String message) {
		if (!entries.containsKey(category)) {
			entries.put(category, new ArrayList());
		}
		((List)entries.get(category)).add(message);
	}

	public final boolean hasCategory(String category) {
		return entries.containsKey(category);
	}

	public List getMessages(String category) {
		// Returns null for a category that has no messages.
		return (List)entries.get(category);
	}
}
