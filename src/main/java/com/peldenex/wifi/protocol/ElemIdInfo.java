/*
 * Holds one parameter element: an id, a high and a low value byte, and func and status fields that
 * stay 0 until their setters are called.
 */
package com.peldenex.wifi.protocol;

public class ElemIdInfo {
	private int id;
	private int func;
	private int hiValue;
	private int loValue;
	private int status;
	
	public ElemIdInfo(int id, int hiValue, int loValue){
		this.id = id;
		this.hiValue = hiValue;
		this.loValue = loValue;
	}
	
	public int getFunc(){
		return func;
	}
	
	public int getId(){
		return id;
	}
	
	/**
	 * Masking returns 0 to 255 even when a signed byte from a packet was stored, so -12 reads as
	 * 244.
	 */
	public int getHiValue(){
		return (hiValue & 0xFF);
	}

	public int getLoValue(){
		return (loValue & 0xFF);
	}
	
	public int getstatus(){
		return status;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public void setFunc(int func){
		this.func = func;
	}
	
	public void setHiValue(int hiValue){
		this.hiValue = hiValue;
	}
	
	public void setLoValue(int loValue){
		this.loValue = loValue;
	}

	public void setStatus(int status){
		this.status = status;
	}	
}
