/*
 * The event carries the property as its source and the device whose value a
 * NDevicePropertyDescriptorListener reads, writes or resets.
 */
package com.pelnenor.devices.beans.event;

import com.pelnenor.devices.NDevice;

import java.util.EventObject;

/**
 * A request on a device property (the source) for a device.
 */
public class NDevicePropertyDescriptorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * No constructor checks this, so it may be null.
	 */
	private final NDevice device;

	public NDevicePropertyDescriptorEvent(Object source, NDevice device) {
		super(source);
		this.device = device;
	}

	public NDevicePropertyDescriptorEvent(Object source, NDevice device, Object[] values) {
		this(source, device);
	}

	public NDevice getDevice() {
		return device;
	}
}
