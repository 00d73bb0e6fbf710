/*
 * Callback interface receiving one DataPacket per call through its single method.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.DataPacket;

public interface DataPacketListener {
    void receiveDataPacket(DataPacket packet);
}
