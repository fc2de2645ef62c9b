/*
 * Callback contract through which the configuration list reports a selection, save, deletion,
 * cancelled edit or dismissal to its owner.
 */
package jp.co.quaralia.z3dv.widget;

import jp.co.quaralia.z3android.configuration.ZConfig;

public interface ConfigActionListener {
    void onConfigSelected(final ZConfig config, int position);
    void onConfigSaved(final ZConfig config);
    void onConfigDeleted(final ZConfig config);
    void onEditCancelled();
    void onDismissed();
}
