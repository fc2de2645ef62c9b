/*
 * Keeps one static list of custom formats, shared by every picker and seeded with a CRLF format
 * when the class loads. The constructor passes the superclass the stored config for the default
 * format and then points configs at the shared list. indexOfFormatId finds a format's position in
 * that list.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.quaralia.z3android.configuration.ConfigStore;
import jp.co.quaralia.z3android.configuration.CustomFormat;

public final class CustomFormatPicker extends ZConfigAdapter {
	public static List formats = new ArrayList();
	static {
	    CustomFormat f = CustomFormat.createCrlfFormat();
	    formats.add(f);
	}

	// position of the format with the given id, or -1 if there is none
	public static int indexOfFormatId(long fid) {
	    if(formats == null) {
	        return -1;
	    }
	    int i = 0;
	    Iterator<CustomFormat> it = formats.iterator();
	    while(it.hasNext()) {
	        CustomFormat f = it.next();
	        if(fid == f.getId()) {
	            return i;
	        }
	        i++;
	    }
	    return -1;
	}

	public CustomFormatPicker(Context activity, ConfigActionListener listener, boolean reflect) {
		super(activity, listener, ConfigStore.getInstance(activity.getApplicationContext()).getStocker(CustomFormat.getDefault()), CustomFormat.getDefault(), reflect);
		// Runs after the superclass constructor and replaces whatever it put in configs.
		configs = formats;
	}
}
