/*
 * Runs the server side of a key-exchange and record-protection protocol. The static init loads
 * server certificates and private keys from a configuration file into the shared g_cert_list; init
 * must run before any handshake. Per connection, keyFinal calls decodeKeyInit, which parses the
 * client's key-init message, matches a certificate by SHA-1 hash and RSA-decrypts the client
 * secret. encodeKeyFinal then expands that secret into a 104-byte key block and stores it with
 * mKmp under the session id. encrypt and decrypt later read that key block and the sequence
 * counters back from mKmp to wrap and unwrap records with SEED-CBC plus HMAC.
 */
package com.sf.xc;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class KBXCServer {
 	
 	// Server Secret Key
 	byte[] mSecret = null;

	/**
	 * Filled by encodeKeyFinal from key-block bytes 0-19 (client) and 20-39 (server); the server
	 * value keys the handshake MAC.
	 */
	public byte mClientMacSecret[] = null;	
	public byte mServerMacSecret[] = null;	
	
 	// Client Key (128bit block cipher 128bit)
	public byte mClientKey[] = null;		
	
	// Server Key(128bit block cipher 128bit)
	public byte mServerKey[] = null;		
	
 	// Client IV (128bit block cipher 128bit)
	public byte mClientIv[] = null;			
	
 	// Server IV (128bit block cipher 128bit)
	public byte mServerIv[] = null;			
	
	// Last sequence of send handshake or application data
	int	mSeq = 0;							

	// Number of the certificates in the cert_storage
	static int		sCertCount;			
	
	/**
	 * Identifier byte taken from the key-init message; buildCertResponse passes it to Get_Certs to
	 * choose which certificate to return.
	 */
	int 	mCertType = 0;
	
	/**
	 * Copied from the key-init message, echoed in every response and mixed into the key-derivation
	 * seed.
	 */
	byte[]  mProcessId;	
	/**
	 * The three profile bytes, checked to be 1, 33, 0 by decodeKeyInit; byte 1 also selects the
	 * hashID given to mKmp.
	 */
	byte[]	mProfile; 
	
	// Session ID
	public byte[]	mSid = new byte[20];				
	
	/**
	 * Capacity of g_cert_list; init rejects a TOTAL_CERTS value above it.
	 */
	public final static int MAXCERTS = 8;
	// session id length
	public int mSidLen = 20;
	
	// 초기화 여부
	public static boolean initFlag = false; 

	// Padding mode (see setPadMode)
	public static boolean mPadMode=false;		
	/**
	 * Filled in order by _init; only entries 0 to sCertCount-1 hold data and are searched.
	 */
	public	static XCCertStorage[] g_cert_list = new XCCertStorage[MAXCERTS];

	/**
	 * Static and assigned by decodeKeyInit to the matched certificate, so it holds the certificate
	 * of the most recent successful decode across all instances; EncryptedSecret reads it.
	 */
	private static byte[] sPublicKey = null;

	public XCDer der = new XCDer();	
	
	/**
	 * Stores and returns key blocks and client/server sequence numbers keyed by session id, which
	 * is how a handshake and later encrypt/decrypt calls share state.
	 */
	KMP_Manager mKmp = new KMP_Manager();

	/**
	 * SEED-CBC decrypts the input with fixed key material, then strips padding: the last byte n
	 * gives the pad count and n+1 bytes are removed. Example: a 32-byte result ending in 3 returns
	 * its first 28 bytes.
	 */
	public static byte[] _Seed_Decrypt(byte[] input) throws XCException, Exception{
	    
	    if(input ==null)
			throw new XCException("Invalid input");
	   	
	    XCSeed Seed=new XCSeed();
	    byte[] Seed_Dec = Seed.CBCDecrypt(input , "SEED_IV_16_BYTES".getBytes(), "SEED_KEY_16BYTES".getBytes()); 
	   
	    // Remove padding 
	    byte padlen = Seed_Dec[Seed_Dec.length-1];
	    if(padlen <= 15) {
			
	    byte[] dec = new byte[Seed_Dec.length-(padlen+1)];
		System.arraycopy(Seed_Dec, 0, dec,0, (Seed_Dec.length)-(padlen+1));
		
		return dec;
	    }
		else
				throw new XCException("Invalid padding. padLen = " + Seed_Dec[Seed_Dec.length-1]);
	}	
	
	/**
	 * Builds one certificate entry from certificate bytes, private-key bytes and an optional
	 * password, and appends it to g_cert_list. Returns 0 without storing anything once initFlag is
	 * set, otherwise 1; any decode or format problem throws.
	 */
	public static int _init(byte[] server_cert,byte[] server_pkcs8_key,byte[] server_kpass , int cert_status , int cert_type ) throws XCException, Exception {
		
		byte[] Der_Key = null;
		    
		// Local certificate management entity 생성 
		XCCertStorage server_cred = new XCCertStorage();
		
		if(initFlag) {
			return 0 ;
		}
		
		if ( server_kpass != null && server_kpass.length  > 0){ 		
			Der_Key = XCBase64.decode(server_kpass);
			if(Der_Key == null) {
				throw new XCException("Base64 Decode Failed!!");
			}	
			
			// The Base64-decoded password is itself SEED-encrypted; its decrypted form is the
			// password used to open the PKCS#8 key.
			Der_Key = _Seed_Decrypt(Der_Key);
			
			XCPkcs8Util p8 = new XCPkcs8Util();			
			Der_Key = p8.GetDecryptedPrivateKey(server_pkcs8_key,Der_Key);
			if(Der_Key == null)  {
				throw new XCException("Password is wrong");
			}						
			setPrivateKey(Der_Key,server_cred);
			
		} else {
			
			// Without a password the key must be unencrypted: a leading '-' means PEM armour, a
			// leading '0' is byte 0x30, the DER SEQUENCE tag.
			if(server_pkcs8_key[0] == '-') {  // PEM encoding
				Der_Key= XCPem.decodePem(server_pkcs8_key);
				if (Der_Key.length <= 0)  {
					throw new XCException("private_key pem Decode Failed!!");
				}					

				server_cred.privateKey.getKeyFromDer(Der_Key);			
			}
			else  if(server_pkcs8_key[0] == '0')  {    // Binary Encoding	
				server_cred.privateKey.getKeyFromDer(server_pkcs8_key);
			}
			else throw new XCException("Invalid Input!!!");
		}
		if(server_cert != null && server_cert.length != 0) {
			
			// The same first-byte test as for the key: '-' selects PEM decoding, '0' takes the
			// bytes as DER directly.
			if(server_cert[0] == '-'){  // PEM encoding
				Der_Key= XCPem.decodePem(server_cert);

				if (Der_Key.length <= 0)  {
					throw new XCException("Server cert pem Decode Failed!!");
				}	
				
				// Store public key to the credential
				server_cred.setCert(Der_Key);
				 
				// Cert Length
				server_cred.setCertlength(Der_Key.length);		
			
				// Cert hash
				server_cred.setCerthash(getHash(Der_Key)); 
			}
			else if(server_cert[0] == '0') { // Binary 
				// Store public key to the credential
				server_cred.setCert(server_cert);
				 
				// Cert hash
				server_cred.setCerthash(getHash(server_cert)); 
				
			}					
			else	throw new XCException("Cert Invalid Input!!!");
		}
		else throw new XCException("Cert Invalid Input!!!");			
		
		// Set Cert Status
		server_cred.setCertstat(cert_status); 
		
		// Set Cert type 
		server_cred.setCertexp(cert_type);
		
		// Post-increment leaves sCertCount equal to the number of stored entries.
		g_cert_list[sCertCount++] = server_cred;
		
		return 1;

	}
	

	 /**
	  * Synchronized one-time setup: starts the mKmp client, loads the configuration, then calls
	  * _init for entries 1 to TOTAL_CERTS. For entry n it reads the file paths in SERVER_CERT_n
	  * and SERVER_KEY_n, passes SERVER_KEY_PASS_n as given, and uses CERT_STATUS_n and
	  * CERT_TYPE_n. Example: TOTAL_CERTS=2 reads the _1 and _2 keys. initFlag is set only after
	  * the loop, so an exception leaves it false.
	  */
	 public static  synchronized void init(String conf_file, String kmp_ipaddr, int kmp_port) throws FileNotFoundException,IOException , XCException , EOFException , Exception{
		 
		byte[] tempcert,tempkey,tempkpass;
		int certstatus,certtype;
		if(initFlag) {
			return;
		}
		
		// KMP Client init
		KMP_Manager.KMPclnt_Init(kmp_ipaddr, kmp_port);
		
	    XCConf xc_conf = new XCConf();	
	   
	    // Load configuration file	
	    xc_conf.xm_conf_load(conf_file);

	    // Get Total count of the certificates in the cert storage
	    int Xc_num_of_certs = xc_conf.xc_conf_get_num("TOTAL_CERTS");


	    // Negative counts and counts above MAXCERTS are rejected; zero loads no certificates but
	    // still marks initialisation done.
	    if(Xc_num_of_certs < 0 ) {
	        throw new XCException("XM_ERR_CONF_TOTAL_CERTS");
	    }
	    else if(Xc_num_of_certs > MAXCERTS) {
	    throw new XCException("XM_ERR_TOO_MANY_CERTS");
	    }
	 

	    for(int i=0 ; i < Xc_num_of_certs ; i++) {
	    	
	    	tempcert = xc_conf.xc_conf_get_str("SERVER_CERT_"+(i+1));
	    	tempkey = xc_conf.xc_conf_get_str("SERVER_KEY_"+(i+1));
	    	tempkpass= xc_conf.xc_conf_get_str("SERVER_KEY_PASS_"+(i+1));
	    	certstatus = xc_conf.xc_conf_get_num("CERT_STATUS_"+(i+1));
	    	certtype = xc_conf.xc_conf_get_num("CERT_TYPE_"+(i+1));
	    	if(_init(XCUtil.readFile(new String(tempcert)),XCUtil.readFile(new String(tempkey)),tempkpass , certstatus , certtype  ) <0 )
	    		throw new XCException("_init err!");
	    }
	    initFlag = true;

	}
	

	public static void setPrivateKey(byte[] keyBytes, XCCertStorage vk) throws XCException {
		vk.privateKey.getKeyFromDer(keyBytes);
	}
	
	/**
	 * Overwrites the contents of mSecret with fresh random bytes of the same length and returns
	 * them RSA PKCS#1 v1.5 encrypted under the public key of the certificate in sPublicKey. Needs
	 * mSecret to be non-null, which decodeKeyInit provides.
	 */
	public byte[] EncryptedSecret() throws XCException {
		XCX509Util x509 = new XCX509Util(sPublicKey);
		XCPkcs1PublicKey publicKey = x509.getPkcs1PublicKey();
		XCPkcs1 pkcs1 = new XCPkcs1();
	
		XCRand rand = new XCRand();   // Fill the secret with random bytes
		byte[] randSecret = rand.getRandByte(mSecret.length);
		System.arraycopy(randSecret, 0, mSecret, 0, mSecret.length);
		
		return pkcs1.RsaesPkcs1V15Encrypt(publicKey, mSecret);
	}
	
	/**
	 * Returns the 20-byte SHA-1 digest of the whole message.
	 */
	public static byte[] getHash(byte[] msg){
		XCSha1 mSha1 = new XCSha1();
		byte[] result = new byte[20];
		mSha1.update(msg,0,msg.length);
		mSha1.doFinal(result, 0);
		return result;
	}	

	/**
	 * HMAC of msg under key; callers treat the result as 20 bytes.
	 */
	public byte[] getMac(byte[] key, byte[] msg) {
		XCHmacSha mac = new XCHmacSha(key);
		mac.update(msg);
		return mac.doFinal();
	}
	
	/**
	 * A TLS pseudo-random function (PRF) which converts a secret into
	 * a longer stream of secure data.
	 *   P_hash(secret, data) = HMAC_hash(secret, A(1) + data) +
	 *                          HMAC_hash(secret, A(2) + data) +
	 *                          HMAC_hash(secret, A(3) + data) + ...
	*	
	*	A(0) = data
	*	A(i) = HMAC_hash(secret, A(i-1))
	 * @param len number of bytes requested, rounded up to a multiple of 20
	 * @param secret HMAC key
	 * @param seed data
	 * @return the generated key material
	 */
	
	public byte[] P_hash(int len,byte[] secret, byte[] seed) {
			
		byte[] block=null;
	    byte[] tempA = getMac(secret, seed);
		// padlen rounds len up to a whole number of 20-byte blocks. Example: len 104 gives
		// 104%20=4, padlen 16, indata_len 120, so six blocks; len 100 gives padlen 20, reset to 0,
		// so five blocks.
		int offset = 0, hashlen = 20, padlen = hashlen - (len % hashlen);
		
	    if (padlen ==20)
	    	padlen=0;
	    
		int indata_len = len + padlen;
		byte[] out_data = new byte[indata_len];
		// Working buffer laid out as A(i) in the first 20 bytes followed by the seed.
		byte[] inData = new byte[seed.length + hashlen];
		
		do {
			System.arraycopy(tempA, 0, inData, 0, hashlen);
			System.arraycopy(seed, 0, inData, hashlen, seed.length);
			block = getMac(secret, inData);
			System.arraycopy(block, 0, out_data, offset, hashlen);
			offset += hashlen;
			
			// The loop stops once the rounded length is filled, so the result can exceed len;
			// encodeKeyFinal reads only the first 104 of 120 bytes.
			if (offset >= indata_len) {
				break;
			}
			// Next A(i) = HMAC(secret, A(i-1)), matching the recurrence in the doc comment.
			tempA = getMac(secret, tempA);			
		} while (true);

		return out_data;
		
	}

	// Handle client key init and build the server response
	public byte [] keyFinal(byte message [], byte msg_a [] , int test_flag) throws IOException , XCException , SocketException , UnknownHostException , Exception{
		
		int flag ;
		
		if(message == null)
			throw new XCException("Invalid input");
		
        // decodeKeyInit returns -100 when no stored certificate hash matches the client's; with
        // test_flag 1 the server then answers with a certificate instead of key material.
        flag =  decodeKeyInit(message);	

		if(flag == -100) {
        	if (test_flag == 1) {
        		return buildCertResponse();
        	}
        }
         
         // All other cases build the key-final message; a null msg_a makes a new session id, a
         // non-null one is reused as the session id.
         return encodeKeyFinal(message , msg_a);  // Multi_session_id
	}
	
	 /**
	  * Linear scan returning the index of the first stored certificate whose SHA-1 equals the 20
	  * bytes at Offset, or -1; byteCompare reports 0 for equal ranges.
	  */
	 public int hashCompare(byte[] s , int Offset) {

			
			int err=0;
			
			for(int i=0;i <sCertCount ; i++) {
			err=der.byteCompare(s, Offset, g_cert_list[i].certHash, 0, 20);
			if(err == 0) {
				return i;
			}
		}
			return -1;
		} 

	 /**
	  * Parses a key-init message: type 1, version 2, identifier, 2-byte body length, client
	  * version 2, an unused byte, process-id length and bytes, profile count 1, three profile
	  * bytes, a 20-byte certificate hash, a 1-byte RSA length and the RSA ciphertext. Returns 1
	  * after decrypting the secret, or -100 if no certificate matches; fields set before the hash
	  * check stay set for buildCertResponse. Example: a 4-byte process id puts the profile count
	  * at offset 12, the hash at 16-35 and the RSA length at 36.
	  */
	 public int decodeKeyInit(byte[] message) throws IOException,XCException{
		
		    int len,pid_len,identifier,profile_num;
		    int cert_idx;
		   	 
		    byte[] pRsaEncKey=null  ;
		    int pRsaEncKey_len ;
		    int Pos =0;
		    
		    if(message == null)
				throw new XCException("Input is null");   
		    
	        if(message[Pos] != 1){
			    	
	        	throw new XCException("Invalid type : " +message[Pos]);
			     }        
	              Pos += 1; 

	              if(message[Pos] != 2){
		            	
	            	  throw new XCException("Invalid version : "+ message[Pos]);
			     }
			
	            Pos += 1; 
	            
	            identifier =  message[Pos++];     //hash , decy -> identifier
	            this.mCertType = identifier; 
	            // Big-endian length of the body after the 5-byte header, accepted only from 1 to
	            // 1024; encodeKeyFinal reuses these two bytes to take the client body into its MAC
	            // input.
	            len = message[Pos++] & 0xFF ;  
	            len = (len <<8) | message[Pos++] & 0xFF; 
	            
	            if( len <=1024&& len>0) {
	            	;
	            }
	            else{
	            	throw new XCException("Invalid length : "+len);
	            }
	            
	            if(message[Pos++] != 2) {
	            	throw new XCException("Invalid client version : "+ message[Pos-1]);
	            }
	            
	            // byte 6 is not used
	            Pos++;
	            
                pid_len = message[Pos++] & 0xFF;
                this.mProcessId = new byte[pid_len];
                if(pid_len > 32) {
                	throw new XCException("Invalid Process id length : "+pid_len);
                }

                System.arraycopy(message, Pos, mProcessId,0, pid_len);			
    			Pos += pid_len;
    			

    		    
    			if( (profile_num = message[Pos++] & 0xFF) != 1) {
    				throw new XCException("Invalid Profile Number : " + profile_num);
    			}else {                        
    				if (!( message[Pos] == 1 &&
    						message[Pos+1] == 33 &&
    						message[Pos+2] == 0 )){
    					throw new XCException("Invalid Profile");  				
    				}       			
    				this.mProfile=new byte[3];
        			this.mProfile[0] = message[Pos++];
        			this.mProfile[1] = message[Pos++];
        			this.mProfile[2] = message[Pos++];	
    			}	
    	         // Hash check
			     if((cert_idx = hashCompare(message , Pos)) < 0) {
				     return -100;
			     }
			     Pos += 20;
									
				 XCCertStorage mySession;
				 mySession = g_cert_list[cert_idx];

		        //  Encrypted pre-secret 
		        pRsaEncKey_len = message[Pos++] & 0xFF;  // RSA_encryption_key
		        pRsaEncKey = new byte[pRsaEncKey_len];
		        System.arraycopy(message, Pos, pRsaEncKey, 0, pRsaEncKey_len);	

		        XCPkcs1 rsa = new XCPkcs1();
		        // PKCS#1 v1.5 decryption with the private key of the matched certificate yields
		        // the shared secret used for key derivation.
		        this.mSecret = rsa.RsaesPkcs1V15Decrypt(mySession.privateKey,pRsaEncKey); 	
			
				this.sPublicKey = mySession.cert;
	    
	    return 1;
	    
	 }
	 
	 // Builds the server key final message
	 public byte[] encodeKeyFinal(byte[] message , byte [] msg_id)
			 throws IOException , XCException ,Exception, SocketException , UnknownHostException
	 {
	
		// Builds the key-final reply: 2, 0, process id, session id, profile, 20 random bytes, then
		// a 20-byte MAC. The seed is process id, session id and the random bytes, each id prefixed
		// by its length; HMAC(mSecret, seed) keys P_hash, whose output is split into the MAC
		// secrets, keys and IVs and stored with mKmp under the session id.
		int pos=0,seed_len=0;
	    byte[] seed= null;
		int  len=0;
		
		 byte[] send = new byte[200];
		 byte[] mac_result;
		 
		 // Client body length from bytes 3-4 of the key-init message; those body bytes followed by
		 // this reply's body form the transcript that is hashed and MACed.
		 len = (len << 8) | message[3] & 0xFF;
		 len = (len << 8) | message[4] & 0xFF;

	   	 send[pos++] = 2;
	  	 send[pos++] = 0;	
		
		 send[pos++] = (byte)this.mProcessId.length;
		 System.arraycopy(this.mProcessId, 0, send, pos, this.mProcessId.length);
		 pos +=  this.mProcessId.length;
		 
		 
		 if(msg_id ==null)
		 {
			
			 send[pos++] = (byte)this.mSidLen;
			 // KMPclnt_CreateID fills the new array, so the session id length is mSidLen.
			 mSid = new byte[this.mSidLen];
		 
			 // Session ID Creation 
			 mKmp.KMPclnt_CreateID(mSid);
			 System.arraycopy(mSid, 0, send, pos, this.mSidLen);
			 pos += this.mSidLen;
		 }
		// Multi_session
		 else
		 {
			 send[pos++] = (byte)msg_id.length;
			 mSid = new byte[msg_id.length];
			 System.arraycopy(msg_id, 0, mSid, 0, msg_id.length);
			 System.arraycopy(msg_id, 0,send, pos, msg_id.length );	
			 pos += msg_id.length; 
		 }
		
		System.arraycopy(this.mProfile,0, send, pos , this.mProfile.length);
		pos += this.mProfile.length;
		
		
		// Server Random value Generation
		XCRand rand = new XCRand();		 
		seed = rand.getRandByte(20);	


		System.arraycopy(seed,0, send, pos , 20);
		pos += 20; 
		
		int idx=0;
	    seed_len=1+this.mProcessId.length +1+this.mSid.length + 20;
		
	    byte[] seed_buf = new byte[seed_len];
	
		seed_buf[idx++] = (byte)(this.mProcessId.length);
		System.arraycopy(this.mProcessId, 0, seed_buf, idx, this.mProcessId.length);
		 idx += this.mProcessId.length;
		 
		seed_buf[idx++] = (byte)(this.mSid.length);
		System.arraycopy(this.mSid, 0, seed_buf, idx, this.mSid.length);
		 idx += this.mSid.length;
		
		System.arraycopy(seed, 0, seed_buf, idx, 20);

		// Key block length
		int key_block_len = 104;
		
		// The secret is not used directly as the P_hash key; it is first mixed with the same seed
		// through HMAC.
		byte[] key_seed = getMac(this.mSecret,seed_buf);
			
		byte[] key_block =  P_hash(key_block_len, key_seed, seed_buf);	
		
		this.mClientMacSecret= new byte[20];
		this.mServerMacSecret= new byte[20];
		this.mClientKey= new byte[16];
		this.mServerKey= new byte[16];
		this.mClientIv= new byte[16];
		this.mServerIv= new byte[16];
		
		// Key block layout: 0-19 client MAC secret, 20-39 server MAC secret, 40-55 client key,
		// 56-71 server key, 72-87 client IV, 88-103 server IV; encrypt and decrypt read these same
		// offsets back from mKmp.
		System.arraycopy(key_block,0, this.mClientMacSecret, 0, 20 );
		System.arraycopy(key_block, 20, this.mServerMacSecret, 0, 20 );
		System.arraycopy(key_block, 40, this.mClientKey,0, 16 );
		System.arraycopy(key_block, 56, this.mServerKey, 0, 16 );
		System.arraycopy(key_block, 72, this.mClientIv, 0, 16 );
		System.arraycopy(key_block, 88, this.mServerIv, 0, 16 );
		this.mSeq=0;

		// Example: a client body of 300 bytes and a reply body of 80 bytes give a 380-byte
		// transcript.
		mac_result = new byte [len + pos];
		
		System.arraycopy(message,5 , mac_result, 0, len);
		System.arraycopy(send,0 , mac_result, len, pos);

		byte[] hash_result = getHash(mac_result);
       
		// The MAC is HMAC under the server MAC secret of the SHA-1 of the transcript, not of the
		// transcript itself.
		byte[] digest_result = getMac(this.mServerMacSecret, hash_result);
		System.arraycopy(digest_result, 0, send, pos, 20);

	 	// pos now covers body and MAC, so the header length counts both. Example: 79 body bytes
	 	// plus 20 give 99, written as bytes 0x00 and 0x63.
	 	pos += 20;
		
		byte[] byte_send = new byte[pos+5];

		byte_send[0] = (byte)2;
		byte_send[1] = (byte)2;
		byte_send[2] = (byte)0x00;
		byte_send[3] = (byte)((pos >> 8) & 0xff);
		byte_send[4] = (byte)(pos & 0xff); 
		
		System.arraycopy(send, 0,byte_send , 5, pos);

		// Passed to mKmp with the key block: 35 when profile byte 1 is 35, otherwise 0.
		int hashID= (mProfile[1] == 35)?35:0;
		
		
		if(msg_id == null){
			mKmp.KMPclnt_WriteKey(2, mSid, 0, 0, key_block, (byte)hashID);		
		}
		else{
			mKmp.KMPclnt_WriteKey(2, msg_id, 0, 0, key_block, (byte)hashID);	
		}
		
		return byte_send;	
	 }


	 /**
	  * Builds the same reply layout as the two-argument form, but the session id is random bytes
	  * of length mSidLen, the transcript is every byte of message after its 5-byte header, and the
	  * key block is kept only in the fields, not written to mKmp.
	  */
	 public byte[] encodeKeyFinal(byte[] message) throws IOException , XCException{
			
		int pos=0,seed_len=0;
		byte[] seed= null;
		
		byte[] send = new byte[200];
		byte[] mac_result;
	
	
		 send[pos++] = 2;
		 send[pos++] = 0;
		 
		 
		 send[pos++] = (byte)this.mProcessId.length;
		 System.arraycopy(this.mProcessId, 0, send, pos, this.mProcessId.length);
		 pos +=  this.mProcessId.length;
			
		 // Session ID Creation 	
		 XCRand rand = new XCRand();		 
		
		 mSid = rand.getRandByte(this.mSidLen);
		 send[pos++] = (byte)this.mSidLen;
		 System.arraycopy(mSid, 0, send, pos, this.mSidLen);
		 pos += this.mSidLen; 
	
		 System.arraycopy(this.mProfile,0, send, pos , this.mProfile.length);
		 pos += this.mProfile.length;
			
			
		//	Server Random value Generation
		 seed = rand.getRandByte(20);		 

		 System.arraycopy(seed,0, send, pos , 20);
		 pos += 20;
		 
		 int idx=0;
		    seed_len=1+this.mProcessId.length +1+this.mSid.length + 20;
			
		    byte[] seed_buf = new byte[seed_len];

		    seed_buf[idx++] = (byte)(this.mProcessId.length);
			 System.arraycopy(this.mProcessId, 0, seed_buf, idx, this.mProcessId.length);
	        idx += this.mProcessId.length;
		    seed_buf[idx++] = (byte)(this.mSid.length);
		    System.arraycopy(this.mSid, 0, seed_buf, idx, this.mSid.length);
		    idx += this.mSid.length;
		    System.arraycopy(seed, 0, seed_buf, idx, 20);
		    
		    // Key block length
		    int key_block_len = 104;
		    
			byte[] key_seed = getMac(this.mSecret,seed_buf);
			
			byte[] key_block =  P_hash(key_block_len, key_seed, seed_buf);	
			
		
			this.mClientMacSecret= new byte[20];
			this.mServerMacSecret= new byte[20];
			this.mClientKey= new byte[16];
			this.mServerKey= new byte[16];
			this.mClientIv= new byte[16];
			this.mServerIv= new byte[16];
			
			
			System.arraycopy(key_block,0, this.mClientMacSecret, 0, 20 );
			System.arraycopy(key_block, 20, this.mServerMacSecret, 0, 20 );
			System.arraycopy(key_block, 40, this.mClientKey,0, 16 );
			System.arraycopy(key_block, 56, this.mServerKey, 0, 16 );
			System.arraycopy(key_block, 72, this.mClientIv, 0, 16 );
			System.arraycopy(key_block, 88, this.mServerIv, 0, 16 );
			this.mSeq=0;

			// Example: a 305-byte message and a 79-byte body give a 379-byte transcript.
			mac_result = new byte [pos + message.length -5];
			
			System.arraycopy(message,5 , mac_result, 0, message.length -5);
			System.arraycopy(send,0 , mac_result, message.length -5, pos);

		
			byte[] hash_result = getHash(mac_result);
	       
			byte[] digest_result = getMac(this.mServerMacSecret, hash_result);

			
			System.arraycopy(digest_result, 0, send, pos, 20);
						
		 	pos += 20;
			
			byte[] byte_send = new byte[pos+5];

			byte_send[0] = (byte)2;
			byte_send[1] = (byte)2;
			byte_send[2] = (byte)0x00;
			byte_send[3] = (byte)((pos >> 8) & 0xff);
			byte_send[4] = (byte)(pos & 0xff); 
			
			System.arraycopy(send, 0,byte_send , 5, pos);
			return byte_send;
	
	}
	/**
	 * Answers an unmatched hash with a stored certificate chosen by mCertType: header 10, 2, 0 and
	 * length, then process-id length and bytes, a 1, a 2-byte certificate length and the
	 * certificate. The buffer is sized exactly. Example: a 4-byte process id and a 300-byte
	 * certificate give 313 bytes with length field 308.
	 */
	private byte[] buildCertResponse() throws XCException
	{

		int  BufPos=0;
		XCCertStorage res_cert=null;
		
		// Get_Certs returns null when no active certificate fits the requested type, which is
		// reported as an expired-certificate error.
		if ((res_cert = Get_Certs(mCertType)) == null) {
			
			throw new  XCException("XM_ERR_CERTIFICATE_EXPIRED");
		}
		byte[] send= new byte[6 + mProcessId.length + 1 + 2 + res_cert.getCertlength()];
		
        BufPos = 5;
		send[BufPos++] = (byte)mProcessId.length;
		System.arraycopy(mProcessId, 0,send , BufPos , mProcessId.length);
		BufPos += mProcessId.length;
		
		send[BufPos++] = 1;
		send[BufPos++] = (byte) ((res_cert.getCertlength()>>8) & 0xFF);
		send[BufPos++] = (byte) (res_cert.getCertlength() & 0xFF);
		System.arraycopy(res_cert.getCert(), 0,send , BufPos , res_cert.getCertlength());
		BufPos += res_cert.getCertlength();
		
		
		
		send[0] = (byte)10;
		send[1] = (byte)2;	
		send[2] = (byte)0x00;
		send[3] = (byte)((BufPos - 5) >>> 8 & 0xff);
		send[4] = (byte)((BufPos - 5)  & 0xff);
		return send;
	
	}
	
		// Encryption function 
		public byte[] encrypt(byte[] input) throws IOException , XCException , SocketException , UnknownHostException ,Exception {

			// Seals one record: plaintext is a 4-byte sequence, 2-byte length, data and padding,
			// SEED-CBC encrypted with server key and IV, then MACed with the server MAC secret.
			// Output is header 3, 2, 0, length; session-id length and bytes; 2-byte ciphertext
			// length; ciphertext; 20-byte MAC. Needs a key block in mKmp for mSid, so a handshake
			// must come first.
			int  temp;
			int Pos = 0;
			
			byte[] block_mac_key = new byte[20];
			byte[] block_enc_key = new byte[16];
            byte[] block_enc_iv = new byte[16];
           

            
            byte verfy_mac[]=null;
            byte mac[]=null;

            if(input == null || input.length == 0) {
            	throw new XCException("Invalid input");
            }

            if(input.length >= 32*1024  ) { // 암호화 최대 길이 .
            	throw new XCException("Input is too large (more than 32K)");
            }
            
            int mac_add_len = 0;
            if(mPadMode){
				// Pad mode appends temp bytes of value temp, from 1 to 16. Example: 10 data bytes
				// give (10+6)%16=0, temp 16, 32 bytes total.
				temp = 16 - ((input.length + 2 + 4) % 16);

			}
            else{
               // Default mode appends temp+1 bytes of value temp, temp from 0 to 15, so the last
               // byte is the pad count. Example: 10 data bytes give (16-1)%16=15, sixteen bytes of
               // 15, 32 total; 9 data bytes give temp 0 and one zero byte, 16 total.
               temp = (16 - ((input.length + 2 + 4 + 1) % 16))%16;

            }
           
			// dec_data 생성 및 길이 설정
            byte dec_data[]=null;
            if(mPadMode){
            	dec_data= new byte[input.length + 6 + temp];	
            }
            else{
            	dec_data= new byte[input.length + 6 + temp + 1];	
            }
     
			KMP_ResponseMsg key_data = new KMP_ResponseMsg();
			
			// Policy_block readout 
			mKmp.KMPclnt_ReadKey(2, mSid, key_data);
		
			// Increase seq number 
			this.mSeq = key_data.getServer_seq() +1;
		
			Pos = 0;
			dec_data[Pos++] = (byte) ((this.mSeq >> 24) & 0xff);
			dec_data[Pos++] = (byte) ((this.mSeq >> 16) & 0xff);
			dec_data[Pos++] = (byte) ((this.mSeq >> 8) & 0xff);
			dec_data[Pos++] = (byte) (this.mSeq & 0xff);

			// Set request message length
			dec_data[Pos++] = (byte) ((input.length >> 8) & 0xff);
			dec_data[Pos++] = (byte) (input.length & 0xff);
			System.arraycopy(input, 0, dec_data, Pos, input.length);
			Pos += input.length;

			if(mPadMode) {
				for(int i=0; i<temp; i++) {
					dec_data[Pos+i] = (byte)temp;
					mac_add_len++;
				}			
				Pos += mac_add_len;
			}else {
				for(int i=0; i<=temp; i++) {
					dec_data[Pos+i] =(byte) temp;
					mac_add_len++;
				}	
				Pos += mac_add_len;
			}
		    
			
			//  block_mac_key
			System.arraycopy(key_data.getKey_block(),20,block_mac_key, 0, 20);
			
			// block_enc_key
			System.arraycopy(key_data.getKey_block(),56,block_enc_key, 0, 16);
			
			// block_enc_iv
			System.arraycopy(key_data.getKey_block(),88,block_enc_iv, 0, 16);
			
			XCSeed seed = new XCSeed();
			byte enc[]=seed.CBCEncrypt(dec_data , block_enc_iv,block_enc_key );
			
			// Length of the MAC
			int mac_len = 20;
	
			// Exact size: 5 header bytes, 1 length byte, the session id, 2 length bytes,
			// ciphertext and MAC. Example: a 20-byte id and 32-byte ciphertext give 80 bytes with
			// length field 75.
			byte total[] = new byte[8 + this.mSid.length + enc.length + mac_len];

			Pos = 5;
			
			total[Pos++] = (byte) this.mSid.length;
			
			System.arraycopy(this.mSid, 0, total, Pos, this.mSid.length);
			Pos += this.mSid.length;
			total[Pos++] = (byte) ((enc.length >> 8) & 0xff);
			total[Pos++] = (byte) (enc.length & 0xff);

			System.arraycopy(enc, 0, total, Pos, enc.length);
			Pos += enc.length;
			
			// MAC over session id and encrypted data
			verfy_mac = new byte[3 + this.mSid.length + enc.length];
			// The MAC covers everything after the header up to the end of the ciphertext, so the
			// ciphertext is authenticated, not the plaintext.
			System.arraycopy(total, 5, verfy_mac, 0, verfy_mac.length);
			
			mac = getMac(block_mac_key,verfy_mac);
		
			System.arraycopy(mac, 0, total, Pos, mac_len);
			Pos += mac_len;
			
			total[0] = (byte)3;
			total[1] = (byte)2;
			total[2] = (byte) 0x00;
			total[3] = (byte) (((Pos-5) >> 8) & 0xff);
			total[4] = (byte) ((Pos-5) & 0xff);
			
	
			// Flag 0 records the new server sequence so the next encrypt continues from it.
			mKmp.KMPclnt_WriteSeq(this.mSid, 0, this.mSeq);
			return total;
			
		}
		
		/**
		 * Base64 form of encrypt's output.
		 */
		public String encryptB64(byte[] input) throws IOException , XCException , EOFException , SocketException , Exception {
			byte[] data = null;
			
				data = encrypt(input);
				return new String(XCBase64.encode(data));
			
			
		}	
		
		// decrypt 
		
		public byte[] decrypt(byte[] input) throws IOException , XCException , EOFException , SocketException , Exception {
			// Opens a record built like encrypt's output, but with the client MAC secret, key and
			// IV at key-block offsets 0, 40 and 72. It checks type 3 and version 2, verifies the
			// MAC over header-less bytes up to the end of the ciphertext, checks padding and
			// rejects sequences not above the stored client sequence before returning the data
			// bytes.
			int len=0,Pos = 0,temp = 0;
			KMP_ResponseMsg key_data = new KMP_ResponseMsg();
			
			int max_pad_len = 0,mac_len = 0;
			int seq = 0;
			
			byte[] block_mac_key = new byte[20];
			byte[] block_dec_key = new byte[16];
            byte[] block_dec_iv = new byte[16];
            
            if(input == null || input.length == 0){
            	throw new XCException("Invalid input");
            }
            
            if(input[0] != 3)
            {
            	throw new XCException("Invalid content type");
            	
            }
            
            Pos +=1;
            
            if(input[Pos] != 2)
            {
            	throw new XCException("Invalid version");
            	
            }
            
            Pos +=2;
            len = ((input[Pos++] & 0xff) * 256) + (input[Pos++] & 0xff);
            
            // get sid 
            
            temp = input[Pos++] ;
            // The session id is copied into the existing mSid array, so mSid must be at least temp
            // bytes long; the whole array is then the key given to mKmp.
            System.arraycopy(input, Pos, mSid, 0,temp);
            Pos += temp;
            
                       
            mKmp.KMPclnt_ReadKey(2, mSid, key_data);
            System.arraycopy(key_data.getKey_block(),0,block_mac_key, 0, 20);
            
            System.arraycopy(key_data.getKey_block(),40,block_dec_key , 0, 16);
           
            System.arraycopy(key_data.getKey_block(),72,block_dec_iv , 0, 16);

            //get dec length 
            temp = (input[Pos++] & 0xff) << 8;
            temp = temp | (input[Pos++] & 0xff);
            
            if(mPadMode) {
            	max_pad_len = 16;
            }else {
            	max_pad_len = 15;
            }
            
            
            
            byte[] dec_data = new byte [temp];
            
            System.arraycopy(input, Pos, dec_data, 0, temp);
           
  
            XCSeed seed = new XCSeed();
            byte[] dec = seed.CBCDecrypt(dec_data, block_dec_iv, block_dec_key);
            
            // mac check
            mac_len = len - ((Pos-5)+temp);
            
            byte mac_data[] = new byte[len-mac_len];
            
            System.arraycopy(input,5, mac_data, 0, mac_data.length);
            byte mac_result[] = getMac(block_mac_key, mac_data);
            
            if(mac_len != mac_result.length || 5 + mac_data.length + mac_len > input.length) {
            	throw new XCException("Bad mac");
            }
	
            
            for(int i=0;i<mac_len;i++) {
            	if(mac_result[i] != input[5+mac_data.length+i]) {
    				throw new XCException("Bad mac");
            	}
            }
           
            // The last plaintext byte is the pad count: at most 16 in pad mode, 15 otherwise.
            if( dec[dec.length-1] > max_pad_len) {
     				throw new XCException("" +
     						"Invalid padding. padLen = " + dec[dec.length-1]);

            }
            temp =0;
            
            for(int i=0; i<4; i++) {
            	seq = seq << 8;
            	seq = seq | (dec[i]& 0xff);
             }
       
            // Replay guard: the sequence must be strictly greater than the last client sequence in
            // mKmp, which is updated below with flag 1.
            if(seq <= key_data.getClient_seq()) {
            	throw new XCException("Invalid sequence");
            }
            
            temp = dec[4] & 0xff;
            len = (temp << 8) | (dec[5]&0xff);
            
         // The returned data length comes from plaintext bytes 4-5, not from the ciphertext size,
         // so padding after it is dropped.
         byte []ret_data = new byte [len];
            
         
         System.arraycopy(dec, 6, ret_data, 0, len);
        
         mKmp.KMPclnt_WriteSeq(this.mSid, 1, seq);
 
         return ret_data;
		}
		
		/**
		 * Base64-decodes the input and passes it to decrypt.
		 */
		public byte[] decryptB64(String input) throws IOException , XCException , EOFException , SocketException , Exception {
			
			byte[] msg = null;
			byte[] data = null;
		    
		    
	        msg = XCBase64.decode(input);
	       
	  	   	data = decrypt(msg);
	        return data;
		}
		

		/**
		 * Sets the length of session ids created by encodeKeyFinal.
		 */
		public void setSidLen(int len) {
			this.mSidLen = len;
		}
		public int getSidLen() {
			return this.mSidLen; 
		}
		
		/**
		 * Writes the static mPadMode, so the change applies to every instance; nothing in this
		 * class sets it back to false.
		 */
		public void setPadMode(){
			this.mPadMode = true;
		}
		
		/**
		 * Stores the given array itself; encrypt and decrypt use it as the mKmp key, and decrypt
		 * writes into it.
		 */
		public void setSid(byte[] sid) {
			
			this.mSid = sid;
		}
		
		public byte[] getSid() {
			return this.mSid; 
		}
		
		/**
		 * Prints a fixed version banner to standard output.
		 */
		public void getVersion() {
			System.out.println("XecureConnect2.1 : "+"two Padding Support(random"+" && PKCS#5) " );
		}

		/**
		 * Returns the first active entry (certStat 1) that fits cert_type, or null. Low byte 1
		 * needs a length under 0x15e (350) and certExp 1; 0x11 needs a length under 350 and
		 * certExp 0; 0 needs a length over 350. Example: cert_type 0x11 picks an active 300-byte
		 * certificate with certExp 0.
		 */
		public XCCertStorage Get_Certs(int cert_type){
			
			XCCertStorage cred=null;
			
			for (int i = 0; i < sCertCount; i++) {
				cred = g_cert_list[i];
				
				if (cred.certStat == 1) {
				
				if (((byte) cert_type == 1) && cred.certLength < 0x15e && cred.certExp == 1) {
					return cred;
				}						
				if ((cert_type == 0x11) && cred.certLength < 0x15e && cred.certExp == 0) {
					
					return cred;
				}							
				
				if ((cert_type == 0x0) && cred.certLength > 0x15e ) {
					
					return cred;
				}	
				}
		}
			return null;
			
		}

}
