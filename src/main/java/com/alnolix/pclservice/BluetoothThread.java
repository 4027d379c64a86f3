package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

class BluetoothThread extends Thread {

    private final BluetoothService bluetoothService;

	private BluetoothDevice mmBtDevice;
    private BluetoothSocket mmBtSocket;
    private boolean mmBtSocketClosed = true;
    private InputStream mmBtInStream;
    private OutputStream mmBtOutStream;

	/**
	 * flg thread start/stop from the BluetoothService class
	 */
	private volatile boolean mmBtRunning;

	/**
	 * count number of errors, max value is 3
	 */
	private int mmBtConnectionErrors;

	/**
	 * Type of connection that has been established during the previous session
	 * on this device (one of the following values) 0 : No connection 1 :
	 * Insecure connection 2 : Secured connection
	 */
	int mmConnectMode = 0;

	BluetoothThread( BluetoothService bluetoothService )
	{
	    this.bluetoothService = bluetoothService;
	}

	private void manageConnectedSocket()
	{

	    bluetoothService.mLatch = new CountDownLatch( 2 );
	    bluetoothService.mIpThread = new IpThread( bluetoothService );
	    bluetoothService.mIpThread.start();
	    bluetoothService.mIpTxThread = bluetoothService.new IpTxThread( bluetoothService.IpTxQueue );
	    bluetoothService.mIpTxThread.start();

		try
		{
		    bluetoothService.mLatch.await();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return;
		}
		PclService.PclLog.d( "PCLSERVICELIB_2.3.00", "manageConnectedSocket Threads running" );
	}



	private void manageDisconnectedSocket()
	{
	    if (bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive())
		{
	        bluetoothService.mIpTxThread.cancel();
		}

	    if (bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive())
		{
	        bluetoothService.mIpThread.cancel();
		}

	}

	/**
	 * Store the current ConnectMode to the device Shared Preferences.
	 *
	 * @param connectMode Current ConnectMode
	 */
	private void writeConnectMode(int connectMode)
	{

		SharedPreferences sharedPref = bluetoothService.getApplicationContext().getSharedPreferences(
		        "com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("ConnectMode", connectMode);
		editor.commit();

	}

	/**
	 * Read back the current ConnectMode from the device Shared Preferences.
	 */
	private int readConnectMode()
	{

		SharedPreferences sharedPref = bluetoothService.getApplicationContext().getSharedPreferences(
		        "com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);

		int connectMode = sharedPref.getInt("ConnectMode", 0);

		return connectMode;

	}

	/**
	 * Try to connect with the terminal. Firstly insecure mode, then secured mode.
	 */
	private boolean
			connect()
	{
		bluetoothService.mBtConnected = false;

		// 1st connection try for all android versions
		// Only if we are not already sure of the connection mode
		if (mmConnectMode != 2)
		{
			try
			{
				// Create an insecure RFCOMM socket on channel 7 through reflection
				Method m = mmBtDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
				try
				{
					mmBtSocket = (BluetoothSocket) m.invoke(mmBtDevice, 7);
					mmBtSocketClosed = false;
				}
				catch (Exception e)
				{
					PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Failed to create socket(1)");
					e.printStackTrace();
					mmBtSocket = null;
					// We have to reset the connection mode
					if (mmConnectMode != 0)
					{
						mmConnectMode = 0;
						writeConnectMode(mmConnectMode);
					}
				}
			}
			catch (Exception e) // Methods not found
			{
				PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Failed to get method(1)");
				e.printStackTrace();
				mmBtSocket = null;
				if (mmConnectMode != 0)
				{
					mmConnectMode = 0;
					writeConnectMode(mmConnectMode);
				}
			}

			// Only if reflection worked and socket is not null
			if (mmBtSocket != null)
			{
				PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Trying to connect(1)");
				try
				{
					mmBtSocket.connect();
					bluetoothService.mBtConnected = true;
					// Save the currently successful connection mode, if no previous one
					// was known
					if (mmConnectMode == 0)
					{
						mmConnectMode = 1;
						writeConnectMode(mmConnectMode);
					}
				}
				catch (IOException e)
				{
					// Close the socket
					PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Connection failed(1)");
					closeBtSocket();
				}
			}
		}

		// If not connected, maybe we need a secured connection
		// But only if we are not sure of the previous connection mode
		if (mmConnectMode != 1 && !bluetoothService.mBtConnected)
		{
			try
			{
				sleep(1000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Interrupted");
				return false;
			}

			// 2nd connection try for all android versions
			// Try a secured connection
			try
			{
				mmBtSocketClosed = false;
				mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(bluetoothService.SPP_UUID);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Failed to create socket(2)");
				mmBtSocket = null;
			}

			// Only if socket is not null
			if (mmBtSocket != null)
			{
				PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Trying to connect(2)");
				try
				{
					mmBtSocket.connect();
					bluetoothService.mBtConnected = true;
					// Save the currently successful connection mode, if no previous one
					// was known
					if (mmConnectMode == 0)
					{
						mmConnectMode = 2;
						writeConnectMode(mmConnectMode);
					}
				}
				catch (IOException e)
				{
					// Close the socket
					PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Connection failed(2)");
					closeBtSocket();
				}
			}

		}

		if (bluetoothService.mBtConnected)
		{
			PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Connection succeeded");
		}

		return bluetoothService.mBtConnected;
	}


    @Override
	public void run()
	{

		PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Started");

		// Make sure the adapter is still not discovering the remote device
		bluetoothService.mBtAdapter.cancelDiscovery();

		mmBtRunning = true;

		mmConnectMode = readConnectMode();

		mmBtConnectionErrors = 0;

		while (mmBtRunning)
		{

			// Get the Bluetooth address of the configured terminal
		    bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();

			// If there is no configured device, check periodically if one is configured
			if (bluetoothService.mBtRemoteAddress == null)
			{

				do
				{
					PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: No terminal configured!");
					try
					{
						sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

				}
				while (mmBtRunning && (bluetoothService.mBtRemoteAddress = bluetoothService
						.getBluetoothAddress()) == null);
			}

			// Mandatory here because we may have missed a stop event (disabling PCL service)
			// just before a new terminal has been configured
			if (!mmBtRunning)
			{
				break;
			}

			// Get the BluetoothDevice object
			mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

			// Connection attempt
			if (!connect())
			{

				// No device connected, sleep for some time before trying again
				try
				{
					sleep((long) (1000 * Math.pow(2, mmBtConnectionErrors)));
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Interrupted");
					break;
				}

				if (mmBtConnectionErrors < 3)
				{
					mmBtConnectionErrors++;
				}

			}
			else
			{
				// Connection succeeded

				mmBtConnectionErrors = 0;

				// Is PCL Service still running ?
				if (mmBtRunning)
				{

					// Get the BluetoothSocket I/O streams and start the Ip threads
					try
					{
						mmBtInStream = mmBtSocket.getInputStream();
						mmBtOutStream = mmBtSocket.getOutputStream();
					}
					catch (IOException e)
					{
					}

					manageConnectedSocket();

				}
				else
				{
					PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Cancelled");
				}

				// Reading loop

				while (mmBtRunning && bluetoothService.mBtConnected)
				{

					byte[] buffer = new byte[8192];
					int bytes = -1;

                    if (mmBtInStream != null) {
                        try {
                            bytes = mmBtInStream.read(buffer);
                        } catch (IOException e) {
                            // Connection was broken
                            PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: read IOException (stream closed)");
                            bytes = -1; // Set the read return to -1 (same case as reading
                            // -1 bytes)
                        }
                    }

					if (bytes == -1)
					{
						// Connection was closed
						PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: read returns -1 (end stream)");
						// We are not interested in reading anymore
						closeBtStreams();
						manageDisconnectedSocket();
						try
						{
							// No connection, sleep for some time before trying again
							sleep(4000);
						}
						catch (InterruptedException e)
						{
							// Interruption is not an issue
							PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: interrupted");
						}

					}
					else
					{
						// Forward the received data to the service handler
						Message msg = bluetoothService.mUpdateHandler.obtainMessage(4944, bytes,
								-1, buffer);
						bluetoothService.mUpdateHandler.dispatchMessage(msg);
					}
				} // End of reading loop
			}
		} // End of while mBtRunning loop

		closeBtStreams();
		manageDisconnectedSocket();

		PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Ended");
	}

	/**
	 * Write to the Bluetooth socket output stream.
	 *
	 * @param bytes Bytes to write to the socket
	 *
	 */
	public void write(byte[] bytes, int len)
	{
        synchronized (BluetoothService.mBtSocketLock) {

            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.write(bytes, 0, len);
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: write IOException (stream closed)");
                }
            }
        }
	}

	/**
	 * Cancel the thread.
	 */
	void cancel()
	{
		PclService.PclLog.d("PCLSERVICELIB_2.3.00", "BtThread: Cancelling...");
		mmBtRunning = false;
		closeBtStreams();
		this.interrupt(); // for clean exit
	}

	/**
	 * Close all streams Input streams are closed to interrupt the read operation Output stream is closed gracefully,
	 * then the socket
	 */
	private void closeBtStreams()
	{

		// Closes the input stream (for reading) in order to get out of blocking read
		closeInStream();

        synchronized (BluetoothService.mBtSocketLock) {

            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmBtOutStream = null;
            }
        }

		// Then closes the socket
		closeBtSocket();

		bluetoothService.mBtConnected = false;
	}

	/**
	 * Close the input stream to get the thread out of read blocking method.
	 */
	public void closeInStream()
	{
        synchronized (BluetoothService.mBtSocketLock) {

            if (mmBtInStream != null) {
                try {
                    mmBtInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * Closes the Bluetooth socket, applying cleanCloseFix() first on API level 17 and later.
	 *
	 */
	private static void cleanClose(BluetoothSocket btSocket)
	{

		// For all versions
		if (btSocket != null)
		{
			// For Android versions >= 4.2
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				try
				{
					cleanCloseFix(btSocket);
				}
				catch (Exception e)
				{
					PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception during BluetoothSocket close bug fix: " + e.toString());
				}
			}

			// For all versions
			try
			{
				btSocket.close();
			}
			catch (Exception e)
			{
				PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception during BluetoothSocket close: " + e.toString());
			}
		}
	}

	/**
	 * Closes the internal mSocket and mPfd fields of the BluetoothSocket object and sets them to null.
	 * These fields are not public, so reflection is used to reach them.
	 *
	 */
	private static void cleanCloseFix(BluetoothSocket btSocket) throws IOException
	{
		synchronized (btSocket)
		{

			LocalSocket mSocket = null;
			Field socketField = null;

			try
			{
				socketField = btSocket.getClass().getDeclaredField("mSocket");
				socketField.setAccessible(true);
				mSocket = (LocalSocket) socketField.get(btSocket);
			}
			catch (Exception e)
			{
				PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception getting mSocket in cleanCloseFix(): " + e.toString());
			}

			if (mSocket != null)
			{
				mSocket.shutdownInput();
				mSocket.shutdownOutput();
				mSocket.close();
				mSocket = null;

				try
				{
					socketField.set(btSocket, mSocket);
				}
				catch (Exception e)
				{
					PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception setting mSocket = null in cleanCloseFix(): "
							+ e.toString());
				}
			}

			ParcelFileDescriptor mPfd = null;
			Field pfdField = null;
			try
			{
				pfdField = btSocket.getClass().getDeclaredField("mPfd");
				pfdField.setAccessible(true);
				mPfd = (ParcelFileDescriptor) pfdField.get(btSocket);
			}
			catch (Exception e)
			{
				PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception getting mPfd in cleanCloseFix(): " + e.toString());
			}
			if (mPfd != null)
			{
				mPfd.close();
				mPfd = null;
				try
				{
					pfdField.set(btSocket, mPfd);
				}
				catch (Exception e)
				{
					PclService.PclLog.e("PCLSERVICELIB_2.3.00", "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
				}
			}
		}
	}

	/**
	 * Close the active Bluetooth socket, under the Bluetooth socket lock.
	 *
	 */
	private void closeBtSocket()
	{
        synchronized (BluetoothService.mBtSocketLock) {

            if (mmBtSocket != null) {
                if (!mmBtSocketClosed) {
                    cleanClose(mmBtSocket);
                    mmBtSocketClosed = true;
                }
            }
        }
	}

}
