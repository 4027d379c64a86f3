/* Stand-in for the terminal client library's StdRspReceivedEventArgs (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

import java.io.Serializable;

public class StdRspReceivedEventArgs implements Serializable {
}
