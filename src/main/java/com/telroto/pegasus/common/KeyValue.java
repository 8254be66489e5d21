package com.telroto.pegasus.common;

/**
 * One entry of Rmc.arrKeyValues: a remote-control key code and the name shown for it.
 */
public class KeyValue {

	private final int keyCode;
	private final String keyName;

	public KeyValue(int keyCode, String keyName) {
		this.keyCode = keyCode;
		this.keyName = keyName;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public String getKeyName() {
		return keyName;
	}
}
