/*
 * Runs a TLS server on m_sslPort that serves one client at a time and relays that client's bytes
 * toward a local TCP port through an SslToIpBridgeThread. run() builds the server socket factory
 * from a PKCS12 keystore in the app assets and binds with retries. It then loops: accept with a
 * one-second timeout, open data streams, start a bridge thread, and pump client bytes into the
 * bridge's output stream until one side ends. Calling setSocketRunning(false) stops the loops at
 * their next timeout, and clean() then closes the streams and both sockets.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.util.Log;

import com.alnolix.pclutilities.SslObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 *  SSL server
 **/
public class SslServerThread extends Thread {		
	Context							m_context;		// Refer to the Service 'this'
	private SslObject				m_sslObject;
	SSLServerSocket					m_sslServerSocket = null;	// The waiter socket
	SSLSocket						m_sslSocket = null;			// The main socket 
	private SSLServerSocketFactory	m_factory;					// Used to create sslServerSockets
	public DataOutputStream	   		m_os;
	public DataInputStream     		m_is; 
	int								m_sslPort;
	private int						m_tcpPort;
	/**
	 * Volatile because setSocketRunning() is called from other threads; the accept, bind-retry and
	 * pump loops all test it.
	 */
	private volatile Boolean		m_socketRunning=true;

	public Boolean getSocketRunning() {
		return m_socketRunning;
	}

	public void setSocketRunning(Boolean socketRunning) {
		m_socketRunning = socketRunning;
	}

	public SslServerThread(Context context, SslObject sslObject, int sslPort, int tcpPort) {	
	
		m_context = context;
		m_sslObject = sslObject;
		m_factory = null;
		m_sslPort = sslPort;
		m_tcpPort = tcpPort;
    }
	
	/**
	 * The same password opens the keystore and its keys. Trust managers are passed as null, so the
	 * provider defaults apply. Any exception returns false, which run() treats as fatal.
	 */
	private boolean initSslContext() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// Keystore is loaded from the assets folder
			FileInputStream fis = m_context.getAssets().openFd(m_sslObject.getFilename()).createInputStream();
			try {
				ks.load(fis, m_sslObject.getPassword().toCharArray());
			} finally {
				fis.close();
			}
			kmf.init(ks, m_sslObject.getPassword().toCharArray());
			KeyManager[] keyManagers = kmf.getKeyManagers();
			sslContext.init(keyManagers, null, new SecureRandom());
			m_factory = sslContext.getServerSocketFactory();
			return true;
		}
		catch( Exception e ) {
			PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) initSslContext Exception: ", m_sslPort) + Log.getStackTraceString(e));
		}
		return false;
	}

	/**
	 * Only a BindException is retried, once a second for as long as the thread should run. Any
	 * other exception, or a stop request, returns false.
	 */
	private boolean createSslServerSocket() {
		while(m_socketRunning) {
			PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) CREATE sslServerSocket", m_sslPort));
			try {
				m_sslServerSocket = (SSLServerSocket)m_factory.createServerSocket();
				// Limits the handshake to these three protocol versions.
				m_sslServerSocket.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
				// Set before bind(), which is where address reuse takes effect.
				m_sslServerSocket.setReuseAddress(true);
				m_sslServerSocket.setSoTimeout(1000); // Lets accept() return periodically
				m_sslServerSocket.bind(new InetSocketAddress(m_sslPort));
				return true;
			}
			catch (BindException be) {
				PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) createSslServerSocket BindException: ", m_sslPort) + Log.getStackTraceString(be));
				// On retente plus tard...
				try {
					if (m_sslServerSocket != null) {
						m_sslServerSocket.close();
					}
				} catch (IOException e) {
					PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e));
				}
				try {
					sleep(1000);
				}
				catch (InterruptedException ie) {
					// Nothing
				}
			}
			catch( Exception e ) {
				PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) createSslServerSocket Exception: ", m_sslPort) + Log.getStackTraceString(e));
				break;
			}
		}
		return false;
	}

	/**
	 * Streams are closed before the socket in clean() and in the error paths.
	 */
	private void closeSocket() {
		try {
			if (m_sslSocket != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) CLOSE sslSocket", m_sslPort));
				m_sslSocket.close();
			}
		} catch (IOException e) {
			PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e));
		}
	}

	private void closeStreams() {
		try {
			if (m_os != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) CLOSE os", m_sslPort));
				m_os.close();
			}
		} catch (IOException e) {
		    PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e));
		}
		try {
			if (m_is != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) CLOSE is", m_sslPort));
				m_is.close();
			}
		} catch (IOException e) {
		    PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) IOException", m_sslPort) + Log.getStackTraceString(e));
		}
	}

	private void clean() {
		closeStreams();
		closeSocket();
		try {
			if (m_sslServerSocket != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) CLOSE sslServerSocket", m_sslPort));
				m_sslServerSocket.close();
			}
		} catch (IOException e) {
		    PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) IOException", m_sslPort) + Log.getStackTraceString(e));
		}
	}
	
	public void run() {
		PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) START THREAD", m_sslPort));
		if (!initSslContext()) {
			PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) STOP due to unrecoverable error",m_sslPort));
			return;
		}
		if (!createSslServerSocket()) {
			PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) STOP due to unrecoverable error", m_sslPort));
			return;
		}
		
		// SSL "Dialing to" loop
		while(m_socketRunning) {
			// Wait for a client connection
			try {
				// The one-second server timeout makes accept() throw SocketTimeoutException, which
				// just loops back to re-check m_socketRunning.
				m_sslSocket = (SSLSocket)m_sslServerSocket.accept();
			} 
			catch (SocketTimeoutException e ) {
				continue;
			}
			catch( Exception e ) {
				PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
				break;
			}
			PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) ACCEPTED", m_sslPort));
			
			try {
				// A five-second read timeout keeps the pump loop from blocking forever, so it can
				// re-check the stop flag and whether the bridge is alive.
				m_sslSocket.setSoTimeout(5000);
				m_os = new DataOutputStream(m_sslSocket.getOutputStream());
			    m_is = new DataInputStream(m_sslSocket.getInputStream());
			}
			catch( Exception e ) {
				PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
				// If stream setup fails, this client is dropped and the loop pauses a second
				// before accepting the next one.
				closeStreams();
				closeSocket();
				try { Thread.sleep(1000); } catch(InterruptedException ir) { Log.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) Exception", m_sslPort), ir); }
				continue;
			}
			
			PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) START BRIDGE on port %d", m_sslPort, m_tcpPort));
			// Thread de pont vers la liaison USB ou BT
			SslToIpBridgeThread bridgeThread = new SslToIpBridgeThread(m_tcpPort, this);
			bridgeThread.start();

			// Pump messages from SSL part to IP part
			while (m_socketRunning && m_sslSocket != null && bridgeThread.isAlive()) {
		   		int len;
		   		// A fresh 1 KB buffer is allocated on each pass; a read returns at most 1024
		   		// bytes.
		   		byte[] buffer = new byte[1024]; 
		   		try {
		   			// Réception puis envoi vers la liaison IP, si fin de lecture exception
		   			// Le timeout réceptionne un exception de bouclage
			   		len = m_is.read(buffer);
			   		// A negative length means the client closed the stream; it is turned into an
			   		// exception so it shares the cleanup path below.
			   		if (len < 0) {
						PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) READ len=%d", m_sslPort, len));
			   			throw new Exception();
			   		}
			   		else {
			   			// Bytes are forwarded only if the bridge's output stream exists; otherwise
			   			// they are dropped. Zero-length reads are skipped.
			   			if (bridgeThread.m_os != null && len > 0) {
					   		bridgeThread.m_os.write(buffer, 0, len);
			   			}
			   		}
				}
		   		catch(SocketTimeoutException ste) {
				}
		   		catch(Exception e) {
					// Fermeture des ressources
		   			PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
					try {
						// Closes the bridge's input stream and interrupts the bridge, then closes
						// this client. The break returns to accept(), so a new client can connect.
						if (bridgeThread.m_is != null) bridgeThread.m_is.close();
					} catch(Exception e2) {
						PclService.PclLog.e("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e2));
					}
					PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) INTERRUPT bridgeThread", m_sslPort));
					bridgeThread.interrupt();
					closeStreams();
					closeSocket();
					break;
		   		}
			}
			PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) STOP BRIDGE", m_sslPort));
		}
		// Reached on a stop request or an accept() failure other than a timeout; it closes the
		// streams, the client socket and the server socket.
		clean();
		PclService.PclLog.d("PCLSERVICELIB_2.3.00", getClass().getName() + String.format("(%d) STOP THREAD", m_sslPort));
	}
} //SslServerThread
