/*
 * Encodes and decodes standard Base64 using one 65-entry alphabet whose last entry is the '=' pad.
 * Decoding reads four characters at a time and stops after the first padded group. Encoding writes
 * a full quartet for every three bytes and pads the one or two bytes left over. Both methods fill
 * an oversized buffer first and then copy out only the bytes actually written.
 */
package com.prinofen.netbridge;

public class Base64Util {

	private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
			.getBytes();

	/**
	 * Uses a linear search. Both the pad and any character outside the alphabet map to 0, so bad
	 * characters decode silently instead of failing.
	 */
	private static byte decodeSextet(byte ch) {
		if (ch == '=')
			return 0;
		for (byte i = 0; i < ALPHABET.length; i++) {
			if (ch == ALPHABET[i]) {
				return i;
			}
		}
		return 0;
	}

	public static byte[] fromBase64(byte[] data) throws Exception {
		return fromBase64(data, 0, data.length);
	}

	public static byte[] fromBase64(byte[] data, int off, int len)
			throws Exception {
		try {
			// len bytes is always enough, because every four characters yield at most three bytes.
			byte[] buf = new byte[len];
			int index = 0;
			for (int i = off; i < off + len; i += 4) {
				int value = (decodeSextet(data[i]) << 2);
				value |= (decodeSextet(data[i + 1]) & 0x30) >>> 4;
				buf[index] = ((byte) value);
				// A '=' in the third position means the group held one byte, so "QQ==" gives 0x41.
				// The loop then breaks, so anything after the padding is ignored.
				if (data[i + 2] != '=') {
					value = ((decodeSextet(data[i + 1]) & 0x0F) << 4);
					value |= (decodeSextet(data[i + 2]) & 0x3C) >>> 2;
					buf[index + 1] = ((byte) value);
					if (data[i + 3] != '=') {
						value = ((decodeSextet(data[i + 2]) & 0x03) << 6);
						value |= (decodeSextet(data[i + 3]) & 0x3F);
						buf[index + 2] = ((byte) value);
						index += 3;
					} else {
						index += 2;
						break;
					}
				} else {
					index++;
					break;
				}
			}
			byte[] output = new byte[index];
			System.arraycopy(buf, 0, output, 0, index);
			return output;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new Exception("fromBase64: invalid base64 data", e);
		}
	}

	public static byte[] toBase64(byte[] data) {
		return toBase64(data, 0, data.length);
	}

	public static byte[] toBase64(byte[] data, int off, int len) {
		// (len + 2) / 3 * 4 rounds up to whole quartets, so 5 bytes need 8 characters.
		byte[] buf = new byte[(len + 2) / 3 * 4];
		// lenInUse is the end index of the last complete three-byte group. With off 0 and len 5 it
		// is 3, which leaves two bytes for the padded tail.
		int lenInUse = len / 3 * 3 + off, index = 0;
		int i;
		for (i = off; i < lenInUse; i += 3) {
			// >>> works on the sign-extended int, so the & 0x3F mask is what keeps the alphabet
			// index within 0..63.
			buf[index++] = ALPHABET[(data[i] >>> 2) & 0x3F];
			buf[index++] = ALPHABET[((data[i] & 0x03) << 4)
					| ((data[i + 1] >>> 4) & 0x0F)];
			buf[index++] = ALPHABET[((data[i + 1] & 0x0F) << 2)
					| ((data[i + 2] >>> 6) & 0x03)];
			buf[index++] = ALPHABET[data[i + 2] & 0x3F];
		}
		// The loop leaves i at lenInUse, so the tail branches read the leftover bytes starting
		// there.
		int lenLeft = off + len - lenInUse;
		if (lenLeft == 1) {
			buf[index++] = ALPHABET[(data[i] >>> 2) & 0x3F];
			buf[index++] = ALPHABET[((data[i] & 0x03) << 4) & 0x3F];
			buf[index++] = '=';
			buf[index++] = '=';
		} else if (lenLeft == 2) {
			buf[index++] = ALPHABET[(data[i] >>> 2) & 0x3F];
			buf[index++] = ALPHABET[((data[i] & 0x03) << 4)
					| ((data[i + 1] >>> 4) & 0x0F)];
			buf[index++] = ALPHABET[((data[i + 1] & 0x0F) << 2) & 0x3F];
			buf[index++] = '=';
		}
		byte[] output = new byte[index];
		System.arraycopy(buf, 0, output, 0, index);
		return output;
	}

}
