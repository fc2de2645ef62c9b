/*
 * Holds a graph plane's display settings: optional upper and lower value limits and a time range
 * chosen by index from fixed tables. range_idx selects the same position in five parallel 17-entry
 * tables, giving the range width and its major and minor grid spacings in milliseconds plus
 * display labels, and range_zoom moves it one step within those bounds. validate checks the value
 * limits and throws IllegalPlaneInfo with a localized message. convert_if_old_data_detected and
 * the copying constructor turn the older PlaneInfo into this form.
 */
package jp.co.quaralia.z3android.configuration;

import java.io.Serializable;

import jp.co.quaralia.z3android.R;
import jp.co.quaralia.z3android.widget.PlaneInfo;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;

public class PlaneInfo_V2 implements Serializable {
	/**
	 * Bounds on the absolute values of value_max and value_min that validate enforces.
	 */
	public static final float SYSTEM_MIN_VALUE = 0.001f;
	public static final float SYSTEM_MAX_VALUE = 1000000;
	public static final float DEFAULT_VALUE_MIN = -500;
	public static final float DEFAULT_VALUE_MAX = 500;

	private static final long serialVersionUID = 0x00000000;

	private static String[] RANGE_STRINGS
		= { /* 表示範囲文字列 */
			"50msec", "100msec", "200msec", "500msec",
			"1sec", "2sec", "5sec", "10sec",
			"30sec", "1min", "5min", "15min",
			"30min", "1hour", "6hour", "12hour",
			"1day" };

	/**
	 * Display range widths in milliseconds, smallest first; e.g. index 7 is 10000, labelled 10sec.
	 */
	private static long[] RANGES
		= { 50, 100, 200, 500,
			1000, 2000, 5000, 10000,
			30000, 60000, 300000, 900000,
			1800000, 3600000, 21600000, 43200000,
			86400000 };

	private static String[] LATTICE_STRINGS
		= { "10msec", "10msec", "20msec", "100msec",
			"100msec", "200msec", "1sec", "1sec",
			"5sec", "10sec", "30sec", "2min",
			"10min", "10min", "1hour", "1hour",
			"2hour" };

	/**
	 * Major grid spacing for each range, in milliseconds; index 7 gives 1000, labelled 1sec.
	 */
	private static long[] LATTICES
		= { 10, 10, 20, 100,
			100, 200, 1000, 1000,
			5000, 10000, 30000, 120000,
			600000, 600000, 3600000, 3600000,
			7200000 };

	/**
	 * Minor grid spacing for each range; each entry divides its lattice exactly, e.g. 1000 / 500
	 * at index 7.
	 */
	private static long[] SUBLATTICES
		= { 5, 5, 10, 50,
			50, 100, 500, 500,
			2500, 5000, 15000, 60000,
			150000, 300000, 1800000, 1800000,
			3600000 };

	public boolean restrict_max	= false; /*!< 最大値を表示させるか（否か） */
	public boolean restrict_min = false; /*!< 最小値を表示させるか（否か） */
	public float value_max	= DEFAULT_VALUE_MAX; /*!< 最大値 */
	public float value_min	= DEFAULT_VALUE_MIN; /*!< 最小値 */
	/**
	 * Index into all five tables, 0 to 16; the default 7 shows a 10sec range.
	 */
	private int range_idx	= 7; /*!< 表示範囲はどれか */

	public PlaneInfo_V2() {

	}

	/**
	 * Takes the same five settings from the older PlaneInfo, reading the range index through
	 * getRangeIdx.
	 */
	public PlaneInfo_V2(final PlaneInfo old) {
		this.restrict_max = old.restrict_max;
		this.restrict_min = old.restrict_min;
		this.value_max	= old.value_max;
		this.value_min	= old.value_min;
		this.range_idx = old.getRangeIdx();
	}

	/**
	 * Number of minor grid steps per major step: 2 for most ranges and 4 at index 12 (600000 /
	 * 150000).
	 */
	public final int
	getLatticeRatio() {
		return (int) (LATTICES[this.range_idx] / SUBLATTICES[this.range_idx]);
	}
	/**
	 * 
	 * @param entity バージョンが V1 or V2 のオブジェクト
	 * @return バージョンが V2 のオブジェクト
	 */
	public static PlaneInfo_V2
	convert_if_old_data_detected(final Object entity) {
		final PlaneInfo_V2 plane_info;
		if (entity instanceof PlaneInfo) {
			plane_info = new PlaneInfo_V2((PlaneInfo) entity);
		} else if (entity instanceof PlaneInfo_V2) {
			plane_info = (PlaneInfo_V2) entity;
		} else {
			// Reached for null as well as for unrelated types.
			throw new ApplicationBug(/* コンバート元に互換性がない */ "\u30b3\u30f3\u30d0\u30fc\u30c8\u5143\u306b\u4e92\u63db\u6027\u304c\u306a\u3044");
		}
		return plane_info;
	}

	public final long
	getRange() {
		return PlaneInfo_V2.RANGES[this.range_idx];
	}

	public final long
	getLattice() {
		return PlaneInfo_V2.LATTICES[this.range_idx];
	}

	public final String
	getLatticeString() {
		return PlaneInfo_V2.LATTICE_STRINGS[this.range_idx];
	}

	public final long
	getSublattice() {
		return PlaneInfo_V2.SUBLATTICES[this.range_idx];
	}

	public final void
	validate()
	throws IllegalPlaneInfo
	{
		// Both limits must have an absolute value from 0.001 to 1000000 and min must be below max;
		// e.g. the defaults -500 and 500 pass, while value_max 0 fails the too-small check.
		if (PlaneInfo_V2.SYSTEM_MAX_VALUE < Math.abs(this.value_max)) {
			throw new IllegalPlaneInfo(/* 最大値が大きすぎる */DeviceEnvironment.getResources().getString(R.string.E_PLANE_MAX_VALUE_TOO_BIG));
		}
		if (PlaneInfo_V2.SYSTEM_MIN_VALUE > Math.abs(this.value_max)) {
			throw new IllegalPlaneInfo(/* 最大値が小さすぎる */DeviceEnvironment.getResources().getString(R.string.E_PLANE_MAX_VALUE_TOO_SMALL));
		}
		if (PlaneInfo_V2.SYSTEM_MAX_VALUE < Math.abs(this.value_min)) {
			throw new IllegalPlaneInfo(/* 最小値が大きすぎる */DeviceEnvironment.getResources().getString(R.string.E_PLANE_MIN_VALUE_TOO_BIG));
		}
		if (PlaneInfo_V2.SYSTEM_MIN_VALUE > Math.abs(this.value_max)) {
			throw new IllegalPlaneInfo(DeviceEnvironment.getResources().getString(R.string.E_PLANE_MAX_VALUE_TOO_SMALL));
		}
		// Equal limits fail as well, e.g. 5 and 5.
		if (this.value_min >= this.value_max) {
			throw new IllegalPlaneInfo(/* 最小値が最大値を超えている */DeviceEnvironment.getResources().getString(R.string.E_PLANE_MIN_VALUE_OVER_MAX));
		}
	}

	/**
	 * 表示されるグラフを拡大縮小する
	 * ズームイン時に既に最小の範囲だったり、ズームアウト時に最大の範囲だったりする場合には
	 * 何もせず false を返す
	 * @param is_zoom_in	trueはズームイン指定、falseはズームアウト指定
	 * @return	正しく動いた場合 true, 正しく動かなかった場合 false
	 */
	public boolean
	range_zoom(final boolean is_zoom_in) {
		if (is_zoom_in) {
			if (0 == this.range_idx) {
				return false;
			}
			// Zooming in moves to a narrower range, e.g. index 7 (10sec) to 6 (5sec); zooming out
			// stops at the last index 16 (1day).
			--this.range_idx;
		} else {
			if (PlaneInfo_V2.RANGES.length <= (this.range_idx + 1)) {
				return false;
			}
			++this.range_idx;
		}
		return true;
	}

	@Override
	public String toString() {
		return "restrict_max:"+restrict_max+
				",restrict_min:"+restrict_min+
				",value_max:"+value_max+
				",value_min:"+value_min+
				",range_idx:"+range_idx;
	}

	/**
	 * Copies all five settings from src, including the private range index.
	 */
	public void copy_from(PlaneInfo_V2 src) {
		this.restrict_max = src.restrict_max;
		this.restrict_min = src.restrict_min;
		this.value_max	= src.value_max;
		this.value_min	= src.value_min;
		this.range_idx = src.range_idx;
	}
}
