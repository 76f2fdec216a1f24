/*
 * Holds one certificate record: a copy of the certificate bytes with its length, a 20-byte hash,
 * two unchecked int values and an XCPkcs1PrivateKey created with the object. setCert sets
 * certLength to the copied size, but setCertlength can later overwrite it independently. The
 * getters return the internal arrays.
 */
package com.sf.xc;

public class XCCertStorage{
	XCPkcs1PrivateKey privateKey= new XCPkcs1PrivateKey();
	byte[] cert;
	byte[] certHash= new byte[20];
	int certLength= 0;
	int certStat;
	int certExp;
	
	public void setCert( byte[] value) throws XCException{
		// Rejects null or more than 2048 bytes; an empty array is accepted and gives certLength 0.
		if( value== null || value.length> 2048)
			throw new XCException("Invalid input");
		cert= new byte[value.length];
		System.arraycopy(value, 0, cert, 0, value.length);
		certLength= value.length;
	}
	
	public byte[] getCert(){
		return this.cert;
	}
	
	public void setCerthash( byte[] value) throws XCException{
		// The hash must be exactly 20 bytes long.
		if(value== null || value.length!= 20)
			throw new XCException("Invalid input");
		System.arraycopy(value, 0, certHash, 0, 20);
	}
	
	public byte[] getCerthash()
	{
		return this.certHash;
	}
	
	public void setCertlength( int value) throws XCException
	{
		// Only negative values are rejected; the length is not compared with cert.
		if(value< 0)
			throw new XCException( "Invalid input");
		this.certLength= value;
	}
	
	public int getCertlength(){	
		return this.certLength;
	}
	
	public void setCertstat( int value) throws XCException
	{
		this.certStat= value;
	}
	
	public int getCertstat(){	
		return this.certStat;
	}
	
	public void setCertexp( int value) throws XCException
	{
		this.certExp= value;
	}
	
	public int getCertexp(){	
		return this.certExp;
	}
}
