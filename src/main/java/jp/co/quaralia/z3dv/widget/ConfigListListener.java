/*
 * Callbacks that ConfigListAdapter rows fire after adding, deleting or switching a definition's
 * binary mode.
 */
package jp.co.quaralia.z3dv.widget;

public interface ConfigListListener
{
    void onItemAdded();
    
    void onBinaryChanged();
    
    void onItemDeleted();
}
