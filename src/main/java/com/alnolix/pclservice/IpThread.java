package com.alnolix.pclservice;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IpThread extends Thread {

    private final BluetoothService bluetoothService;

	private ServerSocket mmIpServerSocket;
	private Socket mmIpSocket;
    private InputStream mmIpInStream;
    private OutputStream mmIpOutStream;
    private volatile boolean mmIpRunning;

    public IpThread( BluetoothService bluetoothService )
    {
        this.bluetoothService = bluetoothService;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream = null;
    }

    @Override
    public void run()
    {
        int bytes;

        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: Started");

        try
        {
            // Binds the ServerSocket to localhost port 5184
            mmIpServerSocket = new ServerSocket();
            mmIpServerSocket.setReuseAddress(true);
            mmIpServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5184));

        }
        catch (IOException e)
        {
            PclService.PclLog.w("PCLSERVICELIB_2.3.00", "IpThread: new ServerSocket failed");
            clean();
            bluetoothService.mLatch.countDown();
            return;
        }

        bluetoothService.mLatch.countDown();

        mmIpRunning = true;

        // Reading or connection awaiting loop
        while (mmIpRunning)
        {

            byte[] buffer = new byte[8192];

            // Already connected ?
            if (mmIpSocket == null)
            {

                // No client connected, wait for connection
                if (mmIpServerSocket != null)
                {
                    try
                    {
                        mmIpSocket = mmIpServerSocket.accept();
                    }
                    catch (IOException e)
                    {
                        // Connection error
                        e.printStackTrace();
                        // Sleep for some time before retrying
                        try
                        {
                            sleep(1000);
                        }
                        catch (InterruptedException e1)
                        {
                            Thread.currentThread().interrupt();
                            PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: Interrupted");
                            break;
                        }
                    }

                    // Client connected, get the client Socket I/O streams
                    if (mmIpSocket != null)
                    {
                        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: Connection accepted");
                        try
                        {
                            mmIpInStream = mmIpSocket.getInputStream();
                            mmIpOutStream = mmIpSocket.getOutputStream();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Try to read from TCP client
            if (mmIpInStream != null)
            {

                try
                {
                    bytes = mmIpInStream.read(buffer);

                    if (bytes == -1)
                    {
                        // Client closed connection
                        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: End of stream");
                        closeIpStreams();
                        // Notifies the service handler that the TCP client has been disconnected
                        Message msg3 = bluetoothService.mUpdateHandler.obtainMessage(4920);
                        bluetoothService.mUpdateHandler.dispatchMessage(msg3);

                    }
                    else
                    {
                        // Forward the received data to the service handler
                        Message msg = bluetoothService.mUpdateHandler.obtainMessage(4919, bytes, -1,
                                buffer);
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                    }

                }
                catch (IOException e)
                {
                    // Reading failed, the TCP client is considered disconnected
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: IOException(read)");
                    // Close the TCP streams
                    closeIpStreams();
                    // Notifies the service handler that the TCP client has been disconnected
                    Message msg3 = bluetoothService.mUpdateHandler.obtainMessage(4920);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg3);


                }
            }

        // End of the while reading/connection awaiting loop
        }

        clean();
        PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: Ended");
    }

    // Close all IP sockets and streams
    private void clean()
    {

        PclService.PclLog.d("PCLSERVICELIB_2.3.00", String.format("IpThread: clean"));

        if (mmIpSocket != null)
        {
            try
            {
                mmIpSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }

        if (mmIpServerSocket != null)
        {
            try
            {
                mmIpServerSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            mmIpServerSocket = null;
        }

    }

    /**
     * Write to the IP socket output stream.
     * 
     * @param bytes Bytes to write to the socket
     * 
     */

    public void write(byte[] bytes, int len)
    {
        synchronized (BluetoothService.mIpOutStreamLock) {

            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.write(bytes, 0, len);
                } catch (IOException e) {
                    // The IP client has been disconnected.
                    PclService.PclLog.d("PCLSERVICELIB_2.3.00", "IpThread: write IOException");
                }
            }
        }
    }


    public void cancel() {
        // Set the running state to false
        mmIpRunning = false;

        // Closing the ServerSocket makes a pending accept() call abort by an exception
        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Closing the input stream (for reading) in order to get out of blocking read
        if (mmIpInStream != null) {
            try {
                mmIpInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // For clean exit
        this.interrupt();
    }


    /**
     * Close the active IP sockets.
     *
     */
    private void closeIpStreams()
	{
		// Closing the TCP client input stream
        if (mmIpInStream != null)
		{
            try
            {
                mmIpInStream.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            mmIpInStream = null;
        }

        // Closing the TCP client output stream
        synchronized (BluetoothService.mIpOutStreamLock) {

            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpOutStream = null;
            }
        }
        // Closing the TCP client socket
        if (mmIpSocket != null)
        {
            try
            {
                mmIpSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }

    }

}
