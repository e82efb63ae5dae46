/*
 * A mutable holder that a command fills in. A new instance starts at 0 unless a code is given, and
 * both accessor pairs read and write that one field.
 */
package com.sollano.capture;

/**
 * Result code of a device command; 0 is success. The controllers call the code getCode/setCode,
 * the command layer getValue/setValue: both name the same int.
 */
public class CommandResult {
	private int code = 0;

	public CommandResult() {
	}

	public CommandResult(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getValue() {
		return code;
	}

	public void setValue(int value) {
		code = value;
	}
}
