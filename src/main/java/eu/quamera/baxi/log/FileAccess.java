package eu.quamera.baxi.log;

import android.content.Context;
import android.os.Environment;

import eu.quamera.baxi.client.BaxiCtrl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Writes trace lines to one log file per calendar day under the app's external files directory,
 * and purges old ".log" files from it. All file writes and the purge bookkeeping run under
 * _lockThis.
 */
public class FileAccess {

	private final String _directoryDelimiter = "/";
	private final Object _lockThis = new Object();
	private BaxiCtrl baxiCtrl;
	private Context applicationContext;
	private int logDaysBackAllowed;
	private enTraceLevel _traceLevel;
	private boolean _bInitialized;
	private String _logFilePrefix;
	/**
	 * Time of the last purge of old logs. It stays null until the first qualifying write, so that
	 * write always triggers a purge.
	 */
	private Calendar now = null;

	/**
	 * Constructor for FileAccess
	 * @param applicationContext app context
	 * @param logDaysBackAllowed int
	 * @param baxiCtrl BaxiCtrl
	 */
	public FileAccess(Context applicationContext, int logDaysBackAllowed, BaxiCtrl baxiCtrl) {
		this.logDaysBackAllowed = logDaysBackAllowed;
		this.applicationContext = applicationContext;
		this.baxiCtrl = baxiCtrl;
		_bInitialized = false;
		_traceLevel = enTraceLevel.LOG_NEVER;
		_logFilePrefix = "";
	}

	/**
     * Format a trace line for the log file
     * @param data String
     * @return String
     */
	public static String getLogFileLine(String data){
		// Timestamp.toString drops trailing zeros of the fraction, so the padding below gives
		// every line a fixed three-digit fraction. For example a time ending in ":07.5" (length
		// 21) gets "00" and becomes ":07.500".
		Date date= new Date();
		Timestamp timestamp = new Timestamp(date.getTime());
		String stringTime = timestamp.toString();
		// pad the fractional seconds to three digits
		if (stringTime.length() == 19)
			stringTime = stringTime + ".000";
		else if (stringTime.length() == 20)
			stringTime = stringTime + "000";
		else if (stringTime.length() == 21)
			stringTime = stringTime + "00";
		else if (stringTime.length() == 22)
			stringTime = stringTime + "0";

		return stringTime + "  :  " + data + "\n";
	}

	/**
	 * build file name with YEAR_MONTH_DAY.log extension
	 * @return String
	 */
	private static String prepareBaxiLogFileName(){
		// time period
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so +1 makes January "01". Locale.UK keeps ASCII digits
		// whatever the device locale is.
		String strMonth = String.format(Locale.UK, "%02d", now.get(Calendar.MONTH)+1);
		String strDayOfMonth = String.format(Locale.UK, "%02d", now.get(Calendar.DAY_OF_MONTH));

		// For month 3, day 5 this gives "_<year>_03_05.log". Because the name carries the date,
		// writes roll over to a new file at midnight. The ".log" ending must stay, since
		// deleteObsoleteLogs removes only files with that suffix.
		return "_" + Integer.toString(now.get(Calendar.YEAR)) + "_" + strMonth + "_" + strDayOfMonth + ".log";

	}

    /**
     * build the log file name for DAY period
     * @param logFilePrefix String
     * @return String
     */
	public static String getBaxiLogFileName(String logFilePrefix){
		return logFilePrefix + prepareBaxiLogFileName();
	}

    /**
     * build log filename
     * @return String
     */
	public String getBaxiLogFileName(){
		// Uses the prefix passed to initialize, which is "" until then.
		return getBaxiLogFileName(_logFilePrefix);
	}

    /**
     * build log file header
     * @return String
     */
	public String getHeader(){
		// Each header line is timestamped through getLogFileLine. The header reflects the BaxiCtrl
		// settings at the moment of the call.
		String header;
		header = getLogFileLine(baxiCtrl.getVersion());
		header += getLogFileLine("BAXI------------------------------------------------");
		header += getLogFileLine("LogFilePath            = " + getLogFilePath());
		header += getLogFileLine("LogFilePrefix          = " + baxiCtrl.getLogFilePrefix());
		header += getLogFileLine("LogAutoDeleteDays      = " + baxiCtrl.getLogAutoDeleteDays());
		header += getLogFileLine("TraceLevel             = " + baxiCtrl.getTraceLevel());
		header += getLogFileLine("DeviceString           = " + baxiCtrl.getDeviceString());
		header += getLogFileLine("TERMINAL--------------------------------------------");
		header += getLogFileLine("BaudRate               = " + baxiCtrl.getBaudRate());
		header += getLogFileLine("ComPort                = " + baxiCtrl.getComPort());
		header += getLogFileLine("PowerCycleCheck        = " + baxiCtrl.getPowerCycleCheck());
		header += getLogFileLine("TidSupervision         = " + baxiCtrl.getTidSupervision());
		header += getLogFileLine("HOST------------------------------------------------");
		header += getLogFileLine("HostPort               = " + baxiCtrl.getHostPort());
		header += getLogFileLine("HostIpAddress          = " + baxiCtrl.getHostIpAddress());
		header += getLogFileLine("DEVICEATTRIBUTES------------------------------------");
		header += getLogFileLine("VendorInfoExtended     = " + baxiCtrl.getVendorInfoExtended());
		header += getLogFileLine("CutterSupport          = " + baxiCtrl.getCutterSupport());
		header += getLogFileLine("PrinterWidth           = " + baxiCtrl.getPrinterWidth());
		header += getLogFileLine("DisplayWidth           = " + baxiCtrl.getDisplayWidth());
		header += getLogFileLine("IndicateEotTrans       = " + baxiCtrl.getIndicateEotTransaction());
		header += getLogFileLine("AutoGetCustomerInfo    = " + baxiCtrl.getAutoGetCustomerInfo());
		header += getLogFileLine("TerminalReady          = " + baxiCtrl.getTerminalReady());
		header += getLogFileLine("UseDisplayTextID       = " + baxiCtrl.getUseDisplayTextID());
		header += getLogFileLine("UseExtendedLocalMode   = " + baxiCtrl.getUseExtendedLocalMode());
		header += getLogFileLine("UseSplitDisplayText    = " + baxiCtrl.getUseSplitDisplayText());
		header += getLogFileLine("Use2KBuffer            = " + baxiCtrl.getUse2KBuffer());
		header += getLogFileLine("PreventLoyaltyFromPurchase\t\t= " + baxiCtrl.getPreventLoyaltyFromPurchase());
		header += getLogFileLine("PinByPass              = " + baxiCtrl.getPinByPass());
		header += getLogFileLine("CardInfoAll            = " + baxiCtrl.getCardInfoAllAsInt());
		header += getLogFileLine("AlwaysUseTotalAmountInExtendedLM = " + baxiCtrl.getAlwaysUseTotalAmountInExtendedLM());
		header += getLogFileLine("MPosReceipt            = " + baxiCtrl.getMPosReceipt());

		header += getLogFileLine("TCPIPSERVER-----------------------------------------");
		header += getLogFileLine("SocketListenerPort     = " + baxiCtrl.getSocketListenerPort());
		header += getLogFileLine("LinkControlTimeout     = " + baxiCtrl.getLinkControlTimeout());
		header += getLogFileLine("OTHER-----------------------------------------");
		header += getLogFileLine("CardInfoAll          = " + baxiCtrl.getCardInfoAll());
		header += getLogFileLine("MethodRejectCode     = " + baxiCtrl.getMethodRejectCode());
		header += getLogFileLine("MethodRejectInfo     = " + baxiCtrl.getMethodRejectInfo());
		header += getLogFileLine("TermType             = " + baxiCtrl.getTermType());

		return header;
	}

	/**
	 * if required, create dir with all required subparts of path
	 * @param logFilePath directory path
	 * @return boolean
	 */
	public static boolean createLogDir(String logFilePath) {
		// Returns true if the directory already exists or mkdirs created it. Returns false only
		// when creation fails.
		boolean bSuccess = true;
		File dir = new File(logFilePath);
		if (!dir.exists()) {
			bSuccess = dir.mkdirs();
		}
		return bSuccess;
	}

	/**
	 * Initialize the trace facility.
	 * @param traceLevel int
	 * @return boolean
	 */
	public boolean initialize(int traceLevel, String logFilePrefix) {
		// LOG_NEVER counts as initialized without a storage check, because nothing will be
		// written. With tracing on, success needs read-write external storage. On failure the flag
		// is left as it was, so call reset first to force a fresh check.
		_traceLevel = enTraceLevel.setFromIntValue(traceLevel);
		_logFilePrefix = logFilePrefix;
		if (_traceLevel.getValue() == enTraceLevel.LOG_NEVER.getValue()) {
			_bInitialized = true;
		} else if (checkExternalStorageState()) {
            // on with file access
			_bInitialized = true;
		}
		return _bInitialized;
	}

	/**
	 * Stops file writes until initialize succeeds again. The trace level and prefix are kept.
	 */
	public void reset() {
		_bInitialized = false;
	}

	/**
	 * Checks if external storage is available for read and write
	 * @return boolean
	 */
	private boolean checkExternalStorageState() {
		// Only MEDIA_MOUNTED counts as usable; read-only media also returns false. The reason is
		// printed to debug output.
		boolean returnValue = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			returnValue = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			returnValue = false;
			// Just warning to UE
			BaxiDebug.Print("External storage device is readonly! Cannot write logs!");
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			returnValue = false;
			// Just warning to UE
			BaxiDebug.Print("External storage device is not mounted! Cannot write logs!");
		}
		return returnValue;
	}

	/**
	 * Delete obsolete log files
	 * @param logDir the directory where to find the logs
	 * @param daysBack days to Check for obsolete logs
	 * @return void
	 */
	private void deleteObsoleteLogs(String logDir, int daysBack) {
		File oFiles;
		File[] oaFiles;
		long purgeTime;

		//--- Prüfe, ob eine Directory existiert
		oFiles = new File(logDir);
		if (oFiles != null && oFiles.exists()) {
			oaFiles = oFiles.listFiles();

			Calendar cal = Calendar.getInstance();
			// Adding a negative DAY_OF_MONTH crosses month and year boundaries correctly. With
			// daysBack 7, files last modified more than 7 days before now are removed. Other files
			// in the directory are kept.
			cal.add(Calendar.DAY_OF_MONTH, daysBack * -1);
			purgeTime = cal.getTimeInMillis();

			for (File listFile : oaFiles) {
				if (listFile.lastModified() < purgeTime) {
					if (listFile.getName().endsWith(".log")) {
						if (!listFile.delete()) {
							BaxiDebug.Print("Unable to delete log-file: " + listFile);
						}
					}
				}
			}
		}
		else {
			BaxiDebug.Print("Log-Files were not deleted, directory " + logDir + " doesn't exist!");
		}
	}

	private String getLogFilePath() {
		// The path ends with the delimiter so a file name can be appended directly.
		return applicationContext.getExternalFilesDir(null).getAbsolutePath() + _directoryDelimiter + "logFiles"+_directoryDelimiter;
	}

	/**
	 * Write any message into the log file (incl. application start message)
	 * @param tracelevel the trace level
	 * @param text       the text to write to the log file
	 * @return none
	 */
	public void writeToLog(enTraceLevel tracelevel, String text) {
		// always print in debug
		BaxiDebug.Print(text);

		// Until initialize succeeds, text goes only to debug output.
		if (_bInitialized) {
			synchronized (_lockThis) {
				String logDir = getLogFilePath();

				// A message is written only when tracing is on and its level value is at or below
				// the configured one. For example, configured 3 accepts 2 and rejects 4.
				if (_traceLevel.getValue() > enTraceLevel.LOG_NEVER.getValue() && tracelevel.getValue() <= _traceLevel.getValue()) {
					String fileName = logDir + getBaxiLogFileName();
					try {
						// Create one directory
						File f = new File(logDir);
						if (!f.exists()) {
							// The directory is recreated if it was removed after initialization. A
							// failure here shows up as an IOException from FileWriter.
							f.mkdirs();
						}
						// Opened in append mode, so lines accumulate in the day's file.
						FileWriter fStream = new FileWriter(fileName, true);
						BufferedWriter out = new BufferedWriter(fStream);
						try {
							out.write(getLogFileLine(text));
						} finally {
							//Close the output stream, also when the write failed
							out.close();
						}
					} catch (IOException e) {
						// check, if the sd-card is still available
						checkExternalStorageState();
					}
					// Purging runs on the first written line and then on the first written line of
					// each new day of the year. A value of zero or below disables it. No purge
					// happens on calls that write nothing.
					if (logDaysBackAllowed > 0) {
						if (now == null) {
							deleteObsoleteLogs(logDir, logDaysBackAllowed);
							now = Calendar.getInstance();
						} else if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
							deleteObsoleteLogs(logDir, logDaysBackAllowed);
							now = Calendar.getInstance();
						}
					}
				}
			}
		}
	}
}
