/*
 * Callback interface with one hook for each operation on a device property, each receiving the
 * property as the event source.
 */
package com.pelnenor.devices.beans.event;

import java.util.EventListener;

/**
 * Supplies, stores and resets the value of a device property.
 */
public interface NDevicePropertyDescriptorListener extends EventListener {

	void getValue(NDevicePropertyDescriptorEvent ev);

	void setValue(NDevicePropertyDescriptorEvent ev);

	void resetValue(NDevicePropertyDescriptorEvent ev);
}
