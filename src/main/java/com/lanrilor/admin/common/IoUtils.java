package com.lanrilor.admin.common;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

	/**
	 * Closes the stream, ignoring a null stream and any IOException from closing it.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Logger.verbose("IoUtils", "Exception closing stream", e);
			}
		}
	}
}
