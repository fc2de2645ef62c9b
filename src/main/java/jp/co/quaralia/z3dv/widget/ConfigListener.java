/*
 * Callback that receives a changed ZConfig together with the ValidationReport produced for it.
 */
package jp.co.quaralia.z3dv.widget;

import jp.co.quaralia.z3android.configuration.ZConfig;
import jp.co.quaralia.z3android.configuration.ValidationReport;

public interface ConfigListener {
  void onConfigChanged(ZConfig config, ValidationReport report);
}
