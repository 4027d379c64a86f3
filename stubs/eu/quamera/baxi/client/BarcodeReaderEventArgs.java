/* Stand-in for the terminal client library's BarcodeReaderEventArgs (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

public class BarcodeReaderEventArgs {
}
