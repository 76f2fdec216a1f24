/*
 * Holds a decoded reply, filled field by field by KMP_Manager in the order of the reply body. The
 * fields have no access modifier, so other classes in the package can read them directly. The
 * session id and key block are copied out of the received buffer at a given offset. Both setters
 * check the bounds first and throw XCException instead of overrunning it. The getters return the
 * internal arrays.
 */
package com.sf.xc;

public class KMP_ResponseMsg{
	byte preAction;
	byte result;
	byte errorCode;
	byte sessionIdLength;
	byte sessionId[] = new byte[20];
	byte profile;
	int client_seq;
	int server_seq;
	/**
	 * 140 bytes are allocated; only the first 104 are filled.
	 */
	byte key_block[] = new byte[140];

    public void setpreAction(byte var){
	    preAction = var;
    }
    
    public byte getpreAction(){
        return preAction;
    }
        
    public void setResult(byte var){
	    result = var;
    }
    
    public byte getResult(){
        return result;
    }
        
    public void setErrorCode(byte var){
	    errorCode = var;
    }
    
    public byte getErrorCode(){
        return errorCode;
    }

    public void setSessionIdLength(byte var){
	    sessionIdLength = var;
    }
    
    public byte getSessionIdLength(){
	    return sessionIdLength;
    }
    
    public void setSessionId(byte[] var, int from) throws  XCException {
	// Uses the previously stored sessionIdLength. With var.length 30 and a length of 16, any from
	// up to 14 passes, so a from of 3 is accepted and a from of 15 is rejected.
	if(var == null || sessionIdLength < 0 || sessionIdLength > sessionId.length
	   || from < 0 || from > var.length - sessionIdLength) {
            throw new  XCException("invalid input");
	}
	
    System.arraycopy(var, from, sessionId, 0, sessionIdLength);
    }

    public byte[] getSessionId()
    {
        return sessionId;
    }

    public void setProfile(byte var)
    {
	    profile = var;
    }

    public byte getProfile()
    {
	    return profile;
    }

    public void setClient_seq(int var)
    {
	    client_seq = var;
    }

    public int getClient_seq()
    {
    	return client_seq;
    }

    public void setServer_seq(int var)
    {
	    server_seq = var;
    }

    public int getServer_seq()
    {
	    return server_seq;
    }

    
    public void setKey_block(byte[] var, int from) throws  XCException
    {
    	// Needs 104 bytes from from onward; from 28 requires var.length of at least 132.
    	if(var == null || from < 0 || from > var.length - 104)
            throw new  XCException();
        System.arraycopy(var, from, key_block, 0, 104);
    }
    
    public byte[] getKey_block()
    {
	    return key_block;
    }

};
