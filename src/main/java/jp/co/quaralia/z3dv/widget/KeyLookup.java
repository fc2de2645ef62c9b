/*
 * Looks up the FormulaKey for one typed character.
 */
package jp.co.quaralia.z3dv.widget;

public interface KeyLookup {
  FormulaKey keyForChar(char ch);
}
