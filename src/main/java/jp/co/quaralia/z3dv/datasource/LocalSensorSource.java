/*
 * Picks the device's light, accelerometer and linear acceleration sensors, lets the caller select
 * one by code, and forwards its readings to registered listeners. The constructor scans the sensor
 * list once and stores the sensors it finds in sensorsByType under codes 1, 2 and 3. selectSensor
 * sets the sensor, value count and name. start registers this object for that sensor only when
 * idle, and stop unregisters it. Each event copies valueCount values into one shared
 * SensorReading, which every listener receives.
 */
package jp.co.quaralia.z3dv.datasource;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.ReadingListener;
import jp.co.quaralia.bluetooth.SensorReading;

public final class LocalSensorSource implements SensorEventListener {

	public LocalSensorSource(Context context) {

		this.state = STATE_IDLE;
		this.sensorManager = null;
		this.lightSensor = null;
		this.accelerometer = null;
		this.linearAccelerometer = null;
		this.selectedSensor = null;
		this.valueCount = 0;
		this.selectedName = null;
		this.sensorsByType = new TreeMap<Integer, Sensor>();
		this.listeners = null;
		this.reading = new SensorReading();

		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		final List<Sensor> sensors = this.sensorManager.getSensorList(Sensor.TYPE_ALL);

		// A TreeSet with no comparator needs ReadingListener objects to be comparable, and it
		// treats listeners that compare equal as duplicates.
		this.listeners = new TreeSet<ReadingListener>();

		// Prefer a Google sensor, then the last one whose range is not 10240, then the first with range 10240
		Sensor accelerometer10gMax = null;
		Sensor accelerometerWithRange = null;
		Sensor linearAccelerometerWithRange = null;
		Sensor linearAccelerometer10gMax = null;
		for (Sensor sensor : sensors) {

			switch (sensor.getType()) {
			case Sensor.TYPE_LIGHT:
				// The first light sensor in the list wins.
				if (null == this.lightSensor) {
					this.lightSensor = sensor;
				}
				break;
			case Sensor.TYPE_ACCELEROMETER:
				if (null == this.accelerometer) {
					// A vendor containing Google is taken at once, and later accelerometers are
					// then no longer examined.
					if (sensor.getVendor().matches(".*[Gg]oogle.*")) {
						this.accelerometer = sensor;
					} else if (10240.0F == sensor.getMaximumRange()) {
						if (null == accelerometer10gMax) {
							accelerometer10gMax = sensor;
						}
					} else {
						accelerometerWithRange = sensor;
					}
				}
				break;
			case Sensor.TYPE_LINEAR_ACCELERATION:
				if (null == this.linearAccelerometer) {
					if (sensor.getVendor().matches(".*[Gg]oogle.*")) {
						this.linearAccelerometer = sensor;
					} else if (10240.0F == sensor.getMaximumRange()) {
						if (null == linearAccelerometer10gMax) {
							linearAccelerometer10gMax = sensor;
						}
					} else {
						linearAccelerometerWithRange = sensor;
					}
				}
			}
		}

		// Example: sensors A with range 10240, then B with range 39.2, then C with range 78.4,
		// none from Google, end with C chosen; with only A present, A is chosen.
		if (null == this.accelerometer) {
			this.accelerometer = (null != accelerometerWithRange)
					? accelerometerWithRange
					: accelerometer10gMax;
		}

		if (null == this.linearAccelerometer) {
			this.linearAccelerometer = (null != linearAccelerometerWithRange)
					? linearAccelerometerWithRange
					: linearAccelerometer10gMax;
		}

		// Only sensors that were found get a key, so a missing sensor type is simply absent from
		// the map.
		if (null != this.lightSensor) {
			this.sensorsByType.put(3, this.lightSensor);
		}
		if (null != this.accelerometer) {
			this.sensorsByType.put(1, this.accelerometer);
		}
		if (null != this.linearAccelerometer) {
			this.sensorsByType.put(2, this.linearAccelerometer);
		}
	}

	public final String getSelectedName() {

		if (null == this.selectedName) {
			throw new ApplicationBug("ローカルセンサーが適切に選択されていない");
		}
		return this.selectedName;
	}

	public final SortedMap<Integer, Sensor> getSensors() {

		return this.sensorsByType;
	}

	/**
	 * Code 0 clears the selection. Codes 1 and 2 give three values per reading and code 3 gives
	 * one, and the chosen name is what getSelectedName returns.
	 */
	public final void selectSensor(int code) {

		switch (code) {
		case 0:
			this.selectedSensor = null;
			this.valueCount = 0;
			this.selectedName = null;
			break;
		case 1:
			this.selectedSensor = this.accelerometer;
			this.valueCount = 3;
			this.selectedName = accelerometerName;
			break;
		case 2:
			this.selectedSensor = this.linearAccelerometer;
			this.valueCount = 3;
			this.selectedName = linearAccelerometerName;
			break;
		case 3:
			this.selectedSensor = this.lightSensor;
			this.valueCount = 1;
			this.selectedName = lightSensorName;
			break;
		default:
			throw new ApplicationBug("ローカルセンサーのタイプが不正");
		}
	}

	public final float getMaximumRange() {

		if (null == this.selectedSensor) {
			throw new ApplicationBug("ローカルセンサーが選択されていない");
		}
		return this.selectedSensor.getMaximumRange();
	}

	public final float getMinimumRange() {

		if (null == this.selectedSensor) {
			throw new ApplicationBug("ローカルセンサーが選択されていない");
		}
		// The minimum is the negated maximum, so a range of 19.6 gives -19.6 to 19.6.
		return - this.selectedSensor.getMaximumRange();
	}

	public final int getValueCount() {

		return this.valueCount;
	}

	public final void addListener(ReadingListener l) {

		this.listeners.add(l);
	}

	public final void removeListener(ReadingListener l) {

		this.listeners.remove(l);
	}

	/**
	 * Returns true only when the source was idle and registration succeeded; a second call while
	 * running returns false without registering again.
	 */
	public final synchronized boolean start() {

		boolean isSucceed = false;

		if (STATE_IDLE == this.state) {
			if (this.sensorManager.registerListener(this, this.selectedSensor, SensorManager.SENSOR_DELAY_UI)) {
				state = STATE_START;
				isSucceed = true;
			}
		}

		return isSucceed;
	}

	/**
	 * Always ends idle, but unregisters only if it was started.
	 */
	public final synchronized void stop() {

		if (STATE_START == this.state) {
			this.sensorManager.unregisterListener(this);
		}
		this.state = STATE_IDLE;
	}

	public final boolean isRunning() {

		return STATE_START == this.state;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public final void onSensorChanged(SensorEvent event) {

		// The same SensorReading object is reused for every event, so a listener that keeps it
		// sees its values overwritten by the next event.
		this.reading.updateTimestamp();
		// Only the first valueCount values are copied; any later slots keep their earlier
		// contents.
		for (int i = 0; i < this.valueCount; i++) {
			this.reading.values[i] = event.values[i];
		}

		for (ReadingListener l : this.listeners) {
			l.onReading(this.reading);
		}
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_START = 1;

    /**
     * These names are returned by getSelectedName after selectSensor.
     */
    private static String accelerometerName = "accelerometer";
    private static String linearAccelerometerName = "linear_accelerometer";
    private static String lightSensorName = "light_sensor";
    private int state;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private Sensor accelerometer;
    private Sensor linearAccelerometer;
    private Sensor selectedSensor;
    private int valueCount;
    private String selectedName;
    private SortedMap<Integer, Sensor> sensorsByType;
	private Set<ReadingListener> listeners;
	private SensorReading reading;
}
