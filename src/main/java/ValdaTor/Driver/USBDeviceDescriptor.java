/*
 * Holds the fields of a USB device descriptor in descriptor order: ten one-byte and four two-byte
 * fields, 18 bytes in all.
 */
package ValdaTor.Driver;

/**
 * The 18-byte standard USB device descriptor, unpacked by ISensor.getDeviceDescriptor.
 */
public class USBDeviceDescriptor {
	public byte bLength;
	public byte bDescriptorType;
	public short bcdUSB;
	public byte bDeviceClass;
	public byte bDeviceSubClass;
	public byte bDeviceProtocol;
	public byte bMaxPacketSize0;
	public short idVendor;
	public short idProduct;
	public short bcdDevice;
	public byte iManufacturer;
	public byte iProduct;
	public byte iSerialNumber;
	public byte bNumConfigurations;
}
