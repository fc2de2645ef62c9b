/*
 * Abstract base for configuration records that carry a numeric id and a display name, leaving
 * copying, validation, foreign key checks and description to subclasses. The id also encodes
 * state: -1 before an id is set, -10 once deleted, and -20 once marked invalid.
 */
package jp.co.quaralia.z3android.configuration;

import java.io.Serializable;

import jp.co.quaralia.z3android.R;
import jp.co.quaralia.z3android.SlicingConfig;
import jp.co.quaralia.z3android.Z3Config;
import jp.co.quaralia.bluetooth.DeviceEnvironment;

public abstract class ZConfig
	implements Serializable
{
	private static final String TAG = "Z:CONF:ZConfig";
	private static final long serialVersionUID = 1L;

	public ZConfig() { }

	public ZConfig(SlicingConfig c) {
		this.id   = c.get_id();
		this.name = c.get_name();
	}
	public ZConfig(Z3Config c) {
		this.id   = c.get_id();
		this.name = c.get_name();
	}
	public abstract ZConfig copy();
	public abstract void copy_config(ZConfig c);

	public abstract boolean isValid();
	public abstract String getTypeName();
	/**
	 * Equality uses the id alone, so two records that both still hold -1, or that are both
	 * deleted, compare equal; same_contents is the content comparison.
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof ZConfig)) return false;
		return (this.id == ((ZConfig)obj).id);
	}
	public abstract ZConfig duplicate();
	public abstract boolean foreign_key_check(ZConfig c);
	public abstract boolean foreign_key_check(ZConfigStocker s);
	public abstract ValidationReport createErrorReport();
	public String getIdNameString() { return "(id, name) = (" + id + ", " + name + ")"; }
	public abstract ZConfig cloneEmpty();
	public abstract String describe();

	public final void markDeleted() { this.id = -10; }
	protected final void markInvalid() { this.id = -20; }
	public final long getId() { return id; }
	/**
	 * contents is same.(id is not comparing, this is the difference with equals.)
	 */
	public abstract boolean same_contents(ZConfig c);
	protected final void set_id(long i) { this.id = i; }
	public final void set_name(String s) { this.name = s; }
	public String getName() { return name; }

	private long id = -1;
	private String name = null;

	/**
	 * A null name shows a resource title instead, and DeviceEnvironment.prepare is called before
	 * getContext in that case.
	 */
	public final String toString() {
		if (null == name) DeviceEnvironment.prepare();
		return (null == name ? DeviceEnvironment.getContext().getResources().getString(R.string.ZConfig_not_set_title) : name);
	}
}
