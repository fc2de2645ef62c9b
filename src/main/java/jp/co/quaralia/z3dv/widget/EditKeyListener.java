package jp.co.quaralia.z3dv.widget;

/**
 * Requests of the four edit keys, with no arguments; this interface sets no order among them.
 */
public interface EditKeyListener {
    void onAllClear();

    void onBackSpace();

    void onCursorLeft();

    void onCursorRight();
}
