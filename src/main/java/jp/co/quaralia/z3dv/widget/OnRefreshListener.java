package jp.co.quaralia.z3dv.widget;

public abstract interface OnRefreshListener
{
    /**
     * Called with no arguments when a refresh is wanted.
     */
    void onRefresh();
}
