/*
 * Static helpers that print bytes, ints and longs to standard output as uppercase hex for
 * debugging; the labeled forms print a bracketed message and a count, then pass on to the
 * unlabeled dump.
 */
package com.sf.xc;

public class XCDebug {

	public static void printHex(String msg, byte[] hex) {
	
		System.out.println("[" + msg + "] " + hex.length + "바이트");
		printHex(hex);
		
	}

	/**
	 * offset through offset+length must lie within hex; that slice is copied and dumped.
	 */
	public static void printHex(String msg, byte[] hex, int offset, int length) {
	
		System.out.println("[" + msg + "] " + length + "바이트");
		
		byte[] buff = new byte[length];
		System.arraycopy(hex,offset,buff,0,buff.length);
		
		printHex(buff);
	}

	/**
	 * Prints a column header, then rows of up to 16 bytes as two hex digits and ':' each, a space
	 * fill, and the same bytes as chars with ISO control chars shown as '.'. Rows run for i from 0
	 * to len/16 inclusive, so a length that is a multiple of 16, e.g. 32, ends with a third row of
	 * spaces only.
	 */
	public static void printHex(byte[] hex) {

		int len = hex.length;
		int lines = (len/16);
		StringBuffer line;
		char c1, c2;
		int lineLen;

		System.out.println("01:02:03:04:05:06:07:08:09:10:11:12:13:14:15:16:   1234567890123456");
		System.out.println("================================================   ================");
		for (int i = 0; i <= lines; i++) {
			line = new StringBuffer(83);
			lineLen = Math.min(16,len-i*16);
				
			for (int k = 0; k < lineLen; k++) {
				c1 = Character.forDigit((hex[i*16+k]>>4)&0xf,16);
				c2 = Character.forDigit(hex[i*16+k]&0xf,16);
				line.append(Character.toUpperCase(c1));
				line.append(Character.toUpperCase(c2));
				line.append(':');
			}
			// Adds 17-lineLen groups of three spaces, so even a full row gets one group between
			// hex and text.
			for (int k = 16; k >= lineLen; k--)
				line.append("   ");

			for (int k = 0; k < lineLen; k++) {
				if (Character.isISOControl((char)hex[i*16+k]))
					line.append('.');
				else
					line.append((char)hex[i*16+k]);
			}

			System.out.println(line);
		}
	}

	public static void printLong(String msg, long l) {
	
		System.out.println("[" + msg + "] " + getHexFromLong(l));
		
	}

	public static void printInt(String msg, int d) {
		System.out.println("[" + msg + "] " + getHexFromInt(d));
	}
	
	public static void printInt(String msg, int [] d){
		printInt(msg,d,d.length);
	}
	
	public static void printInt(String msg, int [] d, int len){
		System.out.println("["+msg+"] " + len + " intbyte");
		printInt(d,len);
	}
	
	/**
	 * One line per entry with index, hex and decimal, a blank line after every tenth entry and one
	 * at the end.
	 */
	public static void printInt(int [] d, int len){
		for(int i = 0; i < len; i++){
			System.out.println("["+i+"] " + getHexFromInt(d[i]) 
				+ " : " +d[i]);
			if((i + 1) % 10 == 0)
				System.out.println("");
		}
		System.out.println("");
	}

	/**
	 * Splits d into four bytes, most significant first, for XCHex.encodeUpper; the long form below
	 * uses eight.
	 */
	public static String getHexFromInt(int d) {
		
		byte[] barr = new byte[4];
		barr[0] = (byte)((d & 0xff000000) >>> 24);
		barr[1] = (byte)((d & 0x00ff0000) >>> 16);
		barr[2] = (byte)((d & 0x0000ff00) >>> 8);
		barr[3] = (byte)((d & 0x000000ff));
		return XCHex.encodeUpper(barr);
	}

	public static String getHexFromLong(long l) {
		
		byte[] barr = new byte[8];
		barr[0] = (byte)((l & 0xff00000000000000L) >>> 56);
		barr[1] = (byte)((l & 0x00ff000000000000L) >>> 48);
		barr[2] = (byte)((l & 0x0000ff0000000000L) >>> 40);
		barr[3] = (byte)((l & 0x000000ff00000000L) >>> 32);
		barr[4] = (byte)((l & 0x00000000ff000000L) >>> 24);
		barr[5] = (byte)((l & 0x0000000000ff0000L) >>> 16);
		barr[6] = (byte)((l & 0x000000000000ff00L) >>> 8);
		barr[7] = (byte)((l & 0x00000000000000ffL));
		return XCHex.encodeUpper(barr);
	}
}
