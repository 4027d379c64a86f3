// Stands in for the old Star SDK listener name com.starmicronics.starioextension.starioextmanager.
// StarIoExtManagerListener (not in the served starioextension 1.15.0): the did... callbacks that
// this package's StarIoExtManager calls from 1.15.0's on... ones.
package com.starmicronics.starioextension.starioextmanager;

public interface StarIoExtManagerListener {
    void didBarcodeDataReceive(byte[] data);

    void didBarcodeReaderImpossible();

    void didBarcodeReaderConnect();

    void didBarcodeReaderDisconnect();

    void didAccessoryConnectSuccess();

    void didAccessoryConnectFailure();

    void didAccessoryDisconnect();
}
