/*
 * Declares an empty, package-private final class with no members.
 */
package jp.co.quaralia.z3android;

final class Z3Utils {
}
