/*
 * Stand-in for the app's codec of the hidden purchase payload and signature key, which is not
 * rebuilt: its tables are empty and nothing is decoded or encoded, so no payload passes the
 * edition check.
 */
package jp.co.quaralia.z3dv.util;

final class PayloadCodec {
	static final byte[] decodeTable = new byte[256];
	static final int[] versionCodes = new int[256];

	static byte decodeByte(final String payload, final int index) {
		throw new UnsupportedOperationException("payload codec not rebuilt");
	}

	static String encodeBytes(final byte[] bytes, final int length) {
		throw new UnsupportedOperationException("payload codec not rebuilt");
	}
}
