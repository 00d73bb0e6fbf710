/*
 * Single no-argument callback that implementers provide to receive a new-data notification.
 */
package com.peldenex.wifi.api;

public interface NewDataInCardPacketListener {
	void receiveNewDataInCardPacket();
}
