/*
 * Single-method callback through which a CardInfoPacket is handed to a listener.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.CardInfoPacket;

public interface InfoPacketListener {
	public void receiveCardInfoPacket(CardInfoPacket cardInfoPacket);
}
