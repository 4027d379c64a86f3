package com.talnerix.pointofsale.posBaxiIris;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import devices.StarReceiptPrinter;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;
import static org.robolectric.util.ReflectionHelpers.setField;

/**
 * Test shadow: StarIO opens a Star Bluetooth device ("BT:" alone takes the first bonded device
 * with a Star address) with an RFCOMM socket to its serial port service; this hands each such
 * socket to the stand-in of the device it was opened to, before it is used. Robolectric's socket
 * streams are pipes tied to the threads that last used them (StarIO reads with one thread on
 * connecting and another one later), so the socket gets plain byte queues instead.
 */
@Implements(BluetoothDevice.class)
public class ShadowStarLink extends ShadowBluetoothDevice {
    private static final Map<String, StarReceiptPrinter> DEVICES = new ConcurrentHashMap<>();

    @RealObject BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return hooked(reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid));
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return hooked(reflector(DeviceReflector.class, device).createRfcommSocketToServiceRecord(uuid));
    }

    private BluetoothSocket hooked(BluetoothSocket socket) {
        StarReceiptPrinter standIn = DEVICES.get(device.getAddress());
        if (standIn != null) {
            Pipe toApp = new Pipe(), fromApp = new Pipe();
            setField(shadowOf(socket), "inputStream", toApp.in);
            setField(shadowOf(socket), "outputStream", fromApp.out);
            standIn.attach(fromApp.in, toApp.out);
        }
        return socket;
    }

    /** Every later link to the Bluetooth device at address goes to this stand-in. */
    public static void connect(String address, StarReceiptPrinter standIn) {
        DEVICES.put(address, standIn);
    }

    /** Links are no longer handed to any stand-in. */
    public static void disconnectAll() {
        DEVICES.clear();
    }

    private static final class Pipe {
        final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();
        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                bytes.add(b & 0xff);
            }
        };
        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    return bytes.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                b[off] = (byte) read();
                int n = 1;
                for (Integer next; n < len && (next = bytes.poll()) != null; n++) b[off + n] = (byte) (int) next;
                return n;
            }

            @Override
            public int available() {
                return bytes.size();
            }
        };
    }

    @Resetter
    public static void resetHook() {
        ShadowBluetoothDevice.reset();
        disconnectAll();
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid);

        @Direct
        BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid);
    }
}
