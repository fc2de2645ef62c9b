package jp.co.quaralia.z3dv.widget;

/**
 * Called with the view's width and its left and right padding together when they change.
 */
public interface ValueChangeListener {
  void onValuesChanged(int width, int paddingLeft, int paddingRight);
}
