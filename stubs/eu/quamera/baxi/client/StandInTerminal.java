/*
 * Stand-in for the payment terminal, a device: the terminal that the client stand-in BaxiCtrl
 * talks to, one for each reader address. It computes each answer from the requests it gets and
 * sends its events on its own thread, in order. A transfer waits for the stand-in card (cardDelay),
 * which pays a purchase up to cardLimit and is declined above it; a request while the terminal is
 * busy with the last one is rejected from source 3 with "1:2"; a cancel ends a transfer that waits
 * for the card; a reconciliation prints the count and total since the last one. A while
 * (readyDelay) after each result the terminal is free again and says so with OnTerminalReady.
 * Like frames on a serial link its events come at least GAP ms apart. printed() keeps what it
 * printed.
 */
package eu.quamera.baxi.client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class StandInTerminal {

	static final int RECONCILIATION = 12592, CANCEL = 12594, LAST_RESULT = 12605;
	private static final Map<String, StandInTerminal> TERMINALS = new HashMap<>();
	private static final String PAN = "************0119", ISSUER = "VISA", AID = "A0000000031010";
	private static final long GAP = 100;

	/** What the stand-in card can pay, in cents. */
	public volatile int cardLimit = 100000;
	/** From a transfer to the card being presented, in ms. */
	public volatile long cardDelay = 1000;
	/** From a result to the ready event, in ms. */
	public volatile long readyDelay = 500;

	final String serialNumber;
	private final String terminalId;
	private final List<String> printed = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService thread;

	// touched on the terminal's thread only
	private BaxiCtrl link;
	private int session;
	private long sendAt;
	private boolean busy;
	private TransferAmountArgs waiting;
	private ScheduledFuture<?> card;
	private int stan, count, total;
	private LocalModeEventArgs last;

	/** The terminal behind this reader address. */
	public static synchronized StandInTerminal at(String address) {
		StandInTerminal terminal = TERMINALS.get(address);
		if (terminal == null) {
			terminal = new StandInTerminal(address);
			TERMINALS.put(address, terminal);
		}
		return terminal;
	}

	private StandInTerminal(String address) {
		String digits = "00000000" + address.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
		terminalId = digits.substring(digits.length() - 8);
		serialNumber = "SN" + terminalId;
		thread = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "terminal " + address);
			t.setDaemon(true);
			return t;
		});
	}

	/** Everything the terminal printed, oldest first. */
	public List<String> printed() {
		return printed;
	}

	void connect(BaxiCtrl ctrl) {
		thread.execute(() -> {
			session++;
			link = ctrl;
			busy = false;
			waiting = null;
			card = null;
			link.raise("OnConnected", BaxiCtrlEventListener::OnConnected);
			ready();
		});
	}

	void disconnect(BaxiCtrl ctrl) {
		thread.execute(() -> {
			if (link == ctrl) {
				session++;
				link.raise("OnDisconnected", BaxiCtrlEventListener::OnDisconnected);
				link = null;
			}
		});
	}

	void transfer(TransferAmountArgs args) {
		request(() -> {
			if (args.amount1 <= 0) {
				result(rejected(new LocalModeEventArgs(), 1, "Invalid amount"));
				return;
			}
			waiting = args;
			display((args.type1 == '1' ? "RETURN " : "PURCHASE ") + money(args.amount1) + "\nINSERT CARD");
			card = later(cardDelay, this::cardPresented);
		});
	}

	void administration(int admCode) {
		if (admCode == CANCEL) {
			thread.execute(this::cancel);
		} else if (admCode == RECONCILIATION) {
			request(this::reconciliation);
		} else if (admCode == LAST_RESULT) {
			request(() -> {
				LastFinancialResultEventArgs lfr = new LastFinancialResultEventArgs();
				if (last == null) {
					rejected(lfr, 1, "No transaction");
				} else {
					copy(last, lfr);
				}
				send("OnLastFinancialResult " + lfr, l -> l.OnLastFinancialResult(lfr));
				done();
			});
		} else {
			request(() -> {
				result(rejected(new LocalModeEventArgs(), 1, "Function not supported"));
			});
		}
	}

	/** Prints the txt rows of a printmsg a moment after it came. */
	void json(String json) {
		thread.execute(() -> {
			if (link == null) {
				return;
			}
			if (busy) {
				send("OnBaxiError Terminal busy", l -> l.OnBaxiError(new BaxiErrorEventArgs(2, "Terminal busy")));
				return;
			}
			StringBuilder text = new StringBuilder();
			try {
				JSONArray rows = new JSONObject(json).getJSONObject("printmsg").getJSONArray("rows");
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					if ("txt".equals(row.optString("type"))) {
						text.append(row.optString("data")).append('\n');
					}
				}
			} catch (JSONException e) {
				send("OnBaxiError " + e.getMessage(), l -> l.OnBaxiError(new BaxiErrorEventArgs(3, "Invalid message")));
				return;
			}
			busy = true;
			later(200, () -> {
				print(text.toString());
				done();
			});
		});
	}

	/** Runs a request on the terminal's thread, or rejects it as busy while the last one runs. */
	private void request(Runnable run) {
		thread.execute(() -> {
			if (link == null) {
				return;
			}
			if (busy) {
				LocalModeEventArgs lm = rejected(new LocalModeEventArgs(), 3, "1:2");
				send("OnLocalMode " + lm, l -> l.OnLocalMode(lm));
			} else {
				busy = true;
				run.run();
			}
		});
	}

	private void cardPresented() {
		TransferAmountArgs args = waiting;
		waiting = null;
		card = null;
		boolean purchase = args.type1 != '1';
		LocalModeEventArgs lm = new LocalModeEventArgs();
		lm.timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
		lm.totalAmount = args.amount1 + args.amount2 + args.amount3;
		lm.truncatedPan = PAN;
		lm.cardIssuerName = ISSUER;
		lm.issuerId = 3;
		lm.aid = AID;
		lm.terminalID = terminalId;
		lm.acquirerMerchantID = "M" + terminalId;
		lm.sessionNumber = String.format(Locale.ROOT, "%03d", 1 + stan / 1000);
		lm.sequenceNumber = String.format(Locale.ROOT, "%06d", ++stan);
		if (purchase && lm.totalAmount > cardLimit) {
			lm.result = 1;
			lm.rejectionSource = 2;
			lm.rejectionReason = "51 Insufficient funds";
			lm.responseCode = "51";
		} else {
			lm.accumulatorUpdate = purchase ? 0x20 : 0x22;
			lm.stanAuth = lm.sequenceNumber + String.format(Locale.ROOT, "%06d", (lm.totalAmount * 7919L + stan) % 1000000);
			lm.responseCode = "00";
			display("APPROVED");
			for (String copy : new String[] { "MERCHANT'S COPY", "CUSTOMER'S COPY" }) {
				print(copy + "\n" + (purchase ? "PURCHASE" : "RETURN") + "\nTERMINAL " + terminalId + "\nDATE " + lm.timestamp
						+ "\nCARD " + lm.truncatedPan + " " + lm.cardIssuerName + "\nSTAN/AUTH " + lm.stanAuth + "\nREF "
						+ args.articleDetails + "\nAMOUNT " + money(lm.totalAmount) + "\nAPPROVED\n");
			}
			count++;
			total += purchase ? lm.totalAmount : -lm.totalAmount;
		}
		last = lm;
		result(lm);
	}

	private void cancel() {
		if (link != null && card != null) {
			card.cancel(false);
			card = null;
			waiting = null;
			result(rejected(new LocalModeEventArgs(), 1, "Cancelled"));
		}
	}

	private void reconciliation() {
		display("RECONCILIATION");
		print("RECONCILIATION\nTERMINAL " + terminalId + "\nDATE " + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
				+ "\nTRANSACTIONS " + count + "\nTOTAL " + money(total) + "\n");
		LocalModeEventArgs lm = new LocalModeEventArgs();
		lm.terminalID = terminalId;
		lm.totalAmount = total;
		count = 0;
		total = 0;
		result(lm);
	}

	private <T extends ResultEventArgs> T rejected(T args, int source, String reason) {
		args.result = 1;
		args.rejectionSource = source;
		args.rejectionReason = reason;
		args.terminalID = terminalId;
		return args;
	}

	private static void copy(ResultEventArgs from, ResultEventArgs to) {
		to.result = from.result;
		to.accumulatorUpdate = from.accumulatorUpdate;
		to.issuerId = from.issuerId;
		to.truncatedPan = from.truncatedPan;
		to.timestamp = from.timestamp;
		to.sessionNumber = from.sessionNumber;
		to.stanAuth = from.stanAuth;
		to.sequenceNumber = from.sequenceNumber;
		to.totalAmount = from.totalAmount;
		to.rejectionSource = from.rejectionSource;
		to.rejectionReason = from.rejectionReason;
		to.terminalID = from.terminalID;
		to.acquirerMerchantID = from.acquirerMerchantID;
		to.cardIssuerName = from.cardIssuerName;
		to.responseCode = from.responseCode;
		to.aid = from.aid;
	}

	/** The local mode answer to the request, then the ready event a while later. */
	private void result(LocalModeEventArgs lm) {
		send("OnLocalMode " + lm, l -> l.OnLocalMode(lm));
		done();
	}

	/** The terminal is free again readyDelay after its last event. */
	private void done() {
		later(Math.max(0, sendAt - System.currentTimeMillis()) + readyDelay, () -> {
			busy = false;
			ready();
		});
	}

	private void ready() {
		if (link.getTerminalReady() == 1) {
			link.raise("OnTerminalReady", l -> l.OnTerminalReady(new TerminalReadyEventArgs()));
		}
	}

	private void display(String text) {
		send("OnDisplayText " + text, l -> l.OnDisplayText(new DisplayTextEventArgs(text)));
	}

	private void print(String text) {
		printed.add(text);
		send("OnPrintText " + text, l -> l.OnPrintText(new PrintTextEventArgs(text)));
	}

	/** Sends an event GAP after the one before at the earliest. */
	private void send(String event, Consumer<BaxiCtrlEventListener> call) {
		long now = System.currentTimeMillis();
		sendAt = Math.max(now, sendAt + GAP);
		BaxiCtrl ctrl = link;
		later(sendAt - now, () -> ctrl.raise(event, call));
	}

	/** Runs step on the terminal's thread after ms, unless the link changed meanwhile. */
	private ScheduledFuture<?> later(long ms, Runnable step) {
		int s = session;
		return thread.schedule(() -> {
			if (s == session) {
				step.run();
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	private static String money(int cents) {
		return (cents < 0 ? "-" : "") + Math.abs(cents) / 100 + "," + String.format(Locale.ROOT, "%02d", Math.abs(cents) % 100);
	}
}
