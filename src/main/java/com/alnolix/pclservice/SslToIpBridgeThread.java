/*
 * Relays bytes from a local TCP port to the SSL session of an SslServerThread, in one direction
 * only. The thread first connects to the local host on m_port, retrying once a second while the
 * server thread reports its socket running. It then copies each chunk read from the local socket
 * to the server thread's output stream. When the local side ends or a write fails, the finally
 * block tears down both sides: this thread's streams, the server thread's input stream and SSL
 * socket, and the local socket.
 */
package com.alnolix.pclservice;

import android.util.Log;

import com.alnolix.pclservice.PclService.PclLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class SslToIpBridgeThread extends Thread {
    private static final String TAG = "PCLSERVICELIB_2.3.00";
    /**
     * Local TCP port; every log line shows it beside the server's SSL port as (ssl<->local).
     */
    private int m_port;
    public SslServerThread m_sslServerThread;
    public DataInputStream m_is;
    public DataOutputStream m_os;

    public SslToIpBridgeThread(int port, SslServerThread sslServerThread) {
        m_port = port;
        m_sslServerThread = sslServerThread;
    }

    @Override
    public void run() {

        Socket ipSocket = null;        
        PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) START THREAD",m_sslServerThread.m_sslPort,m_port));
        try {
        	while (m_sslServerThread.getSocketRunning()) { // retry the local connection while the ssl socket is running
                try {
					ipSocket = new Socket(InetAddress.getLocalHost(), m_port);
					PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) CONNECTED",m_sslServerThread.m_sslPort,m_port));
					break;
				} catch (IOException e) {
					PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) IOException: ",m_sslServerThread.m_sslPort,m_port) + Log.getStackTraceString(e));
					try {
						// Each failed attempt waits one second before retrying, and an interrupt
						// during the wait is swallowed, so only the server's running flag stops
						// the retries.
						sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
            }
        	// Throwing here sends the no-connection case through the same teardown as a broken
        	// bridge.
        	if (ipSocket == null) // the ssl socket stopped before the local connection was made
        		throw new IOException("no local connection");
        	m_is = new DataInputStream(ipSocket.getInputStream());
        	m_os = new DataOutputStream(ipSocket.getOutputStream());
        	PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) START BRIDGE",m_sslServerThread.m_sslPort,m_port));
        	// The running flag is only rechecked after a read returns, so a blocked read holds the
        	// thread here until data arrives or the local stream ends.
        	while (m_sslServerThread.getSocketRunning() && (ipSocket != null)) {
        		 byte[] b = new byte[1024];
        		 // Forwards exactly what was read: 300 bytes become write(b, 0, 300), while -1 at
        		 // end of stream falls into the else branch and ends the bridge.
        		 int len = m_is.read(b);
        		 if ((m_sslServerThread.m_os != null) && (len > 0)) {
        			 m_sslServerThread.m_os.write(b, 0, len);
        		 } 
        		 else {
        			 if (m_sslServerThread.m_os == null )
        				 PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION os == null",m_sslServerThread.m_sslPort,m_port));
        			 else
        				 PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) BRIDGE EXCEPTION len=%d",m_sslServerThread.m_sslPort,m_port,len));
        			 throw new IOException();
        		 }
        	}
			PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) STOP BRIDGE",m_sslServerThread.m_sslPort,m_port));
        } catch (IOException e) {
        	PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) IOException: ",m_sslServerThread.m_sslPort,m_port) + Log.getStackTraceString(e));
        }
        finally {
        	try {
        		if (m_is != null)
        			m_is.close();
			} catch (IOException e) {
	        	PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) IOException: ",m_sslServerThread.m_sslPort,m_port) + Log.getStackTraceString(e));
			}
			try {
				if (m_os != null)
					m_os.close();
			} catch (IOException e) {
	        	PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) Exception: ",m_sslServerThread.m_sslPort,m_port) + Log.getStackTraceString(e));
			}
            // Closing the server thread's input stream and SSL socket means the end of the local
            // connection also ends the SSL session, not just this relay.
            try {
            	if (m_sslServerThread.m_is != null)
            		m_sslServerThread.m_is.close();
				if ((m_sslServerThread.m_sslSocket != null))
					m_sslServerThread.m_sslSocket.close();
				} catch (Exception e) {
		        	PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) Exception: ",m_sslServerThread.m_sslPort,m_port) + Log.getStackTraceString(e));
				}
            try {
            	if ((ipSocket != null))
                	ipSocket.close();
                PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) Socket closed",m_sslServerThread.m_sslPort,m_port));
            } catch (IOException e) {
	        	PclLog.e(TAG, getClass().getName() + String.format("(%d<->%d) Exception:",m_sslServerThread.m_sslPort,m_port) + Log.getStackTraceString(e));
          	}
        }
        PclLog.d(TAG, getClass().getName() + String.format("(%d<->%d) STOP THREAD",m_sslServerThread.m_sslPort,m_port));
    }
}
