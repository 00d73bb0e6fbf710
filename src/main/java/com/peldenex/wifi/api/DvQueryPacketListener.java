/*
 * Callback interface taking one DvQueryParameterPacket per call and returning nothing.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.DvQueryParameterPacket;

public interface DvQueryPacketListener {
    void receiveDvQueryPacket(DvQueryParameterPacket packet);
}
