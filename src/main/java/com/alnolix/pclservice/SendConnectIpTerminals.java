/*
 * Builds a connect request holding this device's IPv4 address, a name and a MAC address, encodes
 * it with a native routine into a byte buffer, and broadcasts it as one UDP datagram from an
 * AsyncTask. doInBackground takes the address from getIPAddress and ipToLong, packs the MAC with
 * macStringToByteArray, encodes through encodeConnectRequest, then sends to the broadcast address
 * given to the constructor. Its Boolean result is true only if encoding and sending both finished
 * without an exception.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

public class SendConnectIpTerminals extends AsyncTask<Void, Void, Boolean> {

   static final String TAG = "PCLSERVICELIB_2.3.00";
   static { System.loadLibrary("pclservice"); }
   private static final int DISCOVER_SEND_PORT = 65004;
   String name;
   String macAddress;
   Context context;
   /**
    * Picks the connect type passed to the encoder: 1 when set, 0 otherwise.
    */
   boolean isSSL = false;
   InetAddress broadcastAdress;

   public SendConnectIpTerminals(String name, String macAddress, Context context, boolean isSSL, InetAddress broadcastAdress){
	this.name = name;
	this.macAddress = macAddress;
	this.context = context;
	this.isSSL = isSSL;
	this.broadcastAdress = broadcastAdress;
      }
   
   @Override
   protected Boolean doInBackground(Void... arg0) {

    DatagramSocket socketSend = null;
    boolean ret = false;
    
    try {

        //get the tlv tree with ip and name and MAC address
        int TLV_TREE_SIZE[] = new int[1];
        // Fixed 200-byte output buffer; the native encoder reports the used length in
        // TLV_TREE_SIZE[0], and only that many bytes are sent.
        byte TLV_TREE[] = new byte[200];


        // The long is cast to int for the encoder, so only its low 32 bits reach the request.
        long myIp = getIPAddress();
        byte macBytes[] = macStringToByteArray(macAddress);
	    if(isSSL)
        	ret = encodeConnectRequest((int) myIp, name.getBytes(), name.getBytes().length, macBytes, macBytes.length, 1, TLV_TREE, TLV_TREE_SIZE );
	    else
        	ret = encodeConnectRequest((int) myIp, name.getBytes(), name.getBytes().length, macBytes, macBytes.length, 0, TLV_TREE, TLV_TREE_SIZE );
        
        PclService.PclLog.d(TAG, "encodeConnectRequest:name=" + name + " mac=" + macAddress);
     
        // A failed encoding is routed into the catch below, so the method logs it and returns
        // false without opening a socket.
        if (!ret) {
            throw new Exception("Unable to encode TLV_Tree");
        }

        socketSend = new DatagramSocket();
        // Broadcast must be enabled on the socket before sending to a broadcast address.
        socketSend.setBroadcast(true);
        DatagramPacket packetSend = new DatagramPacket(TLV_TREE, TLV_TREE_SIZE[0], broadcastAdress, DISCOVER_SEND_PORT);
        socketSend.send(packetSend);
    } catch (Exception e) {
        Log.e(this.getClass().getName(), "Exception", e);
        ret = false;
    } finally {
        // The socket is closed whether or not sending failed.
        if (socketSend != null) {
            socketSend.close();
        }
    }  
    
    return ret;
}

    //convert String mac address separated by : to a 6 bytes array
    private static byte [] macStringToByteArray(String macAdd)
    {
             //remove the ':' delimiter and convert to bytes
           String[]  macAddArray =macAdd.toLowerCase().split(":");

           // Parts are written in order from index 0, so a MAC with fewer than six parts leaves
           // zero bytes at the end; more than six throws, which doInBackground catches and turns
           // into false.
           byte[] macAddBytes = new byte[6];
           for(int j=0;j< macAddArray.length;j++)
	    {
	    Integer hex = Integer.parseInt(macAddArray[j], 16);
	    macAddBytes[j] = hex.byteValue();
	    }
        return macAddBytes;
    }
   
    
    //get the IP address of the device
    public long getIPAddress() 
    {
	 try {
	    List<NetworkInterface> interfaces = Collections.list(NetworkInterface
		.getNetworkInterfaces());
	    for (NetworkInterface intf : interfaces) {
		List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
		for (InetAddress addr : addrs) {
		    if (!addr.isLoopbackAddress()) {
			String sAddr = addr.getHostAddress();
			// Only addresses whose text has no colon count as IPv4; the first such non-loopback
			// address wins.
			boolean isIPv4 = sAddr.indexOf(':') < 0;

			if (isIPv4) {
			 
                            return ipToLong( sAddr);
                        }
		       
		    }
		}
	    }
	    // Returns 0 when no such address exists or when listing the interfaces throws.
	    return 0;
	} catch (Exception ex) {
            Log.d(this.getClass().getName(), "Error:" + ex) ;
	} // for now eat exceptions
	return 0;
    }
    
    //convert an IP in String to 4bytes Integer
    public  long ipToLong(String ipAddress) {
 
		String[] ipAddressInArray = ipAddress.split("\\.");
 
		long result = 0;
		for (int i = 0; i < ipAddressInArray.length; i++) {
 
			int power = i;
			int ip = Integer.parseInt(ipAddressInArray[i]);
			result +=  ip * Math.pow(256, power);
		}
 
		return result;
	}
    
    //get broadcast IP address
    private InetAddress getBroadcastAdress(Context mContext)  {
      
      WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
       DhcpInfo dhcp = wifi.getDhcpInfo();
       
       int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
       byte[] quads = new byte[4];
       // quads[0] takes the lowest byte of the int, the same octet order ipToLong produces.
       for (int k = 0; k < 4; k++)
         quads[k] = (byte) (broadcast >> k * 8 & 0xFF);
       
         InetAddress helloAddress =null;
    try {
        helloAddress = InetAddress.getByAddress(quads);
    } catch (UnknownHostException e) {
        Log.i(this.getClass().getName(), "Error" +e );
    }
           return helloAddress;
   
}
    
        //use by the NDK to create a TLV Tree containing the IP, Name and MAC address
    public boolean encodeConnectRequest(int ip, byte[] name, int nameSize, byte[] mac, int macSize, int connectType,
                                        byte[] result, int[] bytesReceived) {
           // Delegates to the native library loaded in the static block, which fills result and
           // bytesReceived[0].
           return   encodeConnectRequestC( ip,  name,  nameSize,  mac,  macSize,  connectType,
                                        result,  bytesReceived);
        }

        private native boolean encodeConnectRequestC(int ip, byte[] name, int nameSize, byte[] mac, int macSize, int connectType, byte[] result, int[] bytesReceived);



   }
