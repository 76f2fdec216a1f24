/*
 * Runs the client side of a record protocol: keyInit builds a handshake message carrying an XCSha1
 * hash of the certificate and, when a certificate is present, a 48-byte random secret encrypted
 * under its public key. keyFinal checks the server reply and cuts MAC keys, cipher keys and IVs
 * from that secret, or takes a replacement certificate. encrypt and decrypt then frame, pad,
 * encrypt with XCSeed CBC and MAC single records using those keys and the stored session id. Calls
 * must run as keyInit, keyFinal, then encrypt or decrypt, since each stage reads fields the one
 * before set; the padding style is a static flag shared by every instance.
 */
package com.sf.xc;

import java.io.IOException;
import java.security.MessageDigest;

public class XCClient
{
	/**
	 * Certificate bytes; keyInit hashes it and encrypts clientRandom under its public key, and
	 * keyFinal's content type 10 replaces it.
	 */
	byte[] cert 		= null;
	byte[] certHash 	= null;
	byte[] clientRandom = null;
	/**
	 * Body of the last keyInit message without its 5-byte header; keyFinal hashes it ahead of the
	 * server reply.
	 */
	byte[] handshake 	= null;
	/**
	 * These six values are cut from keyFinal's 104-byte key block; the client ones protect encrypt
	 * and the server ones check decrypt.
	 */
	byte[] clientMacKey = null;
	byte[] serverMacKey = null;
	byte[] clientKey 	= null;
	byte[] serverKey 	= null;
	byte[] clientIv 	= null;
	byte[] serverIv 	= null;
	/**
	 * Reset to 0 by keyFinal and raised before each encrypt.
	 */
	int  	 sequenceNumber	= 0;
	/**
	 * Set by keyFinal from the server reply; encrypt writes it into each record and decrypt
	 * matches against it.
	 */
	byte[] sessionId;    
	/**
	 * Static, so setPadMode switches padding for all instances; true selects padding of 1 to 16
	 * bytes, false the extra-byte style in encrypt.
	 */
	public static boolean mPadMode = false;

	public XCClient()
	{
	}

	/**
	 * Copies the array, so later changes to the caller's array do not reach this client.
	 */
	public XCClient(byte[] cert)
	{
		this.cert = new byte[cert.length];
		System.arraycopy(cert,0,this.cert,0,cert.length);
	}

	/**
	 * Needs both cert and clientRandom set, which keyInit does just before calling it.
	 */
	public byte[] EncryptedSecret() throws XCException
	{
		XCX509Util xcx = new XCX509Util(cert);
		XCPkcs1PublicKey pkey = xcx.getPkcs1PublicKey();
		XCPkcs1 pkcs1 = new XCPkcs1();
		return	pkcs1.RsaesPkcs1V15Encrypt( pkey,clientRandom );
	}

	/**
	 * Returns the 20-byte XCSha1 digest of the whole input.
	 */
	public byte[] getHash(byte[] mInput)
	{
		XCSha1 xs = new XCSha1();
		byte[] result_hash = new byte[20];

		xs.update(mInput,0,mInput.length);
		xs.doFinal(result_hash,0);
		return result_hash;
	}

	/**
	 * A new XCHmacSha is keyed on every call, so no MAC state carries over between calls.
	 */
	public byte[] getMac(byte[] secret, byte[] mInput)
	{
		XCHmacSha xhs;
		xhs = new XCHmacSha(secret);		
		xhs.update(mInput);
		return xhs.doFinal();
	}

	/**
	 * Expands secret and seed to len rounded up to a multiple of 20: A starts as MAC(secret,
	 * seed), each block is MAC(secret, A + seed), then A becomes MAC(secret, A). For len 104,
	 * pad_len is 16, six blocks fill 120 bytes and the caller uses the first 104. Each MAC must be
	 * at least 20 bytes.
	 */
	public byte[] P_hash(int len,byte[] secret,byte[] seed)
	{
		 byte[] inData = null;
		 byte[] tempA = getMac(secret, seed);
		 int pad_len = (20 - (len % 20)); 
		 // A len already a multiple of 20 would otherwise get one needless extra block.
		 if(pad_len == 20) pad_len = 0;
		 byte[] data = new byte[len + pad_len];
		 int i = 0;
		 for( i = 0 ; i < len + pad_len ; )
		 {
			inData = new byte[ 20 + seed.length ];
			System.arraycopy( tempA, 0, inData, 0, 20 );
			System.arraycopy( seed, 0, inData, 20, seed.length );
			byte[] block = getMac( secret, inData );
			System.arraycopy( block, 0, data, i, 20 );
			i +=20;
			tempA = getMac( secret , tempA );
		}
		return data;
	}

	public byte[] keyInit_base64() throws IOException, XCException
	{
		return XCBase64.encode(keyInit());
	}
	
	/**
	 * Builds the client handshake record: a 5-byte header (type 1, version 2 0, two-byte body
	 * length) and a body of 48 bytes plus the encrypted secret. With no cert the hash is 20 zero
	 * bytes, no secret is sent and clientRandom is left as it was.
	 */
	public byte[] keyInit() throws IOException,XCException
	{   
		byte[] secretKeyEncryped = null;
		XCRand rand = new XCRand();
		if( cert == null )
		{
			if( certHash == null )
			{
				certHash = new byte[20];
			}

			// Clears any hash already held before it is sent.
			for( int x = 0; x < 20; x++ )
			{
				certHash[x] = 0;
			}
		}
		else
		{
			certHash = getHash( cert );
			// 48 new random bytes; keyFinal later uses them as the MAC key for the main secret.
			clientRandom = rand.getRandByte(48);
			secretKeyEncryped = EncryptedSecret();
		}

		int secretKeyLen = 0;
		if(secretKeyEncryped != null)
		{
			secretKeyLen = secretKeyEncryped.length;
		}

		// Body size: 3 version bytes, 20 random, 4 profile bytes, 20 hash and 1 length byte make
		// 48, then the encrypted secret.
		int hlen = 48 + secretKeyLen;
		
        byte[] handshakeResult = new byte[hlen+5];
	
		handshakeResult[5] = 2; //VERSION
		handshakeResult[6] = 0;
		handshakeResult[7] = 20;

		byte[] serverRandom = rand.getRandByte( 20 );
		System.arraycopy(serverRandom,0,handshakeResult,8,20);
		
		handshakeResult[28] = 1;
		handshakeResult[29] = 1;
		handshakeResult[30] = 33; //profile
		handshakeResult[31] = 0;

		System.arraycopy(certHash,0,handshakeResult,32,20);

		if(secretKeyEncryped != null)
		{
			// The encrypted secret's length is kept in one byte.
			handshakeResult[52] = (byte)secretKeyEncryped.length;
			System.arraycopy(secretKeyEncryped,0,handshakeResult,53,secretKeyEncryped.length);
		}
		else
			handshakeResult[52] = 0;
		// Kept without the 5-byte header because keyFinal hashes this body ahead of the server
		// reply.
		handshake = new byte[hlen];
		System.arraycopy(handshakeResult,5,handshake,0,handshake.length);


			// Header filled last; hlen goes big-endian, e.g. 48+128=176 gives 0x00, 0xB0.
			handshakeResult[0] = 1;
			handshakeResult[1] = 2;
			handshakeResult[2] = 0;
			handshakeResult[3] = (byte)((hlen>>>8)&0xFF); 
			handshakeResult[4] = (byte)(hlen & 0xFF); 

		return handshakeResult;
	}

	/**
	 * Parses a server handshake record: content type 2 completes key exchange and returns 1, type
	 * 10 delivers a new certificate and returns -100; any other type, a version byte other than 2
	 * or a declared length longer than the array throws XCException.
	 */
	public int keyFinal(byte[] handshake2) throws IOException, XCException
	{
		int place;

		byte contentType = handshake2[0];

		if(handshake2[1] != 2)
		{
					throw new XCException("Invalid version");
	    }
		int  length  =  ((handshake2[3] & 0xFF)<<8)|(handshake2[4] & 0xFF);

		if(length + 5 > handshake2.length)
		{
					throw new XCException("Invalid input length");
		}

		switch(contentType)
		{
			case 2 :
					if(handshake2[5] != 2)
					{
						throw new XCException("Invalid version : " + handshake2[5]);
					}

            // inputLen counts the bytes from offset 7 that feed the key derivation
            int inputLen = 1 + (handshake2[7] & 0xFF);
            // Skips the length-prefixed field at offset 7 to the session id length byte; e.g. a
            // 20-byte field puts it at offset 28.
            place = 7 + 1 + (handshake2[7] & 0xFF);

            // Session id length is one unsigned byte.
            sessionId = new byte[handshake2[place]&0xFF];
            System.arraycopy(handshake2,place+1,sessionId,0,handshake2[place]&0xFF);
            inputLen += (1+sessionId.length);
            place+=(1+sessionId.length);
					
					// Expects the profile bytes 1, 33, 0 that keyInit also sends.
					if(handshake2[place] != 1 || handshake2[place+1] != 33 || handshake2[place+2] != 0)
					{
						throw new XCException("Invalid profile");
					}

					place += 3;

					// Key input: the random field and the session id with their length bytes, then
					// the 20 bytes after the profile.
					byte[] mInput = new byte[inputLen + 20];
					System.arraycopy(handshake2,7,mInput,0,inputLen);
					System.arraycopy(handshake2,place,mInput,inputLen,20);
					place += 20;

					// Transcript: the client body saved by keyInit, then the server body from
					// offset 5 up to the 20-byte verify value; handshake2.length-25 equals place-5
					// only when that value ends the array.
					byte[] mInput2 = new byte[place-5 + handshake.length];
					System.arraycopy(handshake,0,mInput2,0,handshake.length);
					System.arraycopy(handshake2,5,mInput2,handshake.length,handshake2.length-25);


					byte[] hashHandshake = getHash(mInput2);
		
					byte[] serverVerify = new byte[20];
					System.arraycopy(handshake2,place,serverVerify,0,20);

					// clientRandom is the MAC key here, so keyInit must have run with a
					// certificate.
					byte[] serverMainSecret = getMac(clientRandom,mInput);	
					// 104 bytes split as 20+20 MAC keys, 16+16 cipher keys and 16+16 IVs at the
					// offsets below.
					byte[] keyBlock = P_hash(104,serverMainSecret,mInput);
					clientMacKey = new byte[20];
					serverMacKey = new byte[20];
					clientKey	= new byte[16];
					serverKey	= new byte[16];
					clientIv	= new byte[16];
					serverIv	= new byte[16];
					System.arraycopy(keyBlock,0,clientMacKey,0,20);
					System.arraycopy(keyBlock,20,serverMacKey,0,20);
					System.arraycopy(keyBlock,40,clientKey,0,16);
					System.arraycopy(keyBlock,56,serverKey,0,16);
					System.arraycopy(keyBlock,72,clientIv,0,16);
					System.arraycopy(keyBlock,88,serverIv,0,16);

					// Each new key set restarts record numbering.
					sequenceNumber = 0;

					byte[] serverVerifyCal = getMac(serverMacKey, hashHandshake);
					// The keys are stored before this check, so a failed check still leaves them
					// replaced.
					if( !MessageDigest.isEqual(serverVerify, serverVerifyCal) )
						throw new XCException("Invalid handshake MAC");

					return 1;
					
			case 10 :
				// Skips the length-prefixed field at offset 5 to reach the profile type byte.
				place = 5 + handshake2[5] + 1;

				int profileType = handshake2[place++];

				if(profileType != 1)
				{
					throw new XCException("Invalid new profile type");
				}

				// Two-byte big-endian certificate length follows the profile type.
				length = ((handshake2[place++] & 0xFF)<<8)|(handshake2[place++] & 0xFF);

				cert = new byte[length];
				System.arraycopy(handshake2, place, cert, 0, length);

				// Replacing cert and certHash makes a following keyInit build its message from
				// this certificate.
				certHash = getHash(cert);
	
				return -100;
			default :
				throw new XCException("Invalid content type (" + contentType + ")");
		}
	}
			
	public int keyFinal(String handshake2) throws IOException, XCException
	{
		return keyFinal(XCBase64.decode(handshake2));
	}

	/**
	 * Builds one data record: the frame is a 4-byte sequence number, 2-byte length, data and
	 * padding, encrypted with clientKey and clientIv, then MACed with clientMacKey. Needs keyFinal
	 * to have set keys and sessionId; empty input, or 32768 bytes or more, throws.
	 */
	public byte[] encrypt(byte[] input) throws IOException, XCException
	{
		int input_len = 0;

		if( input == null || input.length == 0 )
		{
			throw new XCException("Invalid input");
		}

		input_len = input.length;
		if(input_len >= 32768)
		{
			throw new XCException("Input is too large (more than 32K)");
		}

		int pad_len;
		if( mPadMode )
		{
				  	// Pads the frame to a multiple of 16 with 1 to 16 bytes each equal to the
				  	// count; e.g. 10 data bytes give 16-(16%16)=16, sixteen 16s and a 32-byte
				  	// frame.
				  	pad_len = 16 - ((input_len+2+4) % 16);
		}
		else
		{
				  	// Here pad_len is 0 to 15 and pad_len+1 bytes of value pad_len follow; e.g. 10
				  	// bytes give (16-(17%16))%16=15, sixteen 15s and 32 bytes; 9 bytes give a
				  	// single 0 and 16 bytes.
				  	pad_len = (16 - ((input_len+2+4+1) % 16)) % 16;
		}

		byte[] dec_input;

		if( mPadMode )
			dec_input = new byte[6 + input_len + pad_len];
		else
			dec_input = new byte[6 + input_len + pad_len + 1];

		// Raised before use, so the first record after keyFinal carries 1.
		sequenceNumber++;
		dec_input[0] = (byte)((sequenceNumber >> 24) & 0xFF);
		dec_input[1] = (byte)((sequenceNumber >> 16) & 0xFF);
		dec_input[2] = (byte)((sequenceNumber >> 8) & 0xFF);
		dec_input[3] = (byte)(sequenceNumber & 0xFF);

		dec_input[4] = (byte)((input_len >> 8) & 0xFF);
		dec_input[5] = (byte)(input_len & 0xFF);
			
		System.arraycopy(input,0,dec_input,6,input_len);

		int i;

		//pkcs#5
		if( mPadMode ) {
			for(i = 0 ; i < pad_len ; i++)
			{
				dec_input[6 + input_len + i] = (byte)pad_len;
			}
		}
		else 
		{
			for(i = 0 ; i < pad_len + 1 ; i++)  
			{
				dec_input[6 + input_len + i] = (byte)pad_len;
			}
		}

		XCSeed xc = new XCSeed();
		byte[] enc_input = xc.CBCEncrypt(dec_input, clientIv, clientKey);

		int bufLen = 0;

		int place = 0;
		byte[] result;

		// Record: 5-byte header, session id length and id, 2-byte ciphertext length, ciphertext
		// and 20-byte MAC.
		result = new byte[5 + 1 + sessionId.length + 2 + enc_input.length + 20];
		result[5] = (byte)sessionId.length;
		System.arraycopy(sessionId,0,result,5+1,sessionId.length);
		place = 5+1+sessionId.length;
		result[place++] = (byte)((enc_input.length >> 8) & 0xFF);
		result[place++] = (byte)(enc_input.length & 0xFF);
		
		System.arraycopy(enc_input,0,result,place,enc_input.length);
		place += enc_input.length;	

		// The MAC covers everything after the header through the ciphertext.
		bufLen = 1 + sessionId.length + 2 + enc_input.length;
		byte[] sequenceEnc = new byte[bufLen];

		System.arraycopy(result, 5, sequenceEnc, 0, bufLen);

		byte[] sequenceMac = getMac(clientMacKey, sequenceEnc);

		System.arraycopy(sequenceMac, 0, result, place, 20);
		place += 20;

		result[0] = 0x03;
		result[1] = 0x02;
		result[2] = 0x00;
		// Header length counts everything after the header, MAC included.
		result[3] = (byte)(((place - 5) >> 8) & 0xFF);
		result[4] = (byte)((place - 5) & 0xFF);

		return result;
	}

	public String encryptB64(byte[] input) throws IOException, XCException
	{
		byte[] encrypt_result = encrypt( input );
		return new String(XCBase64.encode( encrypt_result ));
	}

	/**
	 * Opens a record in encrypt's layout using the server's keys: checks type 3, version 2, exact
	 * length and session id, then the MAC with serverMacKey before decrypting, then the pad byte
	 * and inner length; each failed check throws XCException.
	 */
	public byte[] decrypt(byte[] input) throws IOException, XCException
	{
		System.out.println("################");
		int input_len = 0;
		byte[] dec_val = null;
		int pad_len = 15;

		if( input == null || input.length == 0 )
		{
			throw new XCException("Invalid input");
		}

		input_len = input.length;

		if(input_len < 6)
		{
			throw new XCException("Invalid message length");
		}

		if(input[0] != 3)
		{
			throw new XCException("Invalid content type");
		}

		if(input[1] != 2)
		{
			throw new XCException("Invalid version");
		}

		int place=0;
		int length = ((input[3] & 0xFF)<<8)|(input[4] & 0xFF);
		if(length + 5 != input.length)
		{
			throw new XCException("Invalid message length");
		}

		// Id length comes from a signed byte, and only that many leading bytes of the stored id
		// are compared.
		int sessionIdLen = input[5];
		if(sessionIdLen < 0 || sessionIdLen > sessionId.length)
		{
			throw new XCException("Invalid session id not matched");
		}
		// Smallest body: id length byte, id, 2-byte ciphertext length and 20-byte MAC.
		if(length < 1 + sessionIdLen + 2 + 20)
		{
			throw new XCException("Invalid message length");
		}
		for(int i = 0; i < sessionIdLen; i++)
		{
			if(input[5+1+i] != sessionId[i])
			{
					throw new XCException("Invalid session id not matched");
		    }
		}

		place += 5+1+sessionIdLen;

		// The MAC covers the body without its last 20 bytes, as in encrypt.
		dec_val = new byte[length - 20];
		System.arraycopy(input, 5, dec_val, 0, dec_val.length);
			
		System.out.println("111111111################");

		byte[] decrypt_hash = getMac(serverMacKey , dec_val);

		byte[] received_mac = new byte[20];
		System.arraycopy(input, 5+dec_val.length, received_mac, 0, 20);
		if(!MessageDigest.isEqual(decrypt_hash, received_mac))
		{
			throw new XCException("Bad mac");
		}
		System.out.println("222222222222################");

		int enc_input_len = ((input[place++]&0xFF)<<8)|(input[place++]&0xFF);

		// The ciphertext must end before the MAC.
		if(place + enc_input_len > 5 + dec_val.length)
		{
			throw new XCException("Invalid message length");
		}

		byte[] enc_input = new byte[enc_input_len];
		System.arraycopy(input,place,enc_input,0,enc_input_len);

		XCSeed xc = new XCSeed();

		byte[] dec_result = xc.CBCDecrypt(enc_input, serverIv, serverKey);
		System.out.println("333333333################");

		if(dec_result == null || dec_result.length < 6)
		{
			throw new XCException("Invalid message length");
		}

		if( mPadMode )
			pad_len++;

		// Last byte is the pad count; the limit is 15, or 16 in pad mode, matching the ranges
		// encrypt writes.
		if(dec_result[dec_result.length-1] > pad_len)
			throw new XCException("Invalid padding. padLen = " + dec_result[dec_result.length-1]);

		System.out.println("44444444444################");

		byte[] input_plain = null;

		int plain_len = 0;

		System.out.println("5555555555################");

		// Plain length sits after the 4-byte sequence number, and the data starts at offset 6.
		plain_len = ((dec_result[4]&0xFF)<<8)|(dec_result[5]&0xFF);
		System.out.println("66666666666666################");
		System.out.println(plain_len);
		if(plain_len > dec_result.length - 6)
		{
			throw new XCException("Invalid message length");
		}
		input_plain = new byte[plain_len];

		System.arraycopy(dec_result, 6, input_plain, 0, plain_len);
		System.out.println("77777777777################");

		return input_plain;
	}

	public byte[] decryptB64(String cipherBase64) throws IOException, XCException
	{
		byte[] decipher = XCBase64.decode(cipherBase64);
		return decrypt(decipher);
	}

	/**
	 * Sets the static flag, so padding changes for every instance.
	 */
	public void setPadMode() { mPadMode = true; }
	public void getVersion()
	{
		System.out.println("XecureConnect Ver2.1 : two Padding Support(random && PKCS#5) "); 
		return;
	}
}
