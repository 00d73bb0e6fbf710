/*
 * Mutable holder for an integer id, a name and a high and low integer value. The constructor sets
 * all but the name, which stays null until setName is called.
 */
package com.peldenex.wsdv;

public class ElemViewInfo {

	private int id;
	private String name;
	private int hiValue;
	private int loValue;

	public ElemViewInfo(int id, int hiValue, int loValue) {
		this.id = id;
		this.hiValue = hiValue;
		this.loValue = loValue;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHiValue(int hiValue) {
		this.hiValue = hiValue;
	}

	public void setLoValue(int loValue) {
		this.loValue = loValue;
	}

	public String getName() {
		return this.name;
	}

	public int getid() {
		return this.id;
	}

	public int getHiValue() {
		return this.hiValue;
	}

	public int getLoValue() {
		return this.loValue;
	}
}
