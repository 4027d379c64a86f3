/* Stand-in for the terminal client library's LocalModeEventArgs (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

/** A transaction result, with the fields of ResultEventArgs; Serializable, as it travels in a Bundle. */
public class LocalModeEventArgs extends ResultEventArgs {
}
