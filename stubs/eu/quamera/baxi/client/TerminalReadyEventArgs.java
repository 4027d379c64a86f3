/* Stand-in for the terminal client library's TerminalReadyEventArgs (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

public class TerminalReadyEventArgs {
}
