/*
 * Listens on one UDP port on a background thread and fans each incoming datagram out to registered
 * callbacks by its command code. The constructor binds the socket and starts the thread. run()
 * blocks in receive, and processReceivedPacket first notifies every any-packet listener, then
 * parses the bytes into the packet class for that code and calls that code's listener list. Each
 * list is guarded by its own monitor, held both by add/remove and during dispatch, so callbacks
 * run on the receiver thread while registration from other threads waits. close() clears the
 * thread handle and closes the socket to end the loop.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.CardInfoPacket;
import com.peldenex.wifi.protocol.DXTProtocolAbstraction;
import com.peldenex.wifi.protocol.DataPacket;
import com.peldenex.wifi.protocol.DvDataPacket;
import com.peldenex.wifi.protocol.DvQueryParameterPacket;
import com.peldenex.wifi.protocol.DvSetParameterPacket;
import com.peldenex.wifi.protocol.NewDataInCardPacket;
import com.peldenex.wifi.protocol.PasswordTypePacket;
import com.peldenex.wifi.protocol.WiFiInfoPacket;
import com.peldenex.wifi.protocol.WiFiOPModeChangedPacket;
import com.peldenex.wifi.protocol.WriteDataAckPacket;
import com.peldenex.wifi.protocol.WriteDataStartAckPacket;
import com.peldenex.wifi.protocol.WriteDataStatusResponsePacket;
import com.peldenex.wifi.protocol.WriteDataStopAckPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Calling run() on any other thread returns at once, because its loop only continues while the
 * current thread is the one stored in task.
 */
public class UDPReceiver implements Runnable {
	/**
	 * Identity of the live receiver thread; run() checks it on each pass and close() nulls it,
	 * which is how the loop is told to stop.
	 */
	private Thread task;
	/**
	 * Bound once in the constructor and never rebound, so after close() this instance can no
	 * longer receive.
	 */
	private DatagramSocket socket;

	/**
	 * One list per packet kind, each used as its own lock. Callbacks run while that lock is held,
	 * so a listener that adds or removes on the same list from inside its callback changes the
	 * list mid-iteration; only the card-info dispatch iterates a copy to allow this.
	 */
	private ArrayList<InfoPacketListener> infoListeners = new ArrayList<InfoPacketListener>();
	private ArrayList<AnyPacketListener> anyListeners = new ArrayList<AnyPacketListener>();
	private ArrayList<DataPacketListener> dataListeners = new ArrayList<DataPacketListener>();
	private ArrayList<NewDataInCardPacketListener> newDataListeners = new ArrayList<NewDataInCardPacketListener>();
	private ArrayList<WiFiInfoPacketListener> wifiInfoListeners = new ArrayList<WiFiInfoPacketListener>();
	private ArrayList<PasswordTypePacketListener> passwordTypeListeners = new ArrayList<PasswordTypePacketListener>();
	private ArrayList<WiFiOPModeChangedPacketListener> wifiOPModeChangedListeners = new ArrayList<WiFiOPModeChangedPacketListener>();
	private ArrayList<WriteDataListener> writeDataListeners = new ArrayList<WriteDataListener>();
	private ArrayList<DvDataPacketListener> dvDataListeners = new ArrayList<DvDataPacketListener>();
	private ArrayList<DvSetPacketListener> dvSetListeners = new ArrayList<DvSetPacketListener>();
	private ArrayList<DvQueryPacketListener> dvQueryListeners = new ArrayList<DvQueryPacketListener>();

	/**
	 * Compared with the writer IP of each new-data-in-card packet; while it is still null no
	 * packet matches, so every such packet is passed on.
	 */
	private String MyIpAddr;
	/**
	 * Set from every new-data-in-card packet, including ones this device wrote itself.
	 */
	private long lastWrStartTime;
	
	/**
	 * Counts every DV data datagram, valid or not, while receiveDvRealNumber counts only those
	 * that pass isValid; for 10 received with 2 invalid they read 10 and 8. Both are written only
	 * on the receiver thread.
	 */
	public long receiveDvNumber=0L;
	public long receiveDvRealNumber=0L;
	

	/**
	 * Binds the port before creating the thread, so if binding fails the exception is rethrown and
	 * no thread is ever started.
	 */
	public UDPReceiver(int port) throws SocketException {
		try {
			socket = new DatagramSocket(port);
			task = new Thread(this);
			task.start();
		} catch (SocketException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Fires once per datagram of any code, before parsing, and carries no data, so it can only
	 * signal activity.
	 */
	public interface AnyPacketListener {
		public void receiveAnyPacket();
	}

	public interface WiFiInfoPacketListener {
		public void receiveWiFiInfoPacket(WiFiInfoPacket packet);
	}

	public interface WiFiOPModeChangedPacketListener {
		public void receiveWiFiOPModeChangedPacket(WiFiOPModeChangedPacket p);
	}

	public interface PasswordTypePacketListener {
		public void receivePasswordTypePacket(PasswordTypePacket packet);
	}

	public interface WriteDataAckPacketListener {
		public void receiveWriteDataAckPacket(WriteDataAckPacket packet);
	}

	public interface WriteDataStopAckPacketListener {
		public void receiveWriteDataStatusResponsePacket(WriteDataStatusResponsePacket p);

		public void receiveWriteDataStopAckPacket(WriteDataStopAckPacket packet);
	}

	public interface WriteDataStartAckPacketListener {
		public void receiveWriteDataStartAckPacket(WriteDataStartAckPacket packet);
	}

	public interface WriteDataStatusResponsePacketListener {
		public void receiveWriteDataStatusResponsePacket(WriteDataStatusResponsePacket p);
	}

	/**
	 * One listener type for the whole write handshake: start ack, data acks, stop ack and status
	 * response all go to every registered WriteDataListener, each method matching one command
	 * code.
	 */
	public interface WriteDataListener {
		public void receiveWriteDataAckPacket(WriteDataAckPacket packet);

		public void receiveWriteDataStopAckPacket(WriteDataStopAckPacket packet);

		public void receiveWriteDataStartAckPacket(WriteDataStartAckPacket packet);
		
		public void receiveWriteDataStatusResponsePacket(WriteDataStatusResponsePacket p);
	}

	

	public interface DvDataPacketListener {
		public void receiveDvDataPacket(DvDataPacket packet);
	}

	public interface DvSetPacketListener {
		public void receiveDvSetPacket(DvSetParameterPacket packet);
	}

	public interface DvQueryPacketListener {
		public void receiveDvQueryPacket(DvQueryParameterPacket packet);
	}

	@Override
	public void run() {
		while (Thread.currentThread() == task) {
			// A fresh buffer per datagram, so the next receive never writes into the array whose
			// contents were handed to this datagram's packet objects. Datagrams longer than
			// packetSize are truncated to it, and getLength gives the bytes actually received.
			byte[] data = new byte[DXTProtocolAbstraction.packetSize];
			DatagramPacket packet = new DatagramPacket(data, data.length);
			try {
				// Blocks until a datagram arrives; close() from another thread makes this throw,
				// which is how a blocked receive is ended.
				socket.receive(packet);

				processReceivedPacket(packet);

			} catch (IOException e) {
				// Goes back to the loop test: after close() task is null and the loop exits;
				// otherwise the error is dropped and receiving resumes.
				continue;
			}
		}
	}

	/**
	 * Every add/remove pair locks the same list the dispatcher iterates, so registration from
	 * another thread waits until any delivery to that list in progress has finished.
	 */
	public void addAnyPacketListener(AnyPacketListener l) {
		synchronized (anyListeners) {
			anyListeners.add(l);
		}
	}

	public void removeAnyPacketListener(AnyPacketListener l) {
		synchronized (anyListeners) {
			anyListeners.remove(l);
		}
	}

	public void addInfoPacketListener(InfoPacketListener l) {
		synchronized (infoListeners) {
			infoListeners.add(l);
		}
	}

	public void removeInfoPacketListener(InfoPacketListener l) {
		synchronized (infoListeners) {
			infoListeners.remove(l);
		}
	}

	public void addDvDataPacketListener(DvDataPacketListener l) {
		synchronized (dvDataListeners) {
			dvDataListeners.add(l);
		}
	}

	public void addDvSetPacketListener(DvSetPacketListener l) {
		synchronized (dvSetListeners) {
			dvSetListeners.add(l);
		}
	}

	public void addDvQueryPacketListener(DvQueryPacketListener l) {
		synchronized (dvQueryListeners) {
			dvQueryListeners.add(l);
		}
	}

	public void removeDvDataPacketListener(DvDataPacketListener l) {
		synchronized (dvDataListeners) {
			dvDataListeners.remove(l);
		}
	}

	public void removeDvSetPacketListener(DvSetPacketListener l) {
		synchronized (dvSetListeners) {
			dvSetListeners.remove(l);
		}
	}

	public void removeDvQueryPacketListener(DvQueryPacketListener l) {
		synchronized (dvQueryListeners) {
			dvQueryListeners.remove(l);
		}
	}

	public void addDataPacketListener(DataPacketListener l) {
		DXTdebug.debug_trace("KTC: addDataPacketListener:" + l);
		synchronized (dataListeners) {
			dataListeners.add(l);
		}
	}

	public void removeDataPacketListener(DataPacketListener l) {
		DXTdebug.debug_trace("KTC: removeDataPacketListener:" + l);
		synchronized (dataListeners) {
			dataListeners.remove(l);
		}
	}

	public void addNewDataPacketListener(NewDataInCardPacketListener l) {
		synchronized (newDataListeners) {
			newDataListeners.add(l);
		}
	}

	public void removeNewDataPacketListener(NewDataInCardPacketListener l) {
		synchronized (newDataListeners) {
			newDataListeners.remove(l);
		}
	}

	public void addWiFiInfoPacketListener(WiFiInfoPacketListener l) {
		synchronized (wifiInfoListeners) {
			wifiInfoListeners.add(l);
		}
	}

	public void removeWiFiInfoPacketListener(WiFiInfoPacketListener l) {
		synchronized (wifiInfoListeners) {
			wifiInfoListeners.remove(l);
		}
	}

	public void addPasswordTypePacketListener(PasswordTypePacketListener l) {
		synchronized (passwordTypeListeners) {
			passwordTypeListeners.add(l);
		}
	}

	public void removePasswordTypePacketListener(PasswordTypePacketListener l) {
		synchronized (passwordTypeListeners) {
			passwordTypeListeners.remove(l);
		}
	}

	public void addWiFiOPModeChangedPacketListener(WiFiOPModeChangedPacketListener l) {
		synchronized (wifiOPModeChangedListeners) {
			wifiOPModeChangedListeners.add(l);
		}
	}

	public void removeWiFiOPModeChangedPacketListener(WiFiOPModeChangedPacketListener l) {
		synchronized (wifiOPModeChangedListeners) {
			wifiOPModeChangedListeners.remove(l);
		}
	}

	public void addWriteDataListener(WriteDataListener l) {
		synchronized (writeDataListeners) {
			writeDataListeners.add(l);
		}
	}

	public void removeWriteDataListener(WriteDataListener l) {
		synchronized (writeDataListeners) {
			writeDataListeners.remove(l);
		}
	}

	// 本機IP,用來忽略由本機寫入所產生的newdataInpacket
	public void setMyIpAddr(String Addr) {
		MyIpAddr = Addr;
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	/**
	 * Returns the write start time from the latest new-data-in-card packet, or 0 if none has
	 * arrived yet.
	 */
	public long getLastWrStartTime() {
		return lastWrStartTime;
	}

	private void setLastWrStartTime(long Time) {
		lastWrStartTime = Time;
	}

	public void close() {
		// Cleared before closing the socket so that, when receive throws on the closed socket, the
		// loop test already fails and run() returns instead of retrying.
		task = null;
		try {
			// Any exception from close is ignored, and closing an already closed DatagramSocket
			// has no effect, so repeated calls are harmless.
			socket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the receiver thread for each datagram; every listener callback happens here, so a
	 * slow listener delays the reading of later datagrams.
	 */
	private void processReceivedPacket(DatagramPacket packet) {
		// The command code is read before any validity check; codes not matched by a case still
		// reach the any-packet listeners and then fall to default.
		int cmdCode = DXTProtocolAbstraction.getComandCode(packet);

		synchronized (anyListeners) {
			for (AnyPacketListener l : anyListeners) {
				l.receiveAnyPacket();
			}
		}

		switch (cmdCode) {
		// data
		case DXTProtocolAbstraction.CMD_READ_DATA:
			// Only valid data packets reach listeners; an invalid one is logged and dropped.
			DataPacket dataPacket = new DataPacket(packet.getData(), packet.getLength());
			if (dataPacket.isValid()) {
				dataPacket.printPacket(false);
				synchronized (dataListeners) {
					Iterator<DataPacketListener> i = dataListeners.iterator();
					while (i.hasNext()) {
						DataPacketListener l = i.next();
						l.receiveDataPacket(dataPacket);
					}
				}
			} else {
				DXTdebug.debug_trace("錯誤的Data資料");
			}
			break;
		// new data in card
		case DXTProtocolAbstraction.CMD_NEW_DATA_IN_CARD:
			DXTdebug.debug_trace("KTC: received NewDataInCard message");
			NewDataInCardPacket newDataInCardPacket = new NewDataInCardPacket(packet.getData(), packet.getLength());
			long WrStartTime = newDataInCardPacket.getWrStartTime();
			DXTdebug.debug_newdataIn("NEW DATA IN, Wr Start Time is " + WrStartTime);
			// Recorded before the IP filter, so getLastWrStartTime reflects this device's own
			// writes too.
			setLastWrStartTime(WrStartTime);
			// Listeners get no packet, only the signal. A packet whose writer IP equals MyIpAddr
			// updates the time above but notifies nobody.
			if (!(newDataInCardPacket.getWriteDeviceIP().equals(MyIpAddr))) { // written by myself, so do not tell myself
				synchronized (newDataListeners) {
					for (NewDataInCardPacketListener l : newDataListeners) {
						l.receiveNewDataInCardPacket();
					}
				}
			}
			break;
		// card info
		case DXTProtocolAbstraction.CMD_CARD_INFO:
			CardInfoPacket infoPacket = new CardInfoPacket(packet.getData(), packet.getLength());
			if (infoPacket.isValid()) {
				infoPacket.printPacket(true);
				// The lock is held while a copy is iterated, so removals change the real list
				// without disturbing this loop. A listener removed by an earlier one during this
				// loop is still called for this packet, and one added waits for the next packet.
				synchronized (infoListeners) {
					// A copy: the manager's listener removes itself from infoListeners when called.
					for (InfoPacketListener l : new ArrayList<InfoPacketListener>(infoListeners)) {
						l.receiveCardInfoPacket(infoPacket);
					}
				}
			} else {
				DXTdebug.debug_trace("KTC: 錯誤的CardInfo資料");
			}
			break;

		// 處理APP接收到WiFiInfo封包
		case DXTProtocolAbstraction.CMD_QUERY_WIFI_INFO:
			DXTdebug.debug_autoConnect("received WiFiInfo message");
			// Delivered as parsed, with no isValid check, unlike the data and card-info cases.
			WiFiInfoPacket WifiPacket = new WiFiInfoPacket(packet.getData(), packet.getLength());
			synchronized (wifiInfoListeners) {
				for (WiFiInfoPacketListener l : wifiInfoListeners) {
					l.receiveWiFiInfoPacket(WifiPacket);
				}
			}
			break;

		// password type
		case DXTProtocolAbstraction.CMD_GET_PASSWORD_TYPE:
			DXTdebug.debug_trace("KTC: received password type");
			PasswordTypePacket typePacket = new PasswordTypePacket(packet.getData(), packet.getLength());
			synchronized (passwordTypeListeners) {
				for (PasswordTypePacketListener l : passwordTypeListeners) {
					l.receivePasswordTypePacket(typePacket);
				}
			}
			break;
		// WiFi operation mode changed
		case DXTProtocolAbstraction.CMD_ONLINE_WIFI_MODE_CHANGE:
			DXTdebug.debug_trace("KTC: received WiFiOPModeChangedPacket");
			WiFiOPModeChangedPacket p = new WiFiOPModeChangedPacket(packet.getData(), packet.getLength());
			synchronized (wifiOPModeChangedListeners) {
				for (WiFiOPModeChangedPacketListener l : wifiOPModeChangedListeners) {
					l.receiveWiFiOPModeChangedPacket(p);
				}
			}
			break;
		// 處理APP發送封包後,接收DX_COMANDWRITESTARTACK
		case DXTProtocolAbstraction.CMD_WRITE_DATA_START_ACK:
			// Write acks share one listener list; which method runs depends only on the command
			// code.
			WriteDataStartAckPacket WriteStartpacket = new WriteDataStartAckPacket(packet.getData(), packet.getLength());

			synchronized (writeDataListeners) {
				for (WriteDataListener l : writeDataListeners) {
					l.receiveWriteDataStartAckPacket(WriteStartpacket);
				}
			}
			break;
		// 處理APP發送封包後,接收DX_COMANDWRITEDATAACK
		case DXTProtocolAbstraction.CMD_WRITE_DATA_ACK:
			WriteDataAckPacket writeDataAckPacket = new WriteDataAckPacket(packet.getData(), packet.getLength());

			synchronized (writeDataListeners) {
				for (WriteDataListener l : writeDataListeners) {
					l.receiveWriteDataAckPacket(writeDataAckPacket);
				}
			}
			break;
		// 處理APP發送封包後,接收DX_COMANDWRITESTOPACK封包
		case DXTProtocolAbstraction.CMD_WRITE_DATA_STOP_ACK:
			WriteDataStopAckPacket writeDataStopAckPacket = new WriteDataStopAckPacket(packet.getData(), packet.getLength());

			synchronized (writeDataListeners) {
				for (WriteDataListener l : writeDataListeners) {
					l.receiveWriteDataStopAckPacket(writeDataStopAckPacket);
				}
			}
			break;
			
		/*
		 * 處理從APP送給Module封包後,Modole回應當時WiFi Module的Status
		 */
		case DXTProtocolAbstraction.CMD_WRITTEN_CHECK_RESPONSE:
			
			WriteDataStatusResponsePacket writeDataStatusResponseAckPacket = new WriteDataStatusResponsePacket(packet.getData(), packet.getLength());
			
			synchronized (writeDataListeners) {
				for (WriteDataListener l : writeDataListeners) {
					l.receiveWriteDataStatusResponsePacket(writeDataStatusResponseAckPacket);
				}
			}
			break;
			
		// DV data
		case DXTProtocolAbstraction.CMD_DV_DATA_PACKET:
			DvDataPacket dvDataPacket = new DvDataPacket(packet.getData(), packet.getLength());
			// Incremented before the validity check, so it includes rejected datagrams.
			receiveDvNumber++;
			if (dvDataPacket.isValid()) {
				receiveDvRealNumber++;
				synchronized (dvDataListeners) {
					Iterator<DvDataPacketListener> i = dvDataListeners.iterator();
					while (i.hasNext()) {
						DvDataPacketListener l = i.next();
						l.receiveDvDataPacket(dvDataPacket);
					}
				}
			}
			break;
		// DV set parameter
		case DXTProtocolAbstraction.CMD_DV_SET_PARAMETER:
			DvSetParameterPacket dvSetParameterPacket = new DvSetParameterPacket(packet.getData(), packet.getLength());
			// Invalid set and query packets are dropped without a log, unlike invalid data or
			// card-info packets.
			if (dvSetParameterPacket.isValid()) {
				synchronized (dvSetListeners) {
					for (DvSetPacketListener l : dvSetListeners) {
						l.receiveDvSetPacket(dvSetParameterPacket);
					}
				}
			}
			break;
		// DV query parameter
		case DXTProtocolAbstraction.CMD_DV_QUERY_PARAMETER:
			DvQueryParameterPacket dvQueryParameterPacket = new DvQueryParameterPacket(packet.getData(), packet.getLength());
			if (dvQueryParameterPacket.isValid()) {
				synchronized (dvQueryListeners) {
					for (DvQueryPacketListener l : dvQueryListeners) {
						l.receiveDvQueryPacket(dvQueryParameterPacket);
					}
				}
			}
			break;
		// Unknown codes do nothing further; the any-packet listeners have already been told.
		default:
			break;
		}
	}
}
