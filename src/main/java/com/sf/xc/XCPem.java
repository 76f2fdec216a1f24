/*
 * Converts raw bytes to and from PEM-style text: Base64 lines between "-----BEGIN" and "-----END"
 * lines that carry the given title.
 */
package com.sf.xc;

public class XCPem {

  public static byte[] encodePem(byte[] bytes, byte[] title) {//-----BEGIN TYPE-----
    byte[] result = null;

    // 48 input bytes encode to one 64-character Base64 line; a 100-byte input gives two full lines
    // plus a line for the remaining 4 bytes.
    byte[] buf = new byte[48];
    StringBuffer pem = new StringBuffer();
    pem.append("-----BEGIN ");
    pem.append(new String(title));
    pem.append("-----\n");
    int i = 0;
    for (i = 0; i < bytes.length / 48; i++) {
      System.arraycopy(bytes, i * 48, buf, 0, 48);
      result = XCBase64.encode(buf);
      pem.append(new String(result));
      pem.append("\n");
    }
    if ( (bytes.length % 48) > 0) {
      buf = new byte[bytes.length % 48];
      System.arraycopy(bytes, i * 48, buf, 0, bytes.length % 48);
      result = XCBase64.encode(buf);
      pem.append(new String(result));
      pem.append("\n");
    }
    pem.append("-----END ");
    pem.append(new String(title));
    pem.append("-----\n");
    return pem.toString().getBytes();
  }
  
  public static byte[] decodePem(byte[] pem) throws Exception {
    int tlen = 0;
    byte[] buf = null;
    int i = 0;

    if (pem == null) {
      throw new Exception("Input is Null!!");
    }
    // Base64 text is longer than the bytes it encodes, so the input size bounds the decoded total.
    buf = new byte[pem.length]; // more than the base64 lines decode to
    i = 0;
    if (pem[i] != (byte) '-') {
      throw new Exception("Input is Invalid!!");
    }
    // skip header line
    while (pem[i++] != (byte) '\n');
    // Decodes one line per pass until the input ends or a line starting with '-' (the footer) is
    // reached; each line must end with '\n', since the newline marks where it stops.
    while (true) {
      if (i >= pem.length) {
        break;
      }
      if (tlen >= buf.length) {
        break;
      }
      if (pem[i] == (byte) '-') {
        break; // footer line
      }
      int begin = i;

      while (pem[i++] != (byte) '\n');
      byte[] bytes = new byte[i - begin - 1];
      System.arraycopy(pem, begin, bytes, 0, bytes.length);
      byte[] decoded = XCBase64.decode(bytes);
      System.arraycopy(decoded, 0, buf, tlen, decoded.length);
      tlen += decoded.length;
    }

    // Trims the buffer to the bytes actually decoded.
    byte[] result = new byte[tlen];
    System.arraycopy(buf, 0, result, 0, result.length);

    return result;
  }

}
