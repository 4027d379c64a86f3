/*
 * Runs the USB serial link to an activated companion device and hooks it into the service's IP
 * threads. The thread polls once a second until a companion is activated and a permitted attached
 * device maps to an activated companion. connect() then opens its serial port,
 * manageConnectedSocket() starts the IP receive and transmit threads, and the loop reads the port
 * and passes each chunk to the service's update handler. A broadcast receiver tracks permission,
 * attach and detach events. A detach of the current device, a read error or cancel() closes the
 * port, which sends run() back to polling or out. write() shares mUsbSerialPortLock with
 * closeUsbSerialPort().
 */
package com.alnolix.pclservice;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclservice.PclService.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

class UsbThread extends Thread {

    private static final String TAG = "PCLSERVICELIB_2.3.00";
    private static final String ACTION_USB_PERMISSION = "com.alnolix.pclservice.USB_PERMISSION";

    /**
     * Set only after the serial port opens; closeUsbSerialPort clears it, and that is what ends
     * the read loop in run().
     */
    private volatile boolean mUsbConnected;
    /**
     * Volatile because cancel() clears it from another thread; every polling and read loop
     * rechecks it.
     */
    private volatile boolean mThreadRunning;
    private String mActivatedCompanion;

    private UsbManager mUsbManager = null;
    private PclUtilities.UsbCompanion mUsbCompanion = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private Object mSyncObject = new Object();
    private final BluetoothService bluetoothService;
	/**
	 * Static, so one lock is shared by all instances; it guards mUsbSerialPort inside write and
	 * closeUsbSerialPort.
	 */
	static final Object mUsbSerialPortLock = new Object();
    private UsbSerialPort mUsbSerialPort = null;
    
    /**
     * Runs on the thread that delivers broadcasts, so it can close the port while run() is
     * reading; each branch locks the receiver instance itself.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    	PclLog.i(TAG, "UsbThread: Permission granted for device\n" + device);
                    }
                    else {
                    	PclLog.w(TAG, "UsbThread: Permission refused for device\n" + device);
                    }

                    // Wake up whoever waits for the permission answer
                    synchronized (mSyncObject) {
                        // Only signals a thread waiting on mSyncObject; the grant or refusal
                        // itself is just logged.
                        mSyncObject.notify();
                    }
                }
            }
            else if ("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                    	PclLog.i(TAG, "UsbThread: Device attached\n" + device);
                        // Keeps the first companion found, and later attaches do not replace it
                        // until a detach clears it.
                        if (mUsbCompanion == null) {
                            mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                    	PclLog.i(TAG, "UsbThread: Device attached\n" + device);
                        if (mUsbCompanion == null) {
                            mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclLog.w(TAG, "UsbThread: Device detached\n" + device);
                        if (mUsbCompanion != null) {
                            // Only a detach of the current companion's device tears the link down:
                            // close the port, stop the IP threads, then forget the companion so a
                            // later attach can set it again.
                            if (device.equals(mUsbCompanion.getUsbDevice())) {
                                closeUsbSerialPort();
                                manageDisconnectedSocket();
                                mUsbCompanion = null;
                            }
                        }
                    }
                }
            }
        }
    };

    // The usb receiver has to be registered
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public UsbThread(BluetoothService bluetoothService) {
    	this.bluetoothService = bluetoothService;
        // Below API 12, mUsbManager stays null and no receiver is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mUsbManager = (UsbManager)bluetoothService.getSystemService(Context.USB_SERVICE);
            if (mUsbManager != null) {

                PendingIntent.getBroadcast(this.bluetoothService, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                filter.addAction("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED");
                // run() unregisters this receiver when it ends, so the receiver lives exactly as
                // long as this thread.
                bluetoothService.registerReceiver(mUsbReceiver, filter);
            }
        }
    }

    private void manageConnectedSocket() {
		// A new latch of two is set before either thread starts; await then blocks until two
		// count-downs have happened.
		bluetoothService.mLatch = new CountDownLatch(2);
		
		bluetoothService.mIpThread = new IpThread(bluetoothService);
		bluetoothService.mIpThread.start();
		
		bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
		bluetoothService.mIpTxThread.start();

		try {
			bluetoothService.mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag and returns without the running log, leaving the started
			// threads as they are.
			Thread.currentThread().interrupt();
			return;
		}
		PclLog.d(TAG, "UsbThread: manageConnectedSocket Threads running");
    }

    private void manageDisconnectedSocket() {
		// Each IP thread is cancelled only if it exists and is still alive, so calling this again
		// after a detach, a read error or cancel skips threads that have already ended.
		if ((bluetoothService.mIpTxThread != null) && bluetoothService.mIpTxThread.isAlive())
			bluetoothService.mIpTxThread.cancel();

		if ((bluetoothService.mIpThread != null) && bluetoothService.mIpThread.isAlive())
			bluetoothService.mIpThread.cancel();
    }

    // Open the serial port of the activated usb companion if permission was granted
    private boolean connect() {
        // Picks the first activated companion in the set's iteration order and stores it in
        // mUsbCompanion even if opening fails later.
        boolean connected = false;
        mUsbConnected = false;
        UsbDevice device = null;
        Set<PclUtilities.UsbCompanion> usbComps = bluetoothService.mPclUtil.getUsbCompanions();
        for (PclUtilities.UsbCompanion usbComp : usbComps) {
            if (usbComp.isActivated()) {
                device = usbComp.getUsbDevice();
                mUsbCompanion = usbComp;
                break;
            }
        }
        if (device != null) {
        	PclLog.d(TAG, "UsbThread: connect to " + mUsbCompanion.getName());
        	// No permission request is made here; without permission this returns false, and run()
        	// waits a second and polls again.
        	if (mUsbManager.hasPermission(device)) {
            	mUsbDeviceConnection = mUsbManager.openDevice(device);
                if (mUsbDeviceConnection != null) {
                	mUsbSerialPort = bluetoothService.mPclUtil.getUsbSerialPort(device);
                    if (mUsbSerialPort != null) {
                    	try {
                    		// If open fails, the device connection is closed at once and false is
                    		// returned.
                    		mUsbSerialPort.open(mUsbDeviceConnection);
                    	} catch (IOException e) {
                    		mUsbDeviceConnection.close();
                    		return false;
                    	}
                        connected = true;
                        mUsbConnected = true;
                    }
                    else{
                    	PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
                    	mUsbDeviceConnection.close();
                    }
            	}
            	else {
                	PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
            	}
        	}
        	else {
            	PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
        	}
        }
        else {
        	PclLog.e(TAG, "UsbThread: connect device is null!");
        }
        return connected;
    }

    @Override
    public void run() {
        PclLog.d(TAG, "UsbThread: Started");

        Boolean bFound = false;
        mThreadRunning = true;
        while(mThreadRunning) {

            // An interrupt during this wait is only logged; the loop condition rechecks
            // mThreadRunning, which is how cancel() ends the wait.
            do {
                mActivatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();
                if (mActivatedCompanion == null) {
                    try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
            } while(mThreadRunning && mActivatedCompanion == null);

            if (!mThreadRunning) {
                break;
            }

            PclLog.i(TAG, "UsbThread: Activated companion = " + mActivatedCompanion);

            bFound = false;
            // Scans the devices that already have permission and stops once any of them maps to an
            // activated companion; devices without permission are skipped, not requested.
            do {
            	PclLog.w(TAG, "UsbThread: getUsbDevices");
            	Set<UsbDevice> usbDevices = bluetoothService.mPclUtil.getUsbDevices();
            	for (UsbDevice usbDevice : usbDevices) {
            		if (mUsbManager.hasPermission(usbDevice)) {
            			PclLog.w(TAG, "UsbThread: getUsbCompanion");
            			final PclUtilities.UsbCompanion usbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
            			if (usbCompanion != null) {
            				if (usbCompanion.isActivated())
            					bFound = true;
            			}
            		}
            	}
            	if (!bFound) {
                    try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
            	}
            } while(mThreadRunning && !bFound);

            if (!mThreadRunning) {
                break;
            }

            // Only connect once the activated companion is plugged
       		PclLog.w(TAG, "UsbThread: Activated companion is plugged!");
            // If cancel() ran during connect, the IP threads are not started and the read loop is
            // skipped too, because mThreadRunning is false.
            if (connect()) {
            	if (mThreadRunning) {
                	manageConnectedSocket(); 
            	} else {
            		PclLog.d(TAG, "UsbThread: Cancelled");
            	}

                // Read the data coming from the usb serial port
                while (mThreadRunning && mUsbConnected) {
                    byte buffer[] = new byte[8192];
                    int bytes = -1;
                    // The field is copied once because the receiver or cancel() may null it at any
                    // time; a null port leaves bytes at -1, so nothing is dispatched and the loop
                    // just rechecks its flags.
                    UsbSerialPort port = mUsbSerialPort;
                    if (port != null) {
						try {
	                        // Waits at most 100 ms, so a quiet port still lets the loop recheck
	                        // its flags about ten times a second.
	                        bytes = port.read(buffer, 100);
						}
						catch (IOException e1) {
		            		PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
		            		bytes = -1;
		            		closeUsbSerialPort();
							manageDisconnectedSocket();
						}
                    }
                    if (bytes > 0) {
                        // dispatchMessage runs the handler on this thread instead of queueing it;
                        // arg1 carries the byte count and obj the whole 8192-byte buffer, which is
                        // new on each pass so it is never overwritten.
                        Message msg = bluetoothService.mUpdateHandler.obtainMessage(4944, bytes, -1, buffer);
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                    }
                }
                PclLog.w(TAG, "UsbThread: After Running && Connected");
            } else {
            	PclLog.e(TAG, "UsbThread: connect failed!");
            	try {
            		sleep(1000);
            	} catch (InterruptedException e) {
            		// Unlike the polling loops, an interrupt during this retry pause leaves the
            		// main loop at once.
            		Thread.currentThread().interrupt();
            		PclLog.d(TAG, "UsbThread: Interrupted");
            		break;
            	}
            }
        }
        closeUsbSerialPort();
        manageDisconnectedSocket();
        bluetoothService.unregisterReceiver(mUsbReceiver);
        PclLog.d(TAG, "UsbThread: Ended");
    }
  
    // Write data to the USB Port
    public void write(byte[] bytes, int len) {
    	
    	// Copies the first len bytes, so len must not exceed bytes.length.
    	byte b[] = new byte[len];
    	for (int i = 0; i < len; i++) {
    		b[i] = bytes[i];
    	}
		// With no port open, the data is dropped without any log.
		synchronized (mUsbSerialPortLock) {
	 		if (mUsbSerialPort != null) {
		    	int nWritten = 0;
		    	while (true) {
					try {
						// Each pass sends only the unsent tail with a 100 ms timeout: for len 100
						// and a first write of 64, the next pass copies and sends the last 36
						// bytes.
						ByteBuffer bb = ByteBuffer.wrap(b, nWritten, len - nWritten);
						byte rest[] = new byte[bb.remaining()];
						bb.get(rest);
						nWritten += mUsbSerialPort.write(rest,100);
						if (nWritten >= len)
							break;
					}
					catch (IOException e) {
	            		// A write error ends the attempt with the rest unsent, and it is only
	            		// logged.
	            		PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
						break;
					}
		    	}
	 		}
		}
    }

    // Force to finish the thread
    void cancel() {
        PclLog.d(TAG, "UsbThread: Cancelling...");
        // The flag is cleared first so the loops stop, closing the port ends a read in progress,
        // and interrupt() breaks any sleep.
        mThreadRunning = false;
        closeUsbSerialPort();
    	interrupt();
    }

	public void closeUsbSerialPort() {
		PclLog.w(TAG, "UsbThread: closeUsbSerialPort");
		// The port is closed and nulled under the lock so write never uses a closed port; the
		// device connection is closed outside the lock.
		synchronized (mUsbSerialPortLock) {
			if (mUsbSerialPort != null) {
	        	try {
					mUsbSerialPort.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	mUsbSerialPort = null;
			}
		}
    	if (mUsbDeviceConnection != null)
    		mUsbDeviceConnection.close();
        mUsbConnected = false;
	}
}
