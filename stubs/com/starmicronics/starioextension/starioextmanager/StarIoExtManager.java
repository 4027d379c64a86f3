// Stands in for the old Star SDK name com.starmicronics.starioextension.starioextmanager.
// StarIoExtManager (not in the served starioextension 1.15.0): a thin adapter that hands on to
// 1.15.0's com.starmicronics.starioextension.StarIoExtManager.
package com.starmicronics.starioextension.starioextmanager;

import android.content.Context;

import com.starmicronics.starioextension.IConnectionCallback;

import java.util.concurrent.CountDownLatch;

public class StarIoExtManager {
    public enum Type {
        OnlyBarcodeReader
    }

    private final com.starmicronics.starioextension.StarIoExtManager manager;
    private final Thread builder = Thread.currentThread();

    public StarIoExtManager(Type type, String portName, String portSettings, int timeout, Context context) {
        manager = new com.starmicronics.starioextension.StarIoExtManager(
                com.starmicronics.starioextension.StarIoExtManager.Type.valueOf(type.name()),
                portName, portSettings, timeout, context);
    }

    public void setListener(final StarIoExtManagerListener listener) {
        manager.setListener(new com.starmicronics.starioextension.StarIoExtManagerListener() {
            @Override
            public void onBarcodeDataReceive(byte[] data) {
                listener.didBarcodeDataReceive(data);
            }

            @Override
            public void onBarcodeReaderImpossible() {
                listener.didBarcodeReaderImpossible();
            }

            @Override
            public void onBarcodeReaderConnect() {
                listener.didBarcodeReaderConnect();
            }

            @Override
            public void onBarcodeReaderDisconnect() {
                listener.didBarcodeReaderDisconnect();
            }

            @Override
            public void onAccessoryConnectSuccess() {
                listener.didAccessoryConnectSuccess();
            }

            @Override
            public void onAccessoryConnectFailure() {
                listener.didAccessoryConnectFailure();
            }

            @Override
            public void onAccessoryDisconnect() {
                listener.didAccessoryDisconnect();
            }
        });
    }

    /**
     * Blocks until 1.15.0 reports the result of the connection (posted to the thread that built
     * this manager, so never call it from that thread). An existing connection counts as success.
     */
    public boolean connect() {
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] connected = new boolean[1];
        manager.connect(new IConnectionCallback() {
            @Override
            public void onConnected(ConnectResult result) {
                connected[0] = result != ConnectResult.Failure;
                done.countDown();
            }

            @Override
            public void onDisconnected() {
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            return false;
        }
        return connected[0];
    }

    /**
     * Blocks until 1.15.0 reports the disconnection, so that a connect that follows cannot lose
     * its port to it; on the thread that built this manager, which delivers that report, it
     * only starts the disconnection.
     */
    public void disconnect() {
        final CountDownLatch done = new CountDownLatch(1);
        manager.disconnect(new IConnectionCallback() {
            @Override
            public void onConnected(ConnectResult result) {
            }

            @Override
            public void onDisconnected() {
                done.countDown();
            }
        });
        if (Thread.currentThread() == builder) return;
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
