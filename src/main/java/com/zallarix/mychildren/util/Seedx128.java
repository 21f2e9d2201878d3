/*
 * Encrypts or decrypts one 16-byte block in place with SEED. SeedEncRoundKey packs the user key
 * into four big-endian ints, and each block call unpacks them back into the same 16 bytes and
 * builds a fresh engine with its own key schedule, so a caller keeps one int[4] and passes it to
 * every block call.
 */
package com.zallarix.mychildren.util;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SEED-128 block cipher (16-byte blocks, 16-byte key) on BouncyCastle's SEED engine. The round key
 * array carries the user key from SeedEncRoundKey to the block calls, where the engine makes its
 * own key schedule.
 */
public class Seedx128 {
	/**
	 * Needs roundKey of at least 4 ints and userKey of at least 16 bytes; e.g. key bytes 01 02 03
	 * 04 become roundKey[0] = 0x01020304.
	 */
	public static void SeedEncRoundKey(int[] roundKey, byte[] userKey) {
		for (int i = 0; i < 4; i++) {
			roundKey[i] = ((userKey[i * 4] & 0xff) << 24) | ((userKey[i * 4 + 1] & 0xff) << 16)
					| ((userKey[i * 4 + 2] & 0xff) << 8) | (userKey[i * 4 + 3] & 0xff);
		}
	}

	public static void SeedEncrypt(int[] roundKey, byte[] data, int offset) {
		process(true, roundKey, data, offset);
	}

	public static void SeedDecrypt(int[] roundKey, byte[] data, int offset) {
		process(false, roundKey, data, offset);
	}

	private static void process(boolean encrypt, int[] roundKey, byte[] data, int offset) {
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Inverse of the packing: byte i takes bits 24 - 8*(i%4) of roundKey[i/4], so i = 5
			// takes bits 16..23 of roundKey[1], and the cast keeps the low 8 bits.
			key[i] = (byte) (roundKey[i / 4] >>> (24 - (i % 4) * 8));
		}
		SEEDEngine engine = new SEEDEngine();
		engine.init(encrypt, new KeyParameter(key));
		// Works in place on data[offset..offset+15], so the array must have 16 bytes from offset.
		engine.processBlock(data, offset, data, offset);
	}
}
