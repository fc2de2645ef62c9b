package jp.co.quaralia.z3dv.widget;

/**
 * Called with three int values together when they change.
 */
public interface ValueChangeListener {
  void onValuesChanged(int value1, int value2, int value3);
}
