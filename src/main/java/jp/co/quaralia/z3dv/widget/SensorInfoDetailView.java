/*
 * Shows the name, vendor and version of an Android Sensor in three text views; bindViews must run
 * before showSensor, and a null sensor blanks all three.
 */
package jp.co.quaralia.z3dv.widget;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.quaralia.bluetooth.R;

public class SensorInfoDetailView extends LinearLayout {
	private TextView nameView = null;
	private TextView vendorView = null;
	private TextView versionView = null;
	public SensorInfoDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SensorInfoDetailView(final Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SensorInfoDetailView(final Context context){
		super(context);
	}
	public final void bindViews(final Activity activity){
		// The views are looked up in the activity's current view hierarchy; a missing id leaves
		// the field null.
		nameView = (TextView)activity.findViewById(R.id.sensor_detail_name);
		vendorView = (TextView)activity.findViewById(R.id.sensor_detail_vendor);
		versionView = (TextView)activity.findViewById(R.id.sensor_detail_version);
	}
	public final void showSensor(Sensor sensor){
		if(sensor == null){
			nameView.setText("");
			vendorView.setText("");
			versionView.setText("");
		}else{
			nameView.setText(sensor.getName());
			vendorView.setText(sensor.getVendor());
			// getVersion returns an int, so it is converted to text.
			versionView.setText(Integer.toString(sensor.getVersion()));
		}
	}
}
