/* Stand-in for the terminal client library's BaxiCtrlEventListener (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

/**
 * The events of the terminal. They reach the listeners from a background thread, in the order the
 * terminal sends them.
 */
public interface BaxiCtrlEventListener {
	void OnStdRspReceived(StdRspReceivedEventArgs args);

	void OnPrintText(PrintTextEventArgs args);

	void OnDisplayText(DisplayTextEventArgs args);

	void OnLocalMode(LocalModeEventArgs args);

	void OnTerminalReady(TerminalReadyEventArgs args);

	void OnTLDReceived(TLDReceivedEventArgs args);

	void OnLastFinancialResult(LastFinancialResultEventArgs args);

	void OnBaxiError(BaxiErrorEventArgs args);

	void OnJsonReceived(JsonReceivedEventArgs args);

	void OnBarcodeReader(BarcodeReaderEventArgs args);

	void OnConnected();

	void OnDisconnected();
}
