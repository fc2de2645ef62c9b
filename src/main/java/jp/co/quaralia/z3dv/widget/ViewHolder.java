/*
 * Caches one list row's child views so that a recycled row does not have to look them up again.
 */
package jp.co.quaralia.z3dv.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView status;
    public View separator;
    public ImageView upButton;
    public ImageView downButton;
}
