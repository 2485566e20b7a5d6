// Stands in for the KT40 scanner's serial port SDK, which is absent here: without its native
// library no port can be opened, so the constructor always throws IOException.
package com.android.barcode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SerialPort {

	public SerialPort(String path, int baudrate) throws SecurityException, IOException {
		throw new IOException("Cannot open serial port " + path + ": the scanner's SDK is absent");
	}

	public int getFd() {
		return -1;
	}

	/** Returns null: nothing is read. */
	public String ReadSerial(int fd, int size) throws SecurityException, UnsupportedEncodingException {
		return null;
	}

	public static void close(int fd) {
	}
}
