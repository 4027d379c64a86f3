/* Stand-in for the terminal client library's BaxiErrorEventArgs (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

public class BaxiErrorEventArgs {
	private final int errorCode;
	private final String errorString;

	BaxiErrorEventArgs(int errorCode, String errorString) {
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}
}
