/*
 * Callback interface taking one DvDataPacket per call and returning nothing.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.DvDataPacket;

public interface DvDataPacketListener {
    void receiveDvDataPacket(DvDataPacket packet);
}
