/*
 * Connects a serial-port companion device to the service's IP threads. The run loop polls the
 * utilities object until a companion is activated. It then waits until one of the listed serial
 * devices is a prefix of that companion's name and opens it through connect(). Next it starts the
 * IP and IP-transmit threads and polls the port, handing each chunk it reads to the service's
 * update handler. write() runs on other threads and shares mSerialPortLock with closeSerialPort().
 * cancel() clears the running flag, closes the port and interrupts, so every loop exits and
 * teardown runs.
 */
package com.alnolix.pclservice;

import android.os.Message;

import android_serialport_api.lib.SerialPort;

import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

class SerialPortThread extends Thread {

	private static final String TAG = "PCLSERVICELIB_2.3.00";
    
    private final BluetoothService bluetoothService;
    
    private SerialPort mSerialPortDevice;
    private String mActivatedCompanion;
    /**
     * Volatile because closeSerialPort() can clear it from another thread, which ends the read
     * loop.
     */
    private volatile boolean mSerialPortConnected;
    /**
     * Volatile because cancel() clears it from another thread; every wait loop in run() re-checks
     * it.
     */
    private volatile boolean mThreadRunning;
    private String mFileDevice = null;
    private PclUtilities.SerialPortCompanion mSerialPortCompanion = null;
    
    /**
     * Static, so one lock is shared by all instances; it keeps write() and closeSerialPort() from
     * using and nulling the device at the same time.
     */
    static final Object mSerialPortLock = new Object();

    public SerialPortThread(BluetoothService b) {
        bluetoothService = b;
    }
    
    /**
     * Initialize the various threads used in bluetooth communication.
     */
    private void manageConnectedSocket() {

    	// A new latch is made for each connection because a CountDownLatch cannot be reset; its
    	// count of two matches the two threads started below.
    	bluetoothService.mLatch = new CountDownLatch(2);

        // Start the thread to manage the connection and perform transmissions
        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();
        
        // Start the thread to manage the IP transmissions
        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();
        
        try {
        	// Blocks run() until the latch is released; if interrupted, it restores the interrupt
        	// flag and returns without logging that the threads are running.
        	bluetoothService.mLatch.await();
        } 
        catch (InterruptedException e) {
        	e.printStackTrace();
        	Thread.currentThread().interrupt();
        	return;
        }
        PclService.PclLog.d(TAG, "SerialPortThread: manageConnectedSocket Threads running");
    }
    
    private void manageDisconnectedSocket()
    {
        // The null and isAlive checks let this run safely before any connection exists or after
        // the threads have already ended.
        if(bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive()) {
        	bluetoothService.mIpTxThread.cancel();
        }
        
        if(bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive()) {
        	bluetoothService.mIpThread.cancel();
        }
   }    
    
    private boolean connect()
    {
    	boolean result = true;
    	// Cleared first so that a failed lookup leaves the read loop disabled.
    	mSerialPortConnected = false;

    	// Looks up the companion by the device path chosen in run(); null means none is available,
    	// and connect() returns false.
    	mSerialPortCompanion = bluetoothService.mPclUtil.getSerialPortCompanion( mFileDevice );
		
		if ( mSerialPortCompanion != null )
    	{
    		PclService.PclLog.d( TAG, "SerialPortThread: connection sucess to " + mSerialPortCompanion.toString() );
    		mSerialPortDevice = mSerialPortCompanion.getSerialPortDevice();
        	mSerialPortConnected = true;
    	}
		else
	    {
			result = false;
		}    	
		
    	return result;
    }    
    
	/**
	 * Main class task.
	 */
    public void run() {
        PclService.PclLog.d (TAG, "SerialPortThread: Started");
        
        Boolean bFound = false;
        
        // Main loop
        mThreadRunning = true;
        while (mThreadRunning) {

        	// Wait for serial port activation
        	do {
        		// Polled once a second; run() cannot go on without an activated companion.
        		mActivatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();
        		if ( mActivatedCompanion == null )
        		{
        			try {
							sleep( 1000 );
						} 
        				catch (InterruptedException e) {
							// The interruption is swallowed; the loop condition re-checks
							// mThreadRunning, which cancel() clears before it interrupts.
							e.printStackTrace();
						}
        		}
        	} 
        	while ( mThreadRunning && mActivatedCompanion == null );
        	
        	// Exit the loop in case of service stop
        	if ( !mThreadRunning )
    			break;
        	
        	PclService.PclLog.i ( TAG, "SerialPortThread: Activated companion = " + mActivatedCompanion );

        	// Retrieve serial port device name
        	bFound = false;
        	do
        	{
        		// For each serial port device
            	Set<String> devicesList = bluetoothService.mPclUtil.getSerialPortDevices();
            	// The first device whose name is a prefix of the companion string wins, in set
            	// iteration order; for example, a companion "abc1" matches a device "abc". If no
            	// device matches, the search repeats every second.
            	for ( String free : devicesList )
		    	{
		    		// If the companion is plugged
		    		if ( mActivatedCompanion.startsWith( free ) )
		    		{
		    			mFileDevice = free;
		                bFound = true;
		                break;
		    		}
		    	}    	
        		
        		if ( !bFound )
        		{
        			try {
							sleep( 1000 );
						} 
        				catch (InterruptedException e) {
							e.printStackTrace();
						}
        		}
        	}
        	while (mThreadRunning && !bFound);
        	
        	// Exit the loop in case of service stop
        	if ( !mThreadRunning )
    			break;

        	PclService.PclLog.w ( TAG, "SerialPortThread: Activated companion is plugged!" );

        	// If the connection fails, start over from the activation check
        	if ( !this.connect() )
        	{
        		// A failed connect waits one second and then restarts from the activation check;
        		// an interrupt during that wait leaves the main loop and goes to teardown.
        		PclService.PclLog.e (TAG, "SerialPortThread: connect failed!");
        		
        		// Wait 1s
        		try {
					sleep( 1000 );
					continue;
				} 
        		catch (InterruptedException e) 
        		{
					Thread.currentThread().interrupt();
		            PclService.PclLog.d (TAG, "SerialPortThread: Interrupted");
		            break;
				}
        	}
        	
    		try {
    			sleep( 1000 );			// Wait 1s
			} 
    		catch (InterruptedException e) {
    			e.printStackTrace();
    		}
        	
        	// Start required threads
        	if ( mThreadRunning )
        		this.manageConnectedSocket();
        	else
            	PclService.PclLog.d (TAG, "SerialPortThread: Cancelled");
        	
            // One buffer is allocated per connection and reused for every read. Zero-filling it is
            // possible because dispatchMessage() runs the handler on this thread, before the next
            // read.
            byte[] buffer = new byte[8192];
            int bytes = -1;

            // While the thread is running and the serial port is connected
            while ( mThreadRunning && mSerialPortConnected )
            {
                byte[] readBuffer = buffer;
                Arrays.fill(readBuffer, (byte) 0);

                try {
                	// Polling available() instead of blocking in read() lets the loop notice the
                	// cleared flags; when nothing is waiting it sleeps 50 ms.
                	bytes = mSerialPortDevice.getInputStream().available();
                	if (bytes > 0) 
                	{
                    	bytes = mSerialPortDevice.getInputStream().read(readBuffer, 0, bytes);
                    	PclService.PclLog.d (TAG, "SerialPortThread: read %d bytes", bytes);
                	}
                	else
                	{
                		sleep(50);		// Wait for 50ms
                	}
				} 
                catch ( IOException e ) {
                	// The read failures are handled the same way: close the port, which clears
                	// mSerialPortConnected and ends this loop, then stop the IP threads. The outer
                	// loop then goes back to waiting for activation. A NullPointerException occurs
                	// when another thread has already nulled the device.
                	PclService.PclLog.d (TAG, "SerialPortThread: read IOException (serial port closed)");
                	bytes = -1;
                	
                	// Close the Serial Port
        	        this.closeSerialPort();
                	
                	// Stop the companion threads
                	this.manageDisconnectedSocket();
				} 
                catch ( NullPointerException e) {
                	PclService.PclLog.d (TAG, "SerialPortThread: read NullPointerException (serial port closed)");
                	bytes = -1;
                	
                	// Close the Serial Port
        	        this.closeSerialPort();
                	
                	// Stop the companion threads
                	this.manageDisconnectedSocket();
				} 
                catch (InterruptedException e) {
					e.printStackTrace();
					bytes = -1;
                	
                	// Close the Serial Port
        	        this.closeSerialPort();
                	
                	// Stop the companion threads
                	this.manageDisconnectedSocket();
				}

                if (bytes > 0) {
                	// arg1 carries the byte count, because only that many leading bytes of the
                	// 8192-byte buffer hold data.
                	Message msg = bluetoothService.mUpdateHandler.obtainMessage( 4944, bytes, -1, readBuffer);
                	bluetoothService.mUpdateHandler.dispatchMessage(msg);
                }
            }
            PclService.PclLog.w (TAG, "SerialPortThread: After Running && Connected");
        }
        
        // Close the Serial Port
        this.closeSerialPort();
        
        // Stop the companion threads
        this.manageDisconnectedSocket();
    	
        PclService.PclLog.d (TAG, "SerialPortThread: Ended");
    }

    /**
     * Write to the serial port.
     *
     * @param buffer
     *            The bytes to write
     */
    public void write(byte[] buffer, int buflen) {
        // Holding the lock keeps closeSerialPort() from nulling the device mid-write. With no open
        // port, the NullPointerException is logged and the bytes are dropped.
        synchronized (mSerialPortLock) {
        	try {
        		mSerialPortDevice.getOutputStream().write(buffer, 0, buflen);
        		PclService.PclLog.d (TAG, "SerialPortThread: write %d bytes", buflen);
        	}
        	catch ( IOException e )
        	{
        		PclService.PclLog.w (TAG, "SerialPortThread: write IOException (stream closed)");
        	}
        	catch ( NullPointerException e2 )
        	{
        		PclService.PclLog.w (TAG, "SerialPortThread: write NullPointerException (stream closed)");
        	}
        }
    }

    /**
     * Stop the thread and close the Serial Port.
     */
    
    void cancel() {
            PclService.PclLog.d (TAG, "SerialPortThread: Cancelling..."); 
            // The flag is cleared before the interrupt, so loops that swallow the interruption
            // still see the stop request.
            mThreadRunning = false;

            // Close the Serial Port
            this.closeSerialPort();
            interrupt();
    }
    
    public void closeSerialPort()
    {
        PclService.PclLog.w (TAG, "SerialPortThread: closeSerialPort");

        synchronized ( mSerialPortLock ) 
        { 
            if ( mSerialPortDevice != null ) 
            {
                mSerialPortDevice.close(); 
                mSerialPortDevice = null;
            } 

            mSerialPortCompanion = null; 
            mFileDevice = null; 
        } 
    	
        // Set outside the lock; it is volatile, so the read loop sees it on its next check.
        mSerialPortConnected = false; 
      }    
}
