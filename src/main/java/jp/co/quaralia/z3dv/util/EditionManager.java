/*
 * Checks edition payloads and RSA signatures. isStandardEdition decodes a payload two characters
 * per byte through PayloadCodec, reads the last byte as a version code and, for version 1,
 * compares the XOR-masked bytes with "standard_edition". encrypt builds that same byte layout: the
 * text masked with one random byte, then the mask, then version 1. verifySignature Base64-decodes
 * a signature and checks it against a string with SHA1withRSA, using the key bytes the static
 * initializer fills.
 */
package jp.co.quaralia.z3dv.util;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import jp.co.quaralia.bluetooth.ApplicationBug;

public final class EditionManager {

	// Signature 検証用の公開鍵
	private static final int[] publicKeyDer = new int[294];
	
	private static byte[] publicKey = new byte[350];
	static {
		// Fills the first 294 entries (350 minus 56) through PayloadCodec.decodeTable.
		for (int i = 0; publicKey.length - (8 * 7) > i; i++) {
			publicKey[i] = PayloadCodec.decodeTable[publicKeyDer[i]];
		}
	}
	
	/**
	 * One-byte mask; encrypt refills it from random on every call.
	 */
	private static byte[] xorKey = new byte[1];
	private static SecureRandom random = new SecureRandom();

	public static boolean isStandardEdition(String payload) throws NeedNewVersion {
		boolean standard = false;

		// Only non-empty, even-length payloads are decoded; any other input returns false.
		if (payload.length() != 0 && (payload.length() & 1) == 0) {
			// A 36-character payload gives len 18: 17 content bytes plus a version byte, the size
			// version 1 needs.
			int len = (payload.length() >> 1) & 255;
			byte[] bytes = new byte[len - 1];
			for (int i = 0; len - 1 > i; i++) {
				bytes[i] = PayloadCodec.decodeByte(payload, i << 1);
			}
			// Shifting the signed byte by 128 maps -128..127 onto indexes 0..255 of versionCodes.
			int version = PayloadCodec.versionCodes[PayloadCodec.decodeByte(payload, (len - 1) << 1)+128];
			switch (version) {
			case 1:
				byte[] target = "standard_edition".getBytes();
				// Version 1 expects 16 masked bytes followed by the mask byte, so bytes must hold
				// 17.
				if (target.length + 1 == bytes.length) {
					standard = true;
					int k = bytes[bytes.length - 1];
					for (int i = 0; target.length > i; i++) {
						if ((target[i] ^ k) != bytes[i]) {
							standard = false;
							break;
						}
					}
				}
				break;
			default:
				// Any other code from 2 to 255 raises NeedNewVersion; 0, negative or 256 and above
				// raises ApplicationBug.
				if (version != 0 && 256 > version) {
					throw new NeedNewVersion();
				}
				throw new ApplicationBug("Wrong payload version : " + version);
			}
		}
		return standard;
	}
	
	public static boolean verifySignature(String s, String signature) {
		boolean verified = false;
		// A length not divisible by 4 skips decoding and returns false.
		if (signature.length() % 4 == 0) {
			int padding = 0;
			if (signature.indexOf('=') > 0) {
				// Counts characters from the first '=' to the end: "QUI=" gives 1, so decoded
				// holds 4*3/4-1 = 2 bytes.
				padding = signature.length() - signature.indexOf('=');
			}
			byte[] decoded = new byte[(signature.length() * 3) / 4 - padding];
			char[] array = signature.toCharArray();
			int[] c = new int[4];
			int n = 0;
			for (int k = 0; k < array.length; k += 4) {
				c[0] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".indexOf(array[k]);
				c[1] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".indexOf(array[k + 1]);
				c[2] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".indexOf(array[k + 2]);
				c[3] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".indexOf(array[k + 3]);
				decoded[n++] = (byte)((c[0] << 2) | (c[1] >> 4));
				// '=' maps to index 64, which stops a group from emitting its padded bytes.
				if (c[2] < 64) {
					decoded[n++] = (byte)((c[1] << 4) | (c[2] >> 2));
					if (c[3] < 64) {
						decoded[n++] = (byte)((c[2] << 6) | c[3]);
					}
				}
			}
			PublicKey key = null;
			try {
				KeyFactory kf = KeyFactory.getInstance("RSA");
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
				key = kf.generatePublic(keySpec);
			} catch(NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} catch(InvalidKeySpecException e) {
				throw new IllegalArgumentException(e);
			}
			try {
				final String RSA_ALGO = "SHA1withRSA";
				Signature sig = Signature.getInstance(RSA_ALGO);
				sig.initVerify(key);
				sig.update(s.getBytes());
				// Errors from the signature steps are caught, so verified stays false.
				if (sig.verify(decoded)) verified = true;
			} catch(NoSuchAlgorithmException e) {
			} catch (InvalidKeyException e) {
			} catch (SignatureException e) {
			}
		}
		return verified;
	}
	
	public static String encrypt(String s) {
		byte[] bytes = s.getBytes();
		random.nextBytes(xorKey);
		byte[] b = new byte[bytes.length + 2];
		int i;
		for (i = 0; bytes.length > i; i++) {
			b[i] = (byte)(bytes[i] ^ xorKey[0]);
		}
		// Mask then version 1 close the layout: "ab" becomes masked a, masked b, mask, 1.
		b[i++] = xorKey[0];
		b[i++] = 1;
		return PayloadCodec.encodeBytes(b, b.length);
	}
	
	// 未対応の新しいペイロードバージョンを受け取ったときに投げられる
	public static class NeedNewVersion extends Exception {
	}
	
}
