/*
 * Closes a possibly null Closeable, ignoring any IOException, for use in finally blocks.
 */
package com.ju.lib.datareport;

import java.io.Closeable;
import java.io.IOException;

class Util {
	static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
