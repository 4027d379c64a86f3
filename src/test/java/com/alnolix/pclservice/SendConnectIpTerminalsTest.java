package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SendConnectIpTerminalsTest {

	@Test
	public void connectRequestDatagramCarriesNameAndMac() throws Exception {
		ServiceController<BluetoothService> service = LinkTesting.start(null);
		try (DatagramSocket listener = new DatagramSocket(65004, InetAddress.getByName("127.0.0.1"))) {
			listener.setSoTimeout(15000);
			// a name of more chars than bytes or of more bytes than chars, whatever the default charset
			String name = "Till \uD834\uDD1E";
			SendConnectIpTerminals send = new SendConnectIpTerminals(name, "00:1a:2B:3c:4D:5e", service.get(), true,
					InetAddress.getByName("127.0.0.1"));
			send.execute();
			assertTrue(send.get(15, TimeUnit.SECONDS));
			DatagramPacket packet = new DatagramPacket(new byte[512], 512);
			listener.receive(packet);
			// root node, then IP, name, MAC and connect type nodes: 4-byte tag, 4-byte length, value
			ByteBuffer tlv = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
			assertEquals(1, tlv.getInt());
			// The root length counts everything after its own 8-byte header, so it is the packet
			// length less 8.
			assertEquals(packet.getLength() - 8, tlv.getInt());
			byte[][] values = new byte[4][];
			for (int tag = 0x10; tag <= 0x13; tag++) {
				assertEquals(tag, tlv.getInt());
				// Each child's length field sizes the array its value is read into; the IP value
				// in values[0] is read but not compared.
				tlv.get(values[tag - 0x10] = new byte[tlv.getInt()]);
			}
			assertArrayEquals(name.getBytes(), values[1]);
			// The MAC text mixes cases, so the six bytes show that hex digits are parsed either
			// way.
			assertArrayEquals(new byte[] { 0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e }, values[2]);
			assertArrayEquals(new byte[] { 0, 0, 0, 1 }, values[3]);
			// Nothing may follow the fourth child node.
			assertEquals(0, tlv.remaining());
		} finally {
			LinkTesting.stop(service);
		}
	}
}
