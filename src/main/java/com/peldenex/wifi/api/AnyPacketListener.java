/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package com.peldenex.wifi.api;

public interface AnyPacketListener {
    void receiveAnyPacket();    
}
