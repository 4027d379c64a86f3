/*
 * Tags, under the "listener" key, which terminal event a posted message came from.
 */
package com.talnerix.pointofsale.posBaxiIris.integrations.baxi.listeners;

public enum CurrentListener {
    Display,
    LM,
    LFR,
    Print,
    Error,
    Connected,
    Disconnected,
    StdRsp
}
