package jp.co.quaralia.z3dv.widget;

/**
 * Four lifecycle notifications with no arguments; this interface sets no order among them.
 */
public interface ValueCallback {
    void onStart();

    void onStop();

    void onPause();

    void onResume();
}
