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
import java.util.UUID;
import java.util.function.Consumer;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test shadow: StarIO opens "BT:" (the mPOP) with an insecure RFCOMM socket to the serial port
 * service of the first bonded device with a Star address; this hands each such socket to
 * {@link #onSocket}, so a test can put a device stand-in on its streams before it is used.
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
