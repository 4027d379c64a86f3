// Stands in for the TLS settings object of the terminal link library (not served): the name of a
// keystore in the app's assets and its password.
package com.alnolix.pclutilities;

public class SslObject {

	private final String mFilename;
	private final String mPassword;

	public SslObject(String filename, String password) {
		mFilename = filename;
		mPassword = password;
	}

	public String getFilename() {
		return mFilename;
	}

	public String getPassword() {
		return mPassword;
	}
}
