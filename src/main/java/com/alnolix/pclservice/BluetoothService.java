package com.alnolix.pclservice;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.alnolix.pclutilities.PclUtilities;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The service that links the activated terminal (Bluetooth, USB or serial) to the local TCP port
 * of IpThread. Each transport thread waits for its own kind of activated companion.
 */
public class BluetoothService extends PclService {

	private static final String TAG = "PCLSERVICELIB_2.3.00";

	/** Standard serial port profile UUID. */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Makes writes and closes of the Bluetooth socket streams exclusive. */
	static final Object mBtSocketLock = new Object();
	/** Makes writes and closes of the TCP client's output stream exclusive. */
	static final Object mIpOutStreamLock = new Object();

	PclUtilities mPclUtil;
	BluetoothAdapter mBtAdapter;
	volatile String mBtRemoteAddress;
	volatile boolean mBtConnected;
	volatile CountDownLatch mLatch;
	volatile IpThread mIpThread;
	volatile IpTxThread mIpTxThread;
	/** Bytes read from the terminal, waiting to be written to the TCP client. */
	final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<byte[]>();

	BluetoothThread mBtThread;
	UsbThread mUsbThread;
	SerialPortThread mSerialPortThread;

	/** Run by the threads themselves through dispatchMessage. */
	final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4944: // bytes read from the terminal, arg1 of them
				IpTxQueue.add(Arrays.copyOf((byte[]) msg.obj, msg.arg1));
				break;
			case 4919: // bytes from the TCP client, arg1 of them
				String companion = mPclUtil.getActivatedCompanion();
				if (mBtConnected)
					mBtThread.write((byte[]) msg.obj, msg.arg1);
				else if (companion != null && companion.startsWith("/dev/"))
					mSerialPortThread.write((byte[]) msg.obj, msg.arg1);
				else
					mUsbThread.write((byte[]) msg.obj, msg.arg1);
				break;
			case 4920: // the TCP client is gone: what was read for it is dropped
				PclLog.d(TAG, "BluetoothService: TCP client disconnected");
				IpTxQueue.clear();
				break;
			}
		}
	};

	/**
	 * Writes each chunk of the queue to the TCP client of mIpThread.
	 */
	class IpTxThread extends Thread {

		private final BlockingQueue<byte[]> mmQueue;
		private volatile boolean mmRunning = true;

		IpTxThread(BlockingQueue<byte[]> queue) {
			mmQueue = queue;
		}

		@Override
		public void run() {
			mLatch.countDown();
			while (mmRunning) {
				try {
					byte[] chunk = mmQueue.take();
					mIpThread.write(chunk, chunk.length);
				} catch (InterruptedException e) {
					break;
				}
			}
			PclLog.d(TAG, "IpTxThread: Ended");
		}

		void cancel() {
			mmRunning = false;
			interrupt();
		}
	}

	/**
	 * The activated companion when it is a Bluetooth address, else null.
	 */
	String getBluetoothAddress() {
		String companion = mPclUtil.getActivatedCompanion();
		return companion != null && BluetoothAdapter.checkBluetoothAddress(companion) ? companion : null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPclUtil = new PclUtilities(this);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mBtThread == null) {
			PclLog.d(TAG, "BluetoothService: Starting");
			mBtThread = new BluetoothThread(this);
			mBtThread.start();
			mUsbThread = new UsbThread(this);
			mUsbThread.start();
			mSerialPortThread = new SerialPortThread(this);
			mSerialPortThread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		PclLog.d(TAG, "BluetoothService: Stopping");
		if (mBtThread != null) {
			mBtThread.cancel();
			mUsbThread.cancel();
			mSerialPortThread.cancel();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
