/*
 * Callback that REPartialKey calls with its bound part string on each click.
 */
package jp.co.quaralia.z3dv.widget;

public interface PartSelectListener {
  void createAtom(String name);
}
