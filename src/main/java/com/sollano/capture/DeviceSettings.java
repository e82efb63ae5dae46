/*
 * An EnumValue subclass that declares no members of its own.
 */
package com.sollano.capture;

public final  class DeviceSettings extends EnumValue {

}
