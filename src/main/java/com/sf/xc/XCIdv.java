/*
 * Builds a length-prefixed message from a certificate's vid value, a random value and an optional
 * reserve string whose bytes pass through codec first.
 */
package com.sf.xc;

public class XCIdv {
  
  public XCIdv() { }

  // reserve 문자열 인코딩/디코딩 : 16바이트 키와 XOR
  public byte[] codec(byte[] data){
    byte[] idv = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                   0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    byte[] res = new byte[data.length];
    int iKey = 0;
    for(int i=0;i<data.length;i++){
      if(iKey>=idv.length) iKey = 0;  res[i] = (byte) (data[i]^idv[iKey]);
      iKey++;
    }

    return res;
  }

  
  public byte[] getIdvMsg(byte[] cert, XCPrivateKeyInfo key) throws XCException{
    return getIdvMsg(cert,key,null);
  }
  
  public byte[] getIdvMsg(byte[] cert, XCPrivateKeyInfo key, String reserve) throws XCException{
    XCX509Util util = new XCX509Util(cert);
    // The vid comes from the parsed certificate and the random value from the private key info.
    return getIdvMsg(util.getVidMsg(),key.getRandom(),reserve);
  }
  
  public byte[] getIdvMsg(XCX509Util util, byte[] vidRand, String reserve) throws XCException{    
    return getIdvMsg(util.getVidMsg(),vidRand,reserve);
  }
  
  // vid 길이 + vid + 난수 길이 + 난수 + reserve 길이 + reserve(codec 적용)
  public byte[] getIdvMsg(byte[] vid, byte[] vidRand, String reserve) throws XCException{
    // Each length is stored in one byte, so each field must be at most 255 bytes. Example: a
    // 3-byte vid, 2-byte random and null reserve give 1+3+1+2+1 = 8 bytes, the last being a zero
    // reserve length.
    int len = (reserve==null) ?
	(1+vid.length+1+vidRand.length+1) : (1+vid.length+1+vidRand.length+1+reserve.getBytes().length);
    byte[] idvMsg = new byte[len];
    int iPos = 0;
    idvMsg[iPos++] = (byte) (vid.length&0xff);
    System.arraycopy(vid,0,idvMsg,iPos,vid.length);
    iPos += vid.length;
    idvMsg[iPos++] = (byte)vidRand.length;
    System.arraycopy(vidRand,0,idvMsg,iPos,vidRand.length);
    iPos += vidRand.length;
    if(reserve != null){
      byte[] temp = codec(reserve.getBytes());
      idvMsg[iPos++] = (byte)(temp.length&0xff);
      System.arraycopy(temp,0,idvMsg,iPos,temp.length);
    }else{
      idvMsg[iPos] = 0x00;
    }
    return idvMsg;
  }


}
