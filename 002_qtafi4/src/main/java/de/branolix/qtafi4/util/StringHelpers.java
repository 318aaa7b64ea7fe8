/*
 * Reads a UTF-8 file or stream into a StringBuffer line by line; both methods return whatever was
 * read, even after an error.
 */
package de.branolix.qtafi4.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringHelpers {

	public static StringBuffer readFile(String fileName) {
		StringBuffer buf = new StringBuffer();
		BufferedReader in;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "utf-8"));
			String str;
			while ((str = in.readLine()) != null) {
				// readLine strips each line ending, so every line gets exactly one \n, including a
				// last line that had none.
				buf.append(str + "\n");
			}
			in.close();
			return buf;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf;
	}

	public static StringBuffer readStream(InputStream strm) {
		StringBuffer buf = new StringBuffer();
		BufferedReader in;
		try {
			in = new BufferedReader(new InputStreamReader(strm, "utf-8"));
			String str;
			while ((str = in.readLine()) != null) {
				buf.append(str + "\n");
			}
			// Closing the reader also closes the caller's stream.
			in.close();
			return buf;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf;
	}

}
