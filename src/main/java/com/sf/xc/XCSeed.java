/*
 * Encrypts or decrypts with SEED in CBC mode, both directions going through cbc with a new cipher,
 * so every call chains from the IV it is given.
 */
package com.sf.xc;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// SEED-CBC with a 128-bit key over whole 16-byte blocks; callers pad and unpad themselves
public class XCSeed {

	public byte[] CBCEncrypt(byte[] data, byte[] iv, byte[] key) throws XCException {
		return cbc(true, data, iv, key);
	}

	public byte[] CBCDecrypt(byte[] data, byte[] iv, byte[] key) throws XCException {
		return cbc(false, data, iv, key);
	}

	private byte[] cbc(boolean encrypt, byte[] data, byte[] iv, byte[] key) throws XCException {
		// Only whole blocks are accepted: 32 bytes pass as two blocks, 20 bytes are rejected, and
		// empty data gives an empty result.
		if (data.length % 16 != 0)
			throw new XCException("Invalid data length");
		BlockCipher cipher = CBCBlockCipher.newInstance(new SEEDEngine());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16)
			cipher.processBlock(data, i, out, i);
		return out;
	}
}
