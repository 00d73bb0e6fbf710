package com.peldenex.wifi.api;

import android.os.Handler;
import android.os.Message;
import com.peldenex.wifi.protocol.ElemIdInfo;
import java.util.ArrayList;

public class DxtWiFiManager implements InfoPacketListener, DataPacketListener,
NewDataInCardPacketListener, UDPReceiver.WiFiInfoPacketListener,
UDPReceiver.PasswordTypePacketListener, UDPReceiver.WiFiOPModeChangedPacketListener,
UDPReceiver.WriteDataListener, UDPReceiver.AnyPacketListener, UDPReceiver.DvDataPacketListener, UDPReceiver.DvSetPacketListener,
UDPReceiver.DvQueryPacketListener {
	/**
	 * Handles timeout and reissue messages for the set/query state machine on the thread whose
	 * Looper it was created on.
	 */
	static class WcvrStateMachineTimeoutHandler extends Handler { 
		@Override
		public void handleMessage(Message msg) { 
			// If wifiSDManager is null, the timeout message is dropped. Unknown what codes fall
			// through to default and are ignored.
			if(wifiSDManager != null) {
				switch(msg.what) { 
					// Message codes are 0 for parameter timeout, 1 to resend the query packet and
					// 2 to resend the set packet.
					case 0: //parameter timeout
						wifiSDManager.setParameterTimeoutProcess();							
						break; 
					case 1: //reissue query packet
						DXTdebug.debug_brian("brian");
						wifiSDManager.issueQueryParameterPacket();											
						break;  
					
					case 2: //reissue set packet
						wifiSDManager.issueSetParameterPacket();		
						break;

					default:
						break;
				} 
			}
        } 
    } 
	
	/**
	 * This handler is created lazily by the first set or query call. The no-argument Handler
	 * constructor binds to the calling thread's Looper, so that first call must come from a thread
	 * that has one.
	 */
	private Handler wcvrStateMachineTimeoutHandler = null;
	
	private boolean bChangeMode;
	private int cRecMode;
	
	/**
	 * This list holds the last known parameter values. The swap methods read their current state
	 * from here and take only the first element whose id matches.
	 */
	private ArrayList<ElemIdInfo> parameterInfoArray = new ArrayList<ElemIdInfo>();
	private ArrayList<ElemIdInfo> setInfoList;
	private ArrayList<ElemIdInfo> queryInfoList;
	private static int libOperationMode;

	public void swapDayNight() {
		int day = 0;
		int funcId = 141;
		// In operation mode 3 the day/night value lives under id 142 instead of 141, so both the
		// lookup and the set packet use that id.
		if(libOperationMode == 3) {
			funcId = 142;
		}
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == funcId) {
				day = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap dayNight, current is :" + day);
				//toggle between 0 and 1
				day += 1;
				// Adding 1 and masking with 0x01 flips the low bit: 0 becomes 1 and 1 becomes 0,
				// while 2 becomes 1 and 3 becomes 0. If no element with funcId is found, day stays
				// 0 and 0 is sent.
				day &= 0x01;
				break;
			}
		}

		DXTdebug.debug_JpegSize("swap dayNight, set to :" + day);
		
		// The handler must exist before the timeout is started, and the timeout is started before
		// the packet is sent. Every set method below follows this same order.
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			// setInfoList is cleared before each request so it holds only this request's elements.
			// A reissue after a timeout resends exactly what this method packed.
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(funcId, 0, day);
		// Func 4 marks a set element and status 1 marks it as the final element of the packet.
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		// The current value is not updated locally here. The next swap still reads whatever
		// parameterInfoArray holds.
		issueSetParameterPacket();
	}
	
	/**
	 * This reads and writes the same id 141 as swapDayNight in the default mode and toggles its
	 * low bit the same way.
	 */
	public void swapDisplayLens() {
		int rearLens = 0;
		int funcId = 141;
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == funcId) {
				rearLens = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap display Lens, current is :" + rearLens);
				//toggle between 0 and 1
				rearLens += 1;
				rearLens &= 0x01;
				break;
			}
		}

		DXTdebug.debug_JpegSize("swap dayNight, set to :" + rearLens);
		
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(funcId, 0, rearLens);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void swapDisplayDateTime() {
		int turnOn = 0;
		int funcId = 117;
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == funcId) {
				turnOn = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap Display Date Time, current is :" + turnOn);
				// Only an exact 1 turns off. Any other stored value, such as 2, turns on. If the
				// id is missing from parameterInfoArray, the loop never runs this branch and 0 is
				// sent.
				if(turnOn == 0x01) {
					turnOn = 0;
				} else {
					turnOn = 1;
				}
				break;
			}
		}

		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(funcId, 0, turnOn);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void swapMotionDetect() {
		int turnOn = 0;
		int funcId = 114;
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == funcId) {
				turnOn = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap Motion Detect, current is :" + turnOn);
				if(turnOn == 0x01) {
					turnOn = 0;
				} else {
					turnOn = 1;
				}
				break;
			}
		}

		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(funcId, 0, turnOn);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void swapAudioRec() {
		int turnOn = 0;
		int funcId = 115;
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == funcId) {
				turnOn = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap Motion Detect, current is :" + turnOn);
				if(turnOn == 0x01) {
					turnOn = 0;
				} else {
					turnOn = 1;
				}
				break;
			}
		}

		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(funcId, 0, turnOn);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void swapSequence() {
		int turnOn = 0;
		int funcId = 145;
		
		for(ElemIdInfo idInf : parameterInfoArray) {
			if(idInf.getId() == funcId) {
				turnOn = idInf.getLoValue();
				DXTdebug.debug_JpegSize("swap Sequence, current is :" + turnOn);
				if(turnOn == 0x01) {
					turnOn = 0;
				} else {
					turnOn = 1;
				}
				break;
			}
		}

		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(funcId, 0, turnOn);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	/**
	 * The value is passed to element 112 unchecked. Each setter below sends a single element with
	 * its own fixed id and the caller's value as is.
	 */
	public void setResolution(int resolution) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(112, 0, resolution);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setCyclingRec(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(113, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setAutoTrunOffPwr(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(98, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setFreq(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(103, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setEvValue(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(120, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setParkMode(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(121, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setGSensor(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(122, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setImageResolution(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(144, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setImageQuality(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(146, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setSharpness(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(147, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setWhiteBalance(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(148, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setISO(int value) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(149, 0, value);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void setWifiButton(int mode) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
	
		ElemIdInfo elemIdInfo = new ElemIdInfo(76, 0, mode);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);

		issueSetParameterPacket();
	}
	
	public void startRecMode() {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}

		//mode info
		bChangeMode = true;
		cRecMode = 1;
		ElemIdInfo elemIdInfo = new ElemIdInfo(66, 0, 1);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);					

		issueSetParameterPacket();
	}
	
	public void stopRecMode() {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}

		//mode info
		bChangeMode = true;
		cRecMode = 2;
		ElemIdInfo elemIdInfo = new ElemIdInfo(66, 0, 2);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);					

		issueSetParameterPacket();
	}
	
	public void shoot() {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}

		// Element 70 is always written with 1, so each call requests one shot and there is no off
		// state to toggle.
		ElemIdInfo elemIdInfo = new ElemIdInfo(70, 0, 1);
		elemIdInfo.setFunc(4);
		elemIdInfo.setStatus(1);
		setInfoList.add(elemIdInfo);					

		issueSetParameterPacket();
	}
	
	public void queryWcvrCurrentTime() {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		// Queries use the query timeout and queryInfoList, separate from the set path, so a
		// pending set list is not disturbed.
		startWcvrQueryStateMachineTimeoutThread();
		
		//pack query packet
		if(queryInfoList.size() > 0) {
			queryInfoList.clear();
		}

		ElemIdInfo queryElemIdInfo = new ElemIdInfo(80, 0, 0);
		// Func 1 marks a query element, while set elements use func 4.
		queryElemIdInfo.setFunc(1);
		queryElemIdInfo.setStatus(1);
		queryInfoList.add(queryElemIdInfo);
		
		DXTdebug.debug_brian("Query Parameter, queryInfoList.size() : " + queryInfoList.size());	
		
		issueQueryParameterPacket();
	}

	public void setNewWcvrDateTime(DateTimeInfo dateTimeInf) {
		if(wcvrStateMachineTimeoutHandler == null) {
			wcvrStateMachineTimeoutHandler = new WcvrStateMachineTimeoutHandler();
		}
		startWcvrSetStateMachineTimeoutThread();
		
		//pack set packet
		if(setInfoList.size() > 0) {
			setInfoList.clear();
		}
		
		// The year goes out as an offset from 2000, so 2000 + n is sent as n. A year before 2000
		// comes out negative.
		int year = dateTimeInf.getYear() - 2000;
		int month = dateTimeInf.getMonth();
		int day = dateTimeInf.getDay();
		int hour = dateTimeInf.getHour();
		int min = dateTimeInf.getMin();
		int sec = dateTimeInf.getSec();
		
		//enter
		ElemIdInfo enterElemIdInfo = new ElemIdInfo(80, 0, 0);
		enterElemIdInfo.setFunc(4);
		enterElemIdInfo.setStatus(0);
		setInfoList.add(enterElemIdInfo);
		
		//year and month
		ElemIdInfo yearMonthElemIdInfo = new ElemIdInfo(82, year, month);
		yearMonthElemIdInfo.setFunc(4);
		yearMonthElemIdInfo.setStatus(0);
		setInfoList.add(yearMonthElemIdInfo);
		
		//day
		ElemIdInfo dayElemIdInfo = new ElemIdInfo(83, day, 0);
		dayElemIdInfo.setFunc(4);
		dayElemIdInfo.setStatus(0);
		setInfoList.add(dayElemIdInfo);
		
		//hour and min
		ElemIdInfo hourMinElemIdInfo = new ElemIdInfo(84, hour, min);
		hourMinElemIdInfo.setFunc(4);
		hourMinElemIdInfo.setStatus(0);
		setInfoList.add(hourMinElemIdInfo);
		
		//sec
		ElemIdInfo secElemIdInfo = new ElemIdInfo(85, sec, 0);
		secElemIdInfo.setFunc(4);
		secElemIdInfo.setStatus(0);
		setInfoList.add(secElemIdInfo);
		
		//exit
		ElemIdInfo exitElemIdInfo = new ElemIdInfo(81, 0, 1);
		exitElemIdInfo.setFunc(4);
		exitElemIdInfo.setStatus(1);
		setInfoList.add(exitElemIdInfo);

		issueSetParameterPacket();
	}	
	
}
