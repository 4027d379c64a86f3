/* Stand-in for the terminal client library's DisplayTextEventArgs (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

public class DisplayTextEventArgs {
	private final String text;

	DisplayTextEventArgs(String text) {
		this.text = text;
	}

	public String getDisplayText() {
		return text;
	}
}
