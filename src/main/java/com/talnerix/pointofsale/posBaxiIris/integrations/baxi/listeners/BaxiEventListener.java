/*
 * Receives the payment terminal library's events and turns each one into an Android Message for
 * whichever Handler addHandler last set. Each message's Bundle holds a text under "message" and a
 * CurrentListener tag under "listener". Local mode, last financial result and standard response
 * events also hold their raw args under their own key. When no handler is set, events are dropped,
 * except terminal ready, which always sets POSView.terminalReady. JSON and barcode events produce
 * nothing.
 */
package com.talnerix.pointofsale.posBaxiIris.integrations.baxi.listeners;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talnerix.pointofsale.posBaxiIris.POSView;

import eu.quamera.baxi.client.BarcodeReaderEventArgs;
import eu.quamera.baxi.client.BaxiCtrlEventListener;
import eu.quamera.baxi.client.BaxiErrorEventArgs;
import eu.quamera.baxi.client.DisplayTextEventArgs;
import eu.quamera.baxi.client.JsonReceivedEventArgs;
import eu.quamera.baxi.client.LastFinancialResultEventArgs;
import eu.quamera.baxi.client.LocalModeEventArgs;
import eu.quamera.baxi.client.PrintTextEventArgs;
import eu.quamera.baxi.client.StdRspReceivedEventArgs;
import eu.quamera.baxi.client.TLDReceivedEventArgs;
import eu.quamera.baxi.client.TerminalReadyEventArgs;

import java.io.UnsupportedEncodingException;

public class BaxiEventListener implements BaxiCtrlEventListener {

    /**
     * Platform line separator that ends each line of the built reports.
     */
    private final String newLine = System.getProperty("line.separator");
    /**
     * Volatile so that a change made by addHandler or removeHandler is seen by whichever thread
     * raises the events.
     */
    private volatile Handler mHandler;


    /**
     * Replaces any earlier handler, so only one receiver gets the messages.
     */
    public void addHandler(Handler handler) {
        mHandler = handler;
    }


    /**
     * After this, events are discarded rather than kept for a later handler.
     */
    public void removeHandler() {
        mHandler = null;
    }


    /**
     * The four overloads build the same Bundle and differ only in the args key they add:
     * "localModeArgs" here, "lastFinancialResultArgs" and "stdRspArgs" below, and none in the
     * text-only form.
     */
    private void handleMessage(String message, CurrentListener listener, LocalModeEventArgs args) {
        Message encapsulatedMessage = new Message();
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putSerializable("listener", listener);
        b.putSerializable("localModeArgs", args);
        encapsulatedMessage.setData(b);
        // Read once: removeHandler may clear mHandler after the caller's null check.
        Handler handler = mHandler;
        if (handler != null)
            handler.sendMessage(encapsulatedMessage);
    }


    private void handleMessage(String message, CurrentListener listener, LastFinancialResultEventArgs args) {
        Message encapsulatedMessage = new Message();
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putSerializable("listener", listener);
        b.putSerializable("lastFinancialResultArgs", args);
        encapsulatedMessage.setData(b);
        Handler handler = mHandler;
        if (handler != null)
            handler.sendMessage(encapsulatedMessage);
    }


    private void handleMessage(String message, CurrentListener listener, StdRspReceivedEventArgs args) {
        Message encapsulatedMessage = new Message();
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putSerializable("listener", listener);
        b.putSerializable("stdRspArgs", args);
        encapsulatedMessage.setData(b);
        Handler handler = mHandler;
        if (handler != null)
            handler.sendMessage(encapsulatedMessage);
    }


    /**
     * Text-only form for events that carry no args object, such as print, display, error and
     * connection changes.
     */
    private void handleMessage(String message, CurrentListener listener) {
        Message encapsulatedMessage = new Message();
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putSerializable("listener", listener);
        encapsulatedMessage.setData(b);
        Handler handler = mHandler;
        if (handler != null)
            handler.sendMessage(encapsulatedMessage);
    }


    @Override
    public void OnStdRspReceived(StdRspReceivedEventArgs args) {
        // Checking first skips building the message when nobody listens; handleMessage checks the
        // handler again before sending.
        if (mHandler != null) {
            // The text is a fixed label, and the response data travels only in the args under
            // "stdRspArgs".
            handleMessage("Std Received", CurrentListener.StdRsp, args);
        }
    }

    @Override
    public void OnPrintText(PrintTextEventArgs args) {
        if (mHandler != null) {
            String printText = args.getPrintText();
            // The terminal's print text is forwarded unchanged as the message, tagged Print.
            handleMessage(printText, CurrentListener.Print);
        }
    }

    @Override
    public void OnDisplayText(DisplayTextEventArgs args) {
        if (mHandler != null) {
            String displayText = args.getDisplayText();
            // Display text is forwarded unchanged, tagged Display.
            handleMessage(displayText, CurrentListener.Display);
        }
    }

    @Override
    public void OnLocalMode(LocalModeEventArgs args) {
        if (mHandler != null) {
            // Builds a multi-line report that starts with a header line and a ResultData line,
            // followed by one indented "   Name: value" line per field.
            String lmText = "";

            lmText += "AddLMResult()" + newLine;
            lmText += "LocalModeResultData: " + args.getResultData() + newLine;

            lmText += "   Result: " + args.getResult() + newLine;
            // Two-digit lowercase hex with a 0x prefix; for example, an update value of 10 becomes
            // "0x0a".
            lmText += "   AccumulatorUpdate: 0x" + String.format("%02x", args.getAccumulatorUpdate()) + newLine;
            // Zero-padded to at least two digits; for example, issuer 7 becomes "07", while 123
            // stays "123".
            lmText += "   IssuerId: " + String.format("%02d", args.getIssuerId()) + newLine;
            lmText += "   CardData: " + args.getTruncatedPan() + newLine;
            lmText += "   Timestamp: " + args.getTimestamp() + newLine;
            lmText += "   VerificationMethod: " + args.getVerificationMethod() + newLine;
            lmText += "   SessionNumber: " + args.getSessionNumber() + newLine;
            lmText += "   StanAuth: " + args.getStanAuth() + newLine;
            lmText += "   SequenceNumber: " + args.getSequenceNumber() + newLine;
            lmText += "   TotalAmount: " + args.getTotalAmount() + newLine;
            lmText += "   RejectionSource: " + args.getRejectionSource() + newLine;
            lmText += "   RejectionReason: " + args.getRejectionReason() + newLine;
            lmText += "   TipAmount: " + args.getTipAmount() + newLine;
            lmText += "   SurchargeAmount: " + args.getSurchargeAmount() + newLine;
            lmText += "   terminalID: " + args.getTerminalID() + newLine;
            lmText += "   acquirerMerchantID: " + args.getAcquirerMerchantID() + newLine;
            lmText += "   cardIssuerName: " + args.getCardIssuerName() + newLine;
            lmText += "   responseCode: " + args.getResponseCode() + newLine;
            lmText += "   TCC: " + args.getTCC() + newLine;
            lmText += "   AID: " + args.getAID() + newLine;
            lmText += "   TVR: " + args.getTVR() + newLine;
            lmText += "   TSI: " + args.getTSI() + newLine;
            lmText += "   ATC: " + args.getATC() + newLine;
            lmText += "   AED: " + args.getAED() + newLine;
            lmText += "   IAC: " + args.getIAC() + newLine;
            lmText += "   OrganisationNumber: " + args.getOrganisationNumber() + newLine;
            lmText += "   BankAgent : " + args.getBankAgent() + newLine;
            lmText += "   EncryptedPAN : " + args.getEncryptedPAN() + newLine;
            lmText += "   AccountType : " + args.getAccountType() + newLine;

            // Sends the report tagged LM along with the args, so the receiver gets both the text
            // and the structured fields.
            handleMessage(lmText, CurrentListener.LM, args);
        }
    }

    @Override
    public void OnTerminalReady(TerminalReadyEventArgs args) {
        // Not gated on mHandler, so the ready flag is set even when no handler is registered.
        Log.i("posBaxi", "TERMINAL READY" + args);
        // Sets a static flag on POSView, shared state that other code can read to see that the
        // terminal is ready.
        POSView.terminalReady = true;
    }

    @Override
    public void OnTLDReceived(TLDReceivedEventArgs args) {
        if (mHandler != null) {
            String tldDataString;
            try {
                // The raw TLD bytes are decoded as UTF-8 text.
                tldDataString = new String(args.TldData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If decoding fails, this placeholder takes the place of the data in the message.
                tldDataString = "Encoding not supported";
            }
            // Uses the LM tag, like OnLocalMode, but sends no localModeArgs entry, so only the
            // "Tld Received: " prefix tells the two apart.
            handleMessage("Tld Received: " + tldDataString, CurrentListener.LM);
        }
    }

    @Override
    public void OnLastFinancialResult(LastFinancialResultEventArgs args) {
        if (mHandler != null) {
            String lmText = "";

            // Same field layout as the local mode report, but with a different header line and
            // without the "LocalMode" prefix on ResultData.
            lmText += "AddLastFinancialResult()" + newLine;
            lmText += "ResultData: " + args.getResultData() + newLine;
            lmText += "   Result: " + args.getResult() + newLine;
            lmText += "   AccumulatorUpdate: 0x" + String.format("%02x", args.getAccumulatorUpdate()) + newLine;
            lmText += "   IssuerId: " + String.format("%02d", args.getIssuerId()) + newLine;
            lmText += "   CardData: " + args.getTruncatedPan() + newLine;
            lmText += "   Timestamp: " + args.getTimestamp() + newLine;
            lmText += "   VerificationMethod: " + args.getVerificationMethod() + newLine;
            lmText += "   SessionNumber: " + args.getSessionNumber() + newLine;
            lmText += "   StanAuth: " + args.getStanAuth() + newLine;
            lmText += "   SequenceNumber: " + args.getSequenceNumber() + newLine;
            lmText += "   TotalAmount: " + args.getTotalAmount() + newLine;
            lmText += "   RejectionSource: " + args.getRejectionSource() + newLine;
            lmText += "   RejectionReason: " + args.getRejectionReason() + newLine;
            lmText += "   TipAmount: " + args.getTipAmount() + newLine;
            lmText += "   SurchargeAmount: " + args.getSurchargeAmount() + newLine;
            lmText += "   terminalID: " + args.getTerminalID() + newLine;
            lmText += "   acquirerMerchantID: " + args.getAcquirerMerchantID() + newLine;
            lmText += "   cardIssuerName: " + args.getCardIssuerName() + newLine;
            lmText += "   responseCode: " + args.getResponseCode() + newLine;
            lmText += "   TCC: " + args.getTCC() + newLine;
            lmText += "   AID: " + args.getAID() + newLine;
            lmText += "   TVR: " + args.getTVR() + newLine;
            lmText += "   TSI: " + args.getTSI() + newLine;
            lmText += "   ATC: " + args.getATC() + newLine;
            lmText += "   AED: " + args.getAED() + newLine;
            lmText += "   IAC: " + args.getIAC() + newLine;
            lmText += "   OrganisationNumber: " + args.getOrganisationNumber() + newLine;
            lmText += "   BankAgent : " + args.getBankAgent() + newLine;
            lmText += "   EncryptedPAN : " + args.getEncryptedPAN() + newLine;
            lmText += "   AccountType : " + args.getAccountType() + newLine;

            // Tagged LFR and sent with the args under "lastFinancialResultArgs".
            handleMessage(lmText, CurrentListener.LFR, args);
        }
    }

    @Override
    public void OnBaxiError(BaxiErrorEventArgs args) {
        if (mHandler != null) {
            // Formats the text as "Error : <code> <text>" followed by a line separator; for code 5
            // and text "X" it gives "Error : 5 X" and a newline.
            handleMessage("Error : " + args.getErrorCode() + " " + args.getErrorString() + newLine, CurrentListener.Error);
        }
    }

    @Override
    public void OnJsonReceived(JsonReceivedEventArgs jsonReceivedEventArgs) {

    }

    @Override
    public void OnBarcodeReader(BarcodeReaderEventArgs barcodeReaderEventArgs) {

    }

    @Override
    public void OnConnected() {
        if (mHandler != null) {
            // Fixed text tagged Connected; no event data is attached.
            handleMessage("Baxi Connected", CurrentListener.Connected);
        }
    }

    @Override
    public void OnDisconnected() {
        if (mHandler != null) {
            // Fixed text tagged Disconnected; no event data is attached.
            handleMessage("Baxi Disconnected", CurrentListener.Disconnected);
        }
    }
}
