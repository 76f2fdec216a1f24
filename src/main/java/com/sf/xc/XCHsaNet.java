/*
 * Talks to a remote server over a plain TCP socket using length-prefixed frames, carrying payloads
 * that the superclass builds and parses with its Encode and Decode methods. Each public call opens
 * a new connection, runs handshake, then one or two typed request/response pairs, and closes
 * everything in a finally block. The socket and both streams are static, so all instances share
 * them.
 */
package com.sf.xc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public  class XCHsaNet extends XCHsa {

  static Socket socket = null;
  static DataOutputStream out ;
  static   DataInputStream  in  ;
  String host = null;
  int port;
  /**
   * Milliseconds; the six-argument constructor replaces it with its timeout argument, which it
   * treats as seconds.
   */
  public int mTimeout = 1000 * 60 * 5;  //default socket timeout : 5 min

  public XCHsaNet(String host, int port, String providerName,
    String serverProvider, String tokenString) {
    super(providerName, serverProvider,tokenString);
    this.host = new String(host);
    this.port = port;
  }
  public XCHsaNet(String host, int port, int timeout, String providerName,
    String   serverProvider, String tokenString) {
    super(providerName, serverProvider, tokenString);
    this.host = new String(host);
    this.port = port;
    mTimeout = timeout * 1000;
  }

  /**
   * Reads one frame: a type byte that is discarded, then a four-byte little-endian length that
   * counts the 5 header bytes, then the payload; a negative length or one above 32768 is rejected
   * before allocating.
   */
  static  byte[] readPacket()  throws EOFException,IOException,XCException {
    int len;
    byte[] data = null;
    in.readByte(); // packet type, not used
    int dataLen0 = in.readUnsignedByte();
    int dataLen1 = in.readUnsignedByte();
    int dataLen2 = in.readUnsignedByte();
    int dataLen3 = in.readUnsignedByte();
    len = dataLen0 + (dataLen1 << 8) + (dataLen2 << 16)
        + (dataLen3 << 24);
    if (len < 0 || len > 32768) {
      throw new XCException("Invalid data length : "+len);
       }
    // the length includes the 5-byte header
    data = new byte[len-5];
    // readFully keeps reading until the payload is complete, throwing EOFException if the stream
    // ends first.
    in.readFully(data);

    return data;
  }

  /**
   * Writes the layout readPacket expects; a 10-byte payload gets length 15, stored as 0x0F,0,0,0
   * after the type byte.
   */
  static void writePacket(byte[] data, int type) throws IOException,XCException {
    byte[] frame = new byte[data.length + 5];
    frame[0] = (byte) type;
    frame[1] = (byte) ( (data.length + 5) & 0xFF);
    int t;
    t = (data.length + 5) >>> 8;
    frame[2] = (byte) (t & 0xFF);
    t = (data.length + 5) >>> 16;
    frame[3] = (byte) (t & 0xFF);
    t = (data.length + 5) >>> 24;
    frame[4] = (byte) (t & 0xFF);
    System.arraycopy(data, 0, frame, 5, data.length);
    out.write(frame);
  }

  /**
   * Returns whatever Decode0 makes of the server's reply; callers treat -100 as a request to
   * repeat it.
   */
  public int  handshake() throws IOException,XCException {
    // offer
    writePacket(Encode0(),0);

    // accepted?
    byte[] resp = readPacket();
    return Decode0(resp);
  }

  public String GetConfirmNum() throws IOException,XCException {

    socket  = new Socket(host, port);
    out = new DataOutputStream(socket.getOutputStream());
    in  = new DataInputStream(socket.getInputStream());
    // Every readPacket call waits on this socket, so the timeout is set before the first exchange.
    socket.setSoTimeout(mTimeout);

    byte[] resp;   try {
      int re=  handshake();
      // A single repeat is made before moving on to the type 1 request.
      if(re==-100)handshake(); //retry

         writePacket(Encode1(), 1);
      resp = readPacket();
        Decode1(resp);

    } catch (IOException e) {
      throw e;
    }
    finally { 
      in.close();
      out.close();
      socket.close();
    }
    // The streams are already closed here, so the value comes from the superclass, not the
    // connection.
    return getCnum();

  }

  public byte[] GetCert() throws IOException, XCException {

    socket = new Socket(host, port);
    out = new DataOutputStream(socket.getOutputStream());
    in  = new DataInputStream(socket.getInputStream());
    socket.setSoTimeout(mTimeout);

    byte[] resp;
    try {
      int re=  handshake();
      if(re==-100)handshake(); //retry

      // Two exchanges share one connection, type 2 then type 5, each reply decoded before the next
      // request is sent.
      writePacket(Encode2(), 2);
      resp = readPacket();
      Decode2(resp);

      writePacket(Encode5(), 5);
      resp = readPacket();
      Decode5(resp);

    }catch (IOException e) {
      throw e;
    } finally {   
      in.close();
      out.close();
      socket.close();
    }
    return   getCert();
  }


  public byte[] GetKey() throws IOException, XCException {

     // No connection is opened; the value comes straight from the superclass.
     return getKey();
  }

 

}
