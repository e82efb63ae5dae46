package com.jalvarel.fingerprint.NXTSensor;

/**
 * This class contains the constants of the sensor API.
 *
 */
public final class NXTSensorConstants {

	/**
	 * Private, so this holder of constants is never instantiated.
	 */
	private NXTSensorConstants() {
	}

	/** Number of rows of a captured fingerprint. */
	public static final int SENSOR_ROWS = 180; 
	/** Number of columns of a captured fingerprint. */
	public static final int SENSOR_COLUMNS = 256;

	/** USB Vendor ID of the sensor. */
	public static final int SENSOR_VID = 0x298D;
	/** USB Product ID of the sensor. */
	public static final int SENSOR_PID = 0x1010;
	/** Alternative USB Product ID of the sensor. */
	public static final int SENSOR_PID_2020 = 0x2020;

	/** Size in bytes of a general acknowledgement response. */
	public static final int SIZE_GENERAL_ACK = 16;
	/** Size in bytes of the general message header. */
	public static final int SIZE_GENERAL_STRUCT = 8;

	/**
	 * USB control request types and requests.
	 */
	public static final int CTRL_DEVICE_RESET_REQ_TYPE = 0x41;	
	/**
	 * As USB request types, 0x41 is host-to-device and 0xC1 is device-to-host. Both are vendor
	 * requests to an interface.
	 */
	public static final int CTRL_DEVICE_RESET = 0x01;
	public static final int CTRL_GET_STATUS_REQ_TYPE = 0xC1;
	public static final int CTRL_GET_STATUS = 0x02;

	public static final byte ZERO_BYTE = 0x00;

	/**
	 * The cast is needed because 0x80 is past the byte range, so the stored value is -128.
	 */
	public static final byte MSG_TYPE_SENSOR = (byte)0x80;
	
	/**
	 * Event messages.
	 */
	public static final int EVENT_TOUCH = 1 << 3;

	/**
	 * Commands to set and get the stretch mode. */
	public static final byte CMD_SET_STRETCH_MODE = 0x04;
	public static final byte CMD_GET_STRETCH_MODE = 0x08;

	/**
	 * Diagnostic command and its types. */
	public static final byte CMD_DIAGNOSTIC = 0x07;

	public static final byte DIAG_TYPE_DEAD_PIXEL = 0x02;

	/**
	 * Command to show a LED blink pattern.
	 */
	public static final byte CMD_SHOW_LED_STATE = 0x0D;
	public static final byte USER_BLNK_PATTERN = 0x06;

	/**
	 * Authentication commands. */
	public static final byte CMD_AUTHENTICATE_USER = 0x19;
	public static final byte CMD_AUTHENTICATE_SENSOR = 0x17;

	/**
	 * Command to start a capture. */
	public static final byte CMD_START_CAPTURE = 0x12;

	/**
	 * Stretch modes of the sensor.
	 */
	public enum SensorStretchMode {
		/**IMS Original mode.*/
		IMS_ORIG ("Original IMS"),
		/**IMS Alternative mode.*/
		IMS_ALT ("Alternative IMS");

		/**
		 * Set once at construction. getDescription supplies the text that
		 * NXTResponseStretchMode.toString prints.
		 */
		private String description;

		private SensorStretchMode(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}
	
	public enum SensorReadoutType {
		/**Full readout of the sensor.*/
		FULL,
		/**Partial readout of the sensor.*/
		PARTIAL
	}

	public static final byte CMD_SET_PLAIN_IMAGE = 0x27;

	public static final byte CMD_GET_ATTRIBUTES = 0x13;

	public static final byte CMD_FINGER_PRESENT = 0x05;

	public static final byte CMD_SEND_CHALLENGE = 0x16;

	/**
	 * This command will get the Device touch information.
	 */
	public static final byte CMD_GET_SCALED_TOUCH_INFO = 0x38;

	/**
	 * This command will get the application CRC.
	 */
	public static final byte CMD_GET_APP_CRC = 0x35;

	/**
	 * Soft reset of the device. */
	public static final byte CMD_SOFT_RESET = 0x0A;

	//Response message types
	public static final byte RESPONSE_STATUS_MSG = 0x20;
	/**
	 * The standard reply to most commands.
	 */
	public static final byte RESPONSE_GENERAL_ACK = 0x22;

	/**
	 * Response type codes are not in numeric order, and no two of them share a value.
	 */
	public static final byte RESPONSE_DEVICE_INFO = 0x23;
	public static final byte RESPONSE_SENSOR_AUTH = 0x26;
	public static final byte RESPONSE_DATA = 0x21;

	public static final byte RESPONSE_CAL_DATA = 0x24;
	public static final byte RESPONSE_CFG_PARAMS = 0x25;
	public static final byte RESPONSE_FINGER_DET = 0x28;
	public static final byte RESPONSE_SENSOR_DIAG = 0x29;
	public static final byte RESPONSE_STRETCH_MODE = 0x2A;
	public static final byte RESPONSE_DYNAMIC_PTT = 0x32;
	public static final byte RESPONSE_TOUCH_INFO = 0x30;
	public static final byte RESPONSE_CRC_INFO = 0x36;

	public static final byte RESPONSE_TOUCH_INFO_SCALED = 0x37;

	public static final byte RESPONSE_ASIC_DATA = 0x39;

	/**
	 * NXTResponseFingerPrint reads pixels row by row only for SCAN_DIR_ROW and column by column
	 * only for SCAN_DIR_COL. NXTResponseSensorData prints 1 as ROW.
	 */
	public static final byte SCAN_DIR_COL = 0x00;
	public static final byte SCAN_DIR_ROW = 0x01;

	//Sensor readout errors
	public static final byte ERROR_NONE             = 0;
	/**
	 * Error codes are bytes, while replies carry a 4-byte error field. In every response class,
	 * zero means success.
	 */
	public static final byte ERROR_PARAM_FIELD      = 0x10;
	public static final byte ERROR_DATA_LENGTH      = 0x11;
	public static final byte ERROR_DATA_FIELD       = 0x12;
	public static final byte ERROR_CMD_UNKNOWN      = 0x30;
	public static final byte ERROR_OP_MODE          = 0x31;
	public static final byte ERROR_COM              = 0x32;
	public static final byte ERROR_SENSOR_FAIL      = 0x33;
	public static final byte ERROR_DCA              = 0x34;
	public static final byte ERROR_MCU              = 0x35;
	public static final byte ERROR_FLASH            = 0x36;
	public static final byte ERROR_AUTH_FAILURE     = 0x37;
	public static final byte ERROR_CALIB_FAIL       = 0x38;

	public static final byte DIAG_TYPE_COMM = 0x03;

	public static final byte FINGER_PRESENT_THRESHOLD = 0x28;
	//Statuses of the sensor
	public static final byte STATUS_IDLE = 0;
	/**
	 * NXTResponseGeneralAck passes only the low byte of its status word, so status codes must fit
	 * in a byte.
	 */
	public static final byte STATUS_CAPTURE_READY = 3;
	public static final byte STATUS_BUSY = 4;
	public static final byte STATUS_DATA_READY = 6;
	public static final byte STATUS_AWAITING_DATA = 7;

	//User modes for authentication
	public enum UserMode {
		ADMIN ("Administrator"),
		USER ("User");

		private String description;
		private UserMode(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

}
