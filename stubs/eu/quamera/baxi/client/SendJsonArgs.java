/* Stand-in for the terminal client library's SendJsonArgs (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

public class SendJsonArgs {
	final String json;

	public SendJsonArgs(String json) {
		this.json = json;
	}
}
