/*
 * Stand-in for the terminal client library's BaxiCtrl (the library is not served): only the members
 * the app calls. The payment terminal behind it is a device: open() connects to the stand-in
 * terminal (StandInTerminal) of the reader chosen with PCLReader.setCurrentReader, which computes
 * each answer from the requests and raises the events on its own thread. Every request and event
 * is traced through the app's FileAccess.
 */
package eu.quamera.baxi.client;

import android.content.Context;

import com.alnolix.pclutilities.PclUtilities;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.SystemInfo;
import eu.quamera.baxi.log.enTraceLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BaxiCtrl {

	/** Method reject codes: a request while not open, and an open without a chosen terminal. */
	static final int REJECT_NOT_OPEN = 7101, REJECT_NO_TERMINAL = 7102;

	private final Context context;
	private final List<BaxiCtrlEventListener> listeners = new CopyOnWriteArrayList<>();
	private volatile FileAccess trace;
	private StandInTerminal terminal;
	private volatile boolean open;
	private int methodRejectCode;
	private String methodRejectInfo = "";

	private String hostIpAddress = "";
	private int traceLevel = enTraceLevel.LOG_NEVER.getValue();
	private int printerWidth = 24;
	private int alwaysUseTotalAmountInExtendedLM;
	private int powerCycleCheck;
	private int terminalReady;
	private String vendorInfoExtended = "";
	private String serialDriver = "";

	public BaxiCtrl(Context context) {
		this.context = context.getApplicationContext();
		trace = new FileAccess(this.context, getLogAutoDeleteDays(), this);
	}

	public void addBaxiCtrlEventListener(BaxiCtrlEventListener listener) {
		listeners.add(listener);
	}

	public void removeBaxiCtrlEventListener(BaxiCtrlEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Connects to the terminal chosen with PCLReader.setCurrentReader: 1, then OnConnected and (with
	 * TerminalReady 1) OnTerminalReady; without a chosen terminal another value and the reject code.
	 */
	public int open() {
		trace = new FileAccess(context, getLogAutoDeleteDays(), this);
		trace.initialize(traceLevel, getLogFilePrefix());
		trace.writeToLog(enTraceLevel.LOG_ERROR, trace.getHeader() + SystemInfo.getSystemInformation());
		String address = new PclUtilities(context).getActivatedCompanion();
		if (address == null) {
			return reject(REJECT_NO_TERMINAL, "No terminal chosen");
		}
		trace.writeToLog(enTraceLevel.LOG_INFO, "Open " + address);
		methodRejectCode = 0;
		methodRejectInfo = "";
		terminal = StandInTerminal.at(address);
		open = true;
		terminal.connect(this);
		return 1;
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		if (open) {
			trace.writeToLog(enTraceLevel.LOG_INFO, "Close");
			open = false;
			terminal.disconnect(this);
		}
	}

	/** Purchase (type '0') or return (type '1') of Amount1 cents; 1 when sent to the terminal. */
	public int transferAmount(TransferAmountArgs args) {
		trace.writeToLog(enTraceLevel.LOG_INFO, "TransferAmount " + args);
		if (!open) {
			return reject(REJECT_NOT_OPEN, "Not open");
		}
		terminal.transfer(args);
		return 1;
	}

	/** 12592 reconciliation, 12594 cancel, 12605 last financial result; 1 when sent to the terminal. */
	public int administration(AdministrationArgs args) {
		trace.writeToLog(enTraceLevel.LOG_INFO, "Administration AdmCode=" + args.AdmCode + " OperID=" + args.OperID);
		if (!open) {
			return reject(REJECT_NOT_OPEN, "Not open");
		}
		terminal.administration(args.AdmCode);
		return 1;
	}

	/** A JSON message for the terminal, e.g. a printmsg; 1 when sent to the terminal. */
	public int sendJson(SendJsonArgs args) {
		trace.writeToLog(enTraceLevel.LOG_INFO, "SendJson " + args.json);
		if (!open) {
			return reject(REJECT_NOT_OPEN, "Not open");
		}
		terminal.json(args.json);
		return 1;
	}

	private int reject(int code, String info) {
		methodRejectCode = code;
		methodRejectInfo = info;
		trace.writeToLog(enTraceLevel.LOG_ERROR, "Rejected " + code + " " + info);
		return 0;
	}

	/** Called on the terminal's thread: hands the event to each listener, then traces it. */
	void raise(String event, Consumer<BaxiCtrlEventListener> call) {
		for (BaxiCtrlEventListener listener : listeners) {
			try {
				call.accept(listener);
			} catch (RuntimeException e) {
				trace.writeToLog(enTraceLevel.LOG_ERROR, "Listener failed on " + event + ": " + e);
			}
		}
		trace.writeToLog(enTraceLevel.LOG_INFO, "Event " + event);
	}

	public String getTerminalSerialNumber() {
		return open ? terminal.serialNumber : "";
	}

	public String getVersion() { return "Terminal client stand-in 1.0"; }
	public int getMethodRejectCode() { return methodRejectCode; }
	public String getMethodRejectInfo() { return methodRejectInfo; }

	public void setHostIpAddress(String hostIpAddress) { this.hostIpAddress = hostIpAddress; }
	public String getHostIpAddress() { return hostIpAddress; }
	public void setTraceLevel(int traceLevel) { this.traceLevel = traceLevel; }
	public int getTraceLevel() { return traceLevel; }
	public void setPrinterWidth(int printerWidth) { this.printerWidth = printerWidth; }
	public int getPrinterWidth() { return printerWidth; }
	public void setAlwaysUseTotalAmountInExtendedLM(int value) { alwaysUseTotalAmountInExtendedLM = value; }
	public int getAlwaysUseTotalAmountInExtendedLM() { return alwaysUseTotalAmountInExtendedLM; }
	public void setPowerCycleCheck(int powerCycleCheck) { this.powerCycleCheck = powerCycleCheck; }
	public int getPowerCycleCheck() { return powerCycleCheck; }
	public void setTerminalReady(int terminalReady) { this.terminalReady = terminalReady; }
	public int getTerminalReady() { return terminalReady; }
	public void setVendorInfoExtended(String vendorInfoExtended) { this.vendorInfoExtended = vendorInfoExtended; }
	public String getVendorInfoExtended() { return vendorInfoExtended; }
	public void setSerialDriver(String serialDriver) { this.serialDriver = serialDriver; }
	public String getSerialDriver() { return serialDriver; }

	public String getLogFilePrefix() { return "trace"; }
	public int getLogAutoDeleteDays() { return 7; }
	public String getDeviceString() { return ""; }
	public int getBaudRate() { return 9600; }
	public String getComPort() { return ""; }
	public int getTidSupervision() { return 0; }
	public int getHostPort() { return 9670; }
	public int getCutterSupport() { return 0; }
	public int getDisplayWidth() { return 20; }
	public int getIndicateEotTransaction() { return 0; }
	public int getAutoGetCustomerInfo() { return 0; }
	public int getUseDisplayTextID() { return 0; }
	public int getUseExtendedLocalMode() { return 1; }
	public int getUseSplitDisplayText() { return 0; }
	public int getUse2KBuffer() { return 1; }
	public int getPreventLoyaltyFromPurchase() { return 0; }
	public int getPinByPass() { return 0; }
	public boolean getCardInfoAll() { return false; }
	public int getCardInfoAllAsInt() { return getCardInfoAll() ? 1 : 0; }
	public int getMPosReceipt() { return 0; }
	public int getSocketListenerPort() { return 0; }
	public int getLinkControlTimeout() { return 0; }
	public String getTermType() { return ""; }
}
