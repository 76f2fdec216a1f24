/*
 * Client for a request/reply protocol carried over TCP. KMPclnt_Init stores a host and port in
 * static fields, and every instance uses them, so it must run before any other call. Each public
 * operation opens a new socket, packs a frame and writes it with send. The frame is type byte 1, a
 * two-byte big-endian body length, the action byte, the session id length and id, then any fields.
 * The operation then reads one reply with receive, closes the streams and socket, and decodes the
 * reply body into a KMP_ResponseMsg. A result byte other than 0 or 1, a reply type other than 2,
 * or result 0 ends in XCException. Uint32ToByte and ByteToUint32 convert the 4-byte big-endian
 * sequence numbers.
 */
package com.sf.xc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class KMP_Manager
{
    /**
     * Set only by KMPclnt_Init; the static fields are shared by all instances and read each time
     * an operation opens its socket.
     */
    private static String host = null;
    private static int port = 0; //This is Port No
	
    // reads the message type into msgType[0], then a 2-byte length and the message body
    static byte[] receive(Socket s, DataInputStream in, byte msgType[]) throws IOException, SocketException, UnknownHostException, XCException, EOFException {
	    	
        int idx = 0;
        byte[] msg_buffer = null;
        int msg_length;
    
        try
        {
            // Reads wait at most 30 seconds; a timeout surfaces as an IOException and is rethrown
            // as a bare IOException below.
            s.setSoTimeout(30000);
            // Only index 0 of msgType is written, although callers pass 3-byte arrays.
            msgType[idx] = in.readByte();
    	
            // read message length
            int l = in.readUnsignedByte()<<8;
            // The two length bytes are combined big-endian: 0x01 then 0x02 gives 256 + 2 = 258, so
            // the body length ranges from 0 to 65535.
            msg_length = l + in.readUnsignedByte();
            // read message value
            if (msg_length > 0)
            {
                    // readFully blocks until the whole body has arrived and throws EOFException if
                    // the stream ends first; a zero length goes to the XCException branch, so a
                    // normal return is never null.
                    msg_buffer = new byte[msg_length];
                    in.readFully(msg_buffer);
            }
            else 
                    throw new XCException( new StringBuffer("FATAL : readFully read invalid data ").append(msg_length).toString() ) ;
        }
        catch(EOFException e)
        {
            // The rethrown EOFException carries no message from the original.
            throw new EOFException();
        }
        catch(IOException  e)
        {
                System.out.println( new StringBuffer("Read Failed : ").append(e.getMessage()).toString() ) ;
            // The cause is printed to standard output and then dropped; callers receive an
            // IOException with no message.
            throw new IOException();
        }
        return msg_buffer;
    }
    
    
    static void send (Socket s, DataOutputStream out, byte input[]) throws IOException, SocketException, UnknownHostException, XCException, EOFException 
    {
        try
        {
            // Sets the same 30-second timeout that receive uses; this timeout governs the later
            // reads on this socket.
            s.setSoTimeout(30000);
            out.write(input);
        }
        catch (IOException e)
        {
                System.out.println( new StringBuffer("Write failed : ").append(e.getMessage()).toString());
                throw new IOException();
        }
    }
	  
    /**
     * Writes n big-endian: 0x01020304 gives {1, 2, 3, 4}, and a negative n yields a first byte of
     * 0x80 or more.
     */
    public byte[] Uint32ToByte(int n)
    {
    	byte b[]=new byte[4];
        int pos=0;
    	
    	b[pos++] = (byte)(n >> 24 & 0xff);
    	b[pos++] = (byte)(n >> 16 & 0xff);
    	b[pos++] = (byte)(n >> 8 & 0xff);
    	b[pos++] = (byte)(n & 0xff);
    	
    	return b;
    }
	
	
    /**
     * Reads four bytes starting at pos, big-endian, so b needs at least pos + 4 bytes. The result
     * is a signed int: {0xFF, 0, 0, 1} returns 0xFF000001, which is negative.
     */
    public int ByteToUint32(byte[] b,int pos)
    {
    	int ret, ret1, ret2, ret3, ret4;
        int npos=pos;
        
    	ret1 = ( b[npos++] & 0xff ) << 24;
        ret2 = (b[npos++] & 0xff) << 16;
        ret3 = (b[npos++] & 0xff) << 8;
        ret4 = (b[npos] & 0xff);
        ret = ret1|ret2|ret3|ret4;
    	return ret;				 
    }
    
    
    /**
     * Only records the address; no connection is made until an operation runs.
     */
    public static void KMPclnt_Init(String hostAddr, int port_id) throws IOException, SocketException, UnknownHostException
    {
       host = hostAddr;
       port = port_id;
    }

    // create ID function
    public void KMPclnt_CreateID( byte[] i_sid) throws  IOException, SocketException, UnknownHostException, XCException, Exception
    {
        // The head bytes form the frame type, then the action and its one value byte.
        byte[] head = new byte[3];
        byte[] send_buffer = new byte[512];
        KMP_ResponseMsg       response_msg = new KMP_ResponseMsg();
        
        Socket s = new Socket(host, port);
        DataOutputStream out = new DataOutputStream( s.getOutputStream() );
        DataInputStream in = new DataInputStream( s.getInputStream() );
        
        // Frame type 1 marks a request; replies are checked for type 2.
        head[0] = 1; // request
        head[1] = 3;
        head[2] = 20;
        
        // The resulting frame is {1, 0, 2, 3, 20}: the body length of 2 covers only bytes 3 and 4,
        // because the 3-byte header is not counted.
        send_buffer[0] = head[0];
        send_buffer[3] = head[1];
        send_buffer[4] = head[2];
        send_buffer[1] = 0;
        send_buffer[2] = 2;
	
        byte msg_buffer[] = new byte[5];
        
        // Only the first 5 bytes of the 512-byte buffer are sent.
        System.arraycopy ( send_buffer, 0 , msg_buffer, 0, 5);    	

        this.send (s, out, msg_buffer);
        
        byte msgType[] = new byte[3];
        byte buf[];
        
        // The reply body is preAction, then result, then either an error code or a session id
        // length followed by the id.
        buf = this.receive(s, in, msgType);  // preaction, result, sid, sid..........
	
        // The connection is closed before decoding; everything after this works only on buf.
        out.close();
        in.close();
        s.close();
    	
        // response message save on the structure
        response_msg.setpreAction(buf[0]);
        // The body must hold at least 2 bytes here, and at least 3 for the branches below.
        response_msg.setResult(buf[1]);
	
	if (response_msg.getResult() == 0)
        { // fail
	    response_msg.setErrorCode(buf[2]);
	} 
	 else if (response_msg.getResult() == 1)
        {  // success
	    // setSessionId checks the stored length against its 20-byte buffer and against buf, so a
	    // length that overruns the body throws XCException.
	    response_msg.setSessionIdLength(buf[2]);
	    response_msg.setSessionId(buf, 3);
        } 
         else  
            throw new XCException("KMP_ERR_INVALID_INPUT");
		
        // The type is checked only after the result is decoded, so an unknown result is reported
        // before a wrong type.
        if (msgType[0] != 2) throw new XCException("XM_ERR_KMP_TYPE_ERROR");
	
        // On success, i_sid must be at least as long as the returned session id length.
        if (response_msg.getResult() == 0)
        {
        // fail many reason
            throw new XCException("XM_ERR_KMP_RESULT_ERROR");
        } else {
            // success
	        System.arraycopy(response_msg.getSessionId(), 0, i_sid, 0, response_msg.getSessionIdLength() );
	    }
    }
    
    // write Key function
    public void KMPclnt_WriteKey( int nVer, byte[] i_sid, int i_wSrc, int i_wDst, 
                                  byte[] i_Key, byte bIV) 
    throws  IOException, SocketException, UnknownHostException, XCException, Exception
    {
        // The 512-byte buffer is larger than the largest frame built here: 5 + 20 + 1 + 4 + 4 +
        // 104 = 138 bytes.
        byte[] send_buffer = new byte[512];
	
        KMP_RequestMsg	request_msg	 = new KMP_RequestMsg();
        KMP_ResponseMsg	response_msg = new KMP_ResponseMsg();
	
        Socket s = new Socket(host, port);
        DataOutputStream out = new DataOutputStream( s.getOutputStream() );
        DataInputStream in = new DataInputStream( s.getInputStream() );
        
        byte[] tmp;
        int pos = 0;
        	
        // Action 6 selects write key.
        request_msg.setAction( (byte)6);	// write key request
        request_msg.setProfile( bIV );
        request_msg.setClient_seq( i_wSrc );
        request_msg.setServer_seq( i_wDst );
        // setSessionIdLength must precede setSessionId, because setSessionId copies the stored
        // length. An id longer than 20 bytes is rejected there.
        request_msg.setSessionIdLength((byte)i_sid.length);
        // Only the first 104 bytes of i_Key are copied, so i_Key needs at least 104 bytes.
        request_msg.setKey_block(i_Key);
        request_msg.setSessionId(i_sid);
		// pack request message
	send_buffer[0] = 1;
	send_buffer[3] = request_msg.getAction();
	send_buffer[4] = request_msg.getSessionIdLength();
	// The session id starts at offset 5, right after the type, length and action and length-of-id
	// bytes.
	System.arraycopy(request_msg.getSessionId() , 0, send_buffer, 5, request_msg.getSessionIdLength());
	pos = 5 + request_msg.getSessionIdLength();
		
	// The profile byte here is the bIV argument.
	send_buffer[pos++] = request_msg.getProfile();
		
	// Both sequence numbers follow as 4-byte big-endian values.
	tmp = Uint32ToByte(request_msg.getClient_seq());
	System.arraycopy(tmp, 0, send_buffer, pos, 4);
        pos += 4;
	tmp = Uint32ToByte(request_msg.getServer_seq());
	System.arraycopy(tmp, 0, send_buffer, pos, 4);
    pos += 4;
		
	// The 104-byte key block always ends the body.
	System.arraycopy(request_msg.getKey_block() , 0, send_buffer, pos, 104);
	pos += 104;

		
	// The body length excludes the 3-byte header. For a 16-byte id, pos = 5 + 16 + 1 + 4 + 4 + 104
	// = 134, so the length is 131, written as 0x00 0x83.
	send_buffer[1] = (byte)( (pos - 3)>>8 & 0xff); // message length
	send_buffer[2] = (byte)( (pos - 3) & 0xff);
	
	// Copies out exactly pos bytes so that no trailing zeros are sent.
	byte[] buf = new byte[pos];
	System.arraycopy(send_buffer, 0, buf, 0, pos);
	
	this.send(s, out, buf);
	
        byte msgType[] = new byte[3];
        byte resp_buffer[];
        resp_buffer = this.receive(s, in, msgType);
	
        out.close();
        in.close();
        s.close();
	
        response_msg.setpreAction( resp_buffer[0]);
        response_msg.setResult ( resp_buffer[1]);
	
	// On failure only the error code is stored; on success nothing beyond preAction and result is
	// read.
	if(response_msg.getResult() == 0) { // fail
            response_msg.setErrorCode(resp_buffer[2]);
            System.out.println("rep.getResult() = fail");
	}
	else if(response_msg.getResult() == 1){ // success
	} else {
            throw new XCException("KMP_ERR_INVALID_INPUT");
	}

        if (msgType[0] != 2) {
            throw new XCException("XM_ERR_KMP_TYPE_ERROR");
	}

	if (response_msg.getResult() == 0) { // fail many reason
            throw new XCException("XM_ERR_KMP_RESULT_ERROR");
	}
    
    }
    
    // read key function
    public void KMPclnt_ReadKey(int nVer, byte[] i_sid, KMP_ResponseMsg     response_msg ) 
    throws  IOException, SocketException, UnknownHostException, XCException, Exception
    {
		
	// 56 bytes covers the 5 header bytes plus an id of up to 20 bytes.
	byte[] send_buffer = new byte[56];
	
	KMP_RequestMsg	request_msg = new KMP_RequestMsg();

        Socket s = new Socket(host, port);
        DataOutputStream out = new DataOutputStream( s.getOutputStream() );
        DataInputStream in = new DataInputStream( s.getInputStream() );
        
        // Action 5 selects read key.
        request_msg.setAction((byte)5);	// read key request
        request_msg.setSessionIdLength((byte)i_sid.length);
        request_msg.setSessionId(i_sid);
			// pack request message
	send_buffer[0] = 1;
	send_buffer[3] = request_msg.getAction();
	send_buffer[4] = request_msg.getSessionIdLength();
        
    	System.arraycopy(request_msg.getSessionId() , 0, send_buffer, 5, request_msg.getSessionIdLength());
	int pos = 5 + request_msg.getSessionIdLength();
    
	// For a 16-byte id, pos is 21 and the body length is 18.
	send_buffer[1] = (byte)( (pos - 3)>>8 & 0xff);
	send_buffer[2] = (byte)( (pos - 3) & 0xff);
    
	byte[] buf = new byte[pos];
	System.arraycopy(send_buffer, 0, buf, 0, pos);
    	
	this.send(s, out, buf);
    	
        byte msgType[] = new byte[3];
    
        // buf is reused to hold the reply body.
        buf = this.receive(s, in, msgType);		// preaction, result, sid, sid..........
    		
        out.close();
        in.close();
        s.close();
    	
	// response message save on the structure
        response_msg.setpreAction( buf[0]);
        // The caller's response_msg is filled in place, so fields set here stay set even when an
        // exception is thrown later.
        response_msg.setResult( buf[1]);
	
	if(response_msg.getResult() == 0) {
            response_msg.setErrorCode(buf[2]);
            System.out.println("rep.getResult() = fail");
	}
	else if(response_msg.getResult() == 1) {
            response_msg.setSessionIdLength(buf[2]);
            response_msg.setSessionId(buf, 3);
            // pos now points just past the session id, at the profile byte.
            pos = 3 + response_msg.getSessionIdLength();
            // Profile (1 byte) and two sequences (8 bytes) must fit. A 16-byte id gives pos 19 and
            // needs 28 bytes; setKey_block then needs 28 + 104 = 132.
            if (buf.length < pos + 9) {
                throw new XCException("KMP_ERR_INVALID_INPUT");
            }
            response_msg.setProfile(buf[pos++]);
            response_msg.setClient_seq(this.ByteToUint32(buf, pos));
            pos += 4;
            response_msg.setServer_seq(this.ByteToUint32(buf, pos));
            pos += 4;
            response_msg.setKey_block(buf, pos);
	} else {
            throw new XCException("KMP_ERR_INVALID_INPUT");
	}
		
        if (msgType[0] != 2){  
            throw new XCException("XM_ERR_KMP_TYPE_ERROR");
	}
	
	if (response_msg.getResult() == 0) { // fail many reason
            // Error code 11 is reported as expired; every other failure code uses the generic
            // result error.
            if(response_msg.getErrorCode() == 11) {
                throw new XCException("XM_ERR_SECRET_KEY_EXPIRED");
            } else {
                throw new XCException("XM_ERR_KMP_RESULT_ERROR");
            }
	}
		
    }
	
    public void KMPclnt_WriteSeq( byte i_SessionID[], int type, int seq) 
                     throws IOException, SocketException, UnknownHostException, XCException 
    {
        byte[] send_buffer = new byte[512];

        KMP_RequestMsg request_msg = new KMP_RequestMsg();
        KMP_ResponseMsg         response_msg    = new KMP_ResponseMsg();

        Socket s = new Socket(host, port);
        DataOutputStream out = new DataOutputStream( s.getOutputStream() );
        DataInputStream in = new DataInputStream( s.getInputStream() );
        
        // type 1 selects action 7 with the client sequence; any other value selects action 8 with
        // the server sequence.
        if(type == 1) {
            request_msg.setAction((byte)7);	// write client seq request
            request_msg.setClient_seq(seq);
            request_msg.setSessionIdLength((byte)i_SessionID.length);
            request_msg.setSessionId(i_SessionID);
        }
        else {
            request_msg.setAction((byte)8);	// write server seq request
            request_msg.setServer_seq(seq);
            request_msg.setSessionIdLength((byte)i_SessionID.length);
            request_msg.setSessionId(i_SessionID);
        }
   
        // pack request message
        send_buffer[0] = 1; // Request message type
        send_buffer[3] = request_msg.getAction();
        send_buffer[4] = request_msg.getSessionIdLength();
        System.arraycopy(request_msg.getSessionId() , 0, send_buffer, 5, request_msg.getSessionIdLength());
        int pos = 5 + request_msg.getSessionIdLength();
        
        if(request_msg.getAction() == 7) { // write client seq
            byte[] tmp = Uint32ToByte(request_msg.getClient_seq());
            System.arraycopy(tmp, 0, send_buffer, pos, 4);
        }
        else { // write server seq
            byte[] tmp = Uint32ToByte(request_msg.getServer_seq());
            System.arraycopy(tmp, 0, send_buffer, pos, 4);
        }
        // Both branches write 4 bytes at the same offset, so a single advance serves either case.
        pos += 4;
            
        // For a 20-byte id, pos = 5 + 20 + 4 = 29 and the body length is 26.
        send_buffer[1] = (byte)( (pos - 3)>>8 & 0xff);
        send_buffer[2] = (byte)( (pos - 3) & 0xff);

        byte[] smsg_buffer = new byte[pos];
        System.arraycopy(send_buffer, 0, smsg_buffer, 0, pos);
    	
        this.send (s, out, smsg_buffer);
    	
        byte msgType[] = new byte[3];
        byte b[] = this.receive(s, in, msgType);
    	// response : preaction, result, ...
        out.close();
        in.close();
    	s.close();

	// response message save on the structure
        response_msg.setpreAction( b[0]);
        response_msg.setResult( b[1]);
	
	// A success result needs nothing beyond preAction and result.
	if(response_msg.getResult() == 0) { // fail
            response_msg.setErrorCode(b[2]);
	} else if(response_msg.getResult() == 1) { // success
	}
	else { // fail
            throw new XCException("KMP_ERR_INVALID_INPUT");
	}

        if (msgType[0] != 2) {
            throw new XCException("XM_ERR_KMP_TYPE_ERROR");
	}
	
	if (response_msg.getResult() == 0) { // fail many reason
            throw new XCException("XM_ERR_KMP_RESULT_ERROR");
	}
		
    }
	
}
