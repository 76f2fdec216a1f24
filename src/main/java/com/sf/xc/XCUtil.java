/*
 * Reads and writes whole files and counts the days between two UTCTime texts.
 */
package com.sf.xc;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class XCUtil {

	public static byte[] readFile(String path) throws IOException {
		try (FileInputStream in = new FileInputStream(path)) {
			return in.readAllBytes();
		}
	}

	public static void saveFile(String path, byte[] data) throws IOException {
		// Replaces any existing file rather than appending to it.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		}
	}

	// UTCTime text (yyMMddHHmmssZ)
	static SimpleDateFormat utcTimeFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		// The text carries no zone but the literal Z, so UTC is set explicitly; a new formatter on
		// each call keeps SimpleDateFormat instances out of shared use.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	// days from one UTCTime text to another
	public static int diffTime(byte[] from, byte[] to) {
		SimpleDateFormat f = utcTimeFormat();
		try {
			long ms = f.parse(new String(to)).getTime() - f.parse(new String(from)).getTime();
			// Whole days, cut toward zero: 36 hours give 1 and -36 hours give -1, so a to earlier
			// than from gives a negative count.
			return (int) (ms / 86400000L);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid UTCTime", e);
		}
	}
}
