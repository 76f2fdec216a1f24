package com.sf.xc;

import java.io.IOException;

// Certificate relay messages, on the secure channel of XCClient: XCHsaNet carries them.
public class XCHsa extends XCClient {

	String providerName;
	String serverProvider;
	String tokenString;

	String cnum = null;			// confirmation number
	byte[] userCert = null;
	byte[] userKey = null;

	public XCHsa(String providerName, String serverProvider, String tokenString) {
		this.providerName = providerName;
		this.serverProvider = serverProvider;
		this.tokenString = tokenString;
	}

	// handshake
	public byte[] Encode0() throws IOException, XCException {
		return keyInit();
	}

	// -100: the server sent its certificate, do the handshake again
	public int Decode0(byte[] resp) throws IOException, XCException {
		return keyFinal(resp);
	}

	// request for a confirmation number
	public byte[] Encode1() throws IOException, XCException {
		return encrypt((providerName + ";" + serverProvider + ";" + tokenString).getBytes());
	}

	public void Decode1(byte[] resp) throws IOException, XCException {
		cnum = new String(decrypt(resp));
	}

	// requests for the certificate and the private key name the confirmation number ("null" before one was given)
	public byte[] Encode2() throws IOException, XCException {
		return encrypt(String.valueOf(cnum).getBytes());
	}

	public byte[] Encode5() throws IOException, XCException {
		return Encode2();
	}

	public void Decode2(byte[] resp) throws IOException, XCException {
		userCert = decrypt(resp);
	}

	public void Decode5(byte[] resp) throws IOException, XCException {
		userKey = decrypt(resp);
	}

	public String getCnum() {
		return cnum;
	}

	public byte[] getCert() {
		return userCert;
	}

	public byte[] getKey() {
		return userKey;
	}
}
