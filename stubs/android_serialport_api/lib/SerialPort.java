// Stands in for the serial port library's SerialPort (not served): a serial device file opened for
// reading and writing, with no line settings.
package android_serialport_api.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private final FileInputStream mInputStream;
	private final FileOutputStream mOutputStream;

	public SerialPort(File device) throws IOException {
		mInputStream = new FileInputStream(device);
		try {
			mOutputStream = new FileOutputStream(device);
		} catch (IOException e) {
			mInputStream.close();
			throw e;
		}
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public void close() {
		try {
			mInputStream.close();
		} catch (IOException e) {
		}
		try {
			mOutputStream.close();
		} catch (IOException e) {
		}
	}
}
