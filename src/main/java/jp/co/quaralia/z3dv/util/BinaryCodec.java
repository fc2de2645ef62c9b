package jp.co.quaralia.z3dv.util;

/**
 * バイト値と数値・16進文字列の変換表
 */
public final class BinaryCodec {
	/** 0-255の数値からバイト値への表 */
	public static final byte[] byteTable = new byte[256];
	/** バイト値+128から0-255の数値への表 */
	public static final int[] valueTable = new int[256];

	static {
		for (int i = 0; 256 > i; i++) {
			byteTable[i] = (byte) i;
			valueTable[(byte) i + 128] = i;
		}
	}

	private BinaryCodec() {
	}

	/**
	 * 1バイトを小文字2桁の16進文字列にする
	 */
	public static String toHex(byte b) {
		return String.format("%02x", b);
	}

	/**
	 * 先頭から指定の長さのバイト列を、区切りのない小文字の16進文字列にする
	 */
	public static String toHexString(byte[] bytes, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = 0; length > i; i++) {
			sb.append(toHex(bytes[i]));
		}
		return sb.toString();
	}
}
