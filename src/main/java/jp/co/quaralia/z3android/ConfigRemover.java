/*
 * Declares a callback that takes a SlicingConfig and returns a boolean.
 */
package jp.co.quaralia.z3android;

public interface ConfigRemover {
	public boolean config_remove(SlicingConfig config);
}
