/* Stand-in for the terminal client library's PrintTextEventArgs (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

public class PrintTextEventArgs {
	private final String text;

	PrintTextEventArgs(String text) {
		this.text = text;
	}

	public String getPrintText() {
		return text;
	}
}
