/*
 * Callback interface taking one DvSetParameterPacket per call and returning nothing.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.DvSetParameterPacket;

public interface DvSetPacketListener {
    void receiveDvSetPacket(DvSetParameterPacket packet);
}
