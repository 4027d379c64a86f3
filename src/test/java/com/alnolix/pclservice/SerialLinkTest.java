package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {

	@Test
	public void bridgesTcpClientsToTheActivatedSerialDevice() throws Exception {
		// A pseudo-terminal pair: the service opens one end, the stand-in terminal the other.
		Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0")
				.redirectErrorStream(true).start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(socat.getInputStream()));
			List<String> ptys = new ArrayList<>();
			// socat logs each PTY it makes as a line with "PTY is " and the device path; stderr is
			// merged into this stream, and reading stops after two paths or when socat ends.
			for (String line; ptys.size() < 2 && (line = log.readLine()) != null;)
				if (line.contains("PTY is "))
					ptys.add(line.substring(line.indexOf("PTY is ") + 7).trim());
			assertEquals(2, ptys.size());
			LinkTesting.echo(new FileInputStream(ptys.get(1)), new FileOutputStream(ptys.get(1)));
			ServiceController<BluetoothService> service = LinkTesting.start(ptys.get(0));
			try (Socket client = LinkTesting.client()) {
				LinkTesting.exchange(client, "ping over serial");
			} finally {
				LinkTesting.stop(service);
			}
		} finally {
			socat.destroy();
		}
	}
}
