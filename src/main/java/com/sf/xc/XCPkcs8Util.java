/*
 * Turns a password-encrypted private key into its PrivateKeyInfo DER in two stages. The first
 * parses the EncryptedPrivateKeyInfo and, by the algorithm OID, derives a key and IV with PBKDF2,
 * PBKDF1 or the PKCS#12 generator. The second runs CBC with padding removal over the encrypted
 * data and checks that the result parses. Malformed input or an unknown algorithm raises
 * XCException, while any failure in the second stage returns null.
 */
package com.sf.xc;

import java.util.Arrays;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// Decrypts a PKCS#8 EncryptedPrivateKeyInfo in one of the schemes that XCOid holds
public class XCPkcs8Util {

	// the PrivateKeyInfo DER, or null when the password is wrong
	public byte[] GetDecryptedPrivateKey(byte[] encryptedPrivateKeyInfo, byte[] password) throws XCException {
		// SEED is the cipher in every branch except the 3DES one, which replaces it.
		BlockCipher engine = new SEEDEngine();
		CipherParameters params;
		EncryptedPrivateKeyInfo info;
		try {
			info = EncryptedPrivateKeyInfo.getInstance(encryptedPrivateKeyInfo);
			AlgorithmIdentifier alg = info.getEncryptionAlgorithm();
			// getEncoded includes the tag and length octets as well as the content, and it is this
			// full encoding that is compared with the XCOid constants.
			byte[] oid = alg.getAlgorithm().getEncoded();

			if (Arrays.equals(oid, XCOid.idPBES2)) {
				PBES2Parameters pbes2 = PBES2Parameters.getInstance(alg.getParameters());
				PBKDF2Params kdf = PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters());
				PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA1Digest());
				gen.init(password, kdf.getSalt(), kdf.getIterationCount().intValue());
				byte[] iv = ASN1OctetString.getInstance(pbes2.getEncryptionScheme().getParameters()).getOctets();
				// PBKDF2 with HMAC-SHA1 yields 128 bits, the 16-byte SEED key; the IV is the OCTET
				// STRING held in the encryption scheme's parameters.
				params = new ParametersWithIV(gen.generateDerivedParameters(128), iv);
			} else if (Arrays.equals(oid, XCOid.pbeWithSHA1AndSEED1) || Arrays.equals(oid, XCOid.pbeWithSHA1AndSEED)) {
				PBEParameter pbe = PBEParameter.getInstance(alg.getParameters());
				PKCS5S1ParametersGenerator gen = new PKCS5S1ParametersGenerator(new SHA1Digest());
				gen.init(password, pbe.getSalt(), pbe.getIterationCount().intValue());
				// PBKDF1 with SHA-1 yields 160 bits, or 20 bytes: bytes 0 to 15 become the key,
				// and for pbeWithSHA1AndSEED1 bytes 16 to 19 are hashed and the first 16 bytes of
				// that hash become the IV.
				byte[] dk = ((KeyParameter) gen.generateDerivedParameters(160)).getKey();
				byte[] iv = "0123456789012345".getBytes();
				if (Arrays.equals(oid, XCOid.pbeWithSHA1AndSEED1))
					iv = Arrays.copyOf(KBXCServer.getHash(Arrays.copyOfRange(dk, 16, 20)), 16);
				params = new ParametersWithIV(new KeyParameter(dk, 0, 16), iv);
			} else if (Arrays.equals(oid, XCOid.pbeWithSHA1And3KeyTDES)) {
				PKCS12PBEParams pbe = PKCS12PBEParams.getInstance(alg.getParameters());
				PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
				// The password bytes are decoded with the platform charset, then encoded the
				// PKCS#12 way as UTF-16 big-endian with a two-byte zero terminator.
				gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(new String(password).toCharArray()),
						pbe.getIV(), pbe.getIterations().intValue());
				// 192 bits of key for three-key 3DES and 64 bits of IV, one DES block.
				params = gen.generateDerivedParameters(192, 64);
				engine = new DESedeEngine();
			} else {
				throw new XCException("Unsupported algorithm : " + alg.getAlgorithm());
			}
		} catch (java.io.IOException | RuntimeException e) {
			throw new XCException("Invalid encrypted private key : " + e.getMessage());
		}

		try {
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine));
			cipher.init(false, params);
			byte[] enc = info.getEncryptedData();
			// getOutputSize gives an upper bound; the copy below trims out to the bytes actually
			// written once the padding is stripped.
			byte[] out = new byte[cipher.getOutputSize(enc.length)];
			int len = cipher.processBytes(enc, 0, enc.length, out, 0);
			len += cipher.doFinal(out, len);
			out = Arrays.copyOf(out, len);
			PrivateKeyInfo.getInstance(out); // a wrong password gives no PrivateKeyInfo
			return out;
		} catch (InvalidCipherTextException | RuntimeException e) {
			return null;
		}
	}
}
