/*
 * Holds the fields of a request until KMP_Manager packs them into a frame. The session id and key
 * block live in fixed 20-byte and 140-byte arrays. The getters return those arrays directly, so
 * bytes past the last copy keep their earlier values. setSessionId(byte[]) copies sessionIdLength
 * bytes, so the length must be set first.
 */
package com.sf.xc;

public class KMP_RequestMsg
{
    // request message
    private byte    action;
    private byte    sessionIdLength;
    private byte    sessionId[] = new byte[20];
    private byte    profile;
    private int     client_seq;
    private int     server_seq;
    /**
     * 140 bytes are allocated, but only the first 104 are ever written or packed.
     */
    private byte    key_block[] = new byte[140];
    
    public void setAction(byte var)
    {
	    action = var;
    }

    public byte getAction()
    {
	    return action;
    }

    public void setSessionIdLength(byte var)
    {
	    sessionIdLength = var;
    }

    public byte getSessionIdLength()
    {
	    return sessionIdLength;
    }

    public void setSessionId(byte[] var) throws  XCException
    {
	if(var == null || var.length > 20) {
		throw new XCException();
	}
	
        // The copy length is the stored sessionIdLength, not var.length; if that length exceeds
        // var.length or is negative, arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(var, 0, sessionId, 0, sessionIdLength);
    }
    
    public void setSessionId(byte[] var, int len) throws  XCException
    {
	if(var == null || len > 20) {
		throw new XCException();
	}
        
        // Copies len bytes without updating sessionIdLength.
        System.arraycopy(var, 0, sessionId, 0, len);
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
    
    public void setKey_block(byte[] var) throws  XCException
    {
    	if(var == null)
            throw new  XCException("INVALIDE INPUT");
        else
            System.arraycopy(var, 0, key_block, 0, 104);
    }

    public byte[] getKey_block()
    {
        return key_block;
    }
    
}
