/*
 * Holds one characteristic's last displayed value as a hex string, initially empty.
 */
package jp.co.quaralia.z3dv.widget;

final class CharacteristicValue {
	String value = "";

	CharacteristicValue(GattController controller) {
	}
}
