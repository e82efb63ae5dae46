package com.pelnenor.devices.beans.event;

import com.pelnenor.devices.NDevice;

import java.util.EventObject;

/**
 * A request on a device property (the source): the device and, for get and set, the value slots.
 */
public class NDevicePropertyDescriptorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final NDevice device;
	private final Object[] values;

	public NDevicePropertyDescriptorEvent(Object source, NDevice device) {
		this(source, device, null);
	}

	public NDevicePropertyDescriptorEvent(Object source, NDevice device, Object[] values) {
		super(source);
		this.device = device;
		this.values = values;
	}

	public NDevice getDevice() {
		return device;
	}

	public Object[] getValues() {
		return values;
	}
}
