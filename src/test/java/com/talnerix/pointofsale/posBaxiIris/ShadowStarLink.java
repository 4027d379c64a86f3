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
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import devices.MPopBarcodeReader;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;
import static org.robolectric.util.ReflectionHelpers.setField;

/**
 * Test shadow: StarIO opens "BT:" (the mPOP) with an insecure RFCOMM socket to the serial port
 * service of the first bonded device with a Star address; this hands each such socket to
 * {@link #onSocket}, so a test can put a device stand-in on its streams before it is used.
 * Robolectric's socket streams are pipes tied to the threads that last used them (StarIO reads
 * with one thread on connecting and another one later), so {@link #connect} gives the socket
 * plain byte queues instead.
 */
@Implements(BluetoothDevice.class)
public class ShadowStarLink extends ShadowBluetoothDevice {
    public static volatile Consumer<BluetoothSocket> onSocket;

    @RealObject BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
        Consumer<BluetoothSocket> hook = onSocket;
        if (hook != null) hook.accept(socket);
        return socket;
    }

    /** Every later "BT:" link of StarIO goes to this mPOP reader stand-in. */
    public static void connect(MPopBarcodeReader reader) {
        onSocket = socket -> {
            Pipe toApp = new Pipe(), fromApp = new Pipe();
            setField(shadowOf(socket), "inputStream", toApp.in);
            setField(shadowOf(socket), "outputStream", fromApp.out);
            reader.attach(fromApp.in, toApp.out);
        };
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
        onSocket = null;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid);
    }
}
