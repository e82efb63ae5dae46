package com.quatanex.btsdk;

/**
 *  Constants  class contains all the constants that are being used in
 *  BaseSDK layer
 *
 */
//Including all values related to command byte and values related to sensor like image width and height
class Constants {

    // //////////////////////////////////////////////////////////////////////////////////////////////
    //// Macros ////
    // //////////////////////////////////////////////////////////////////////////////////////////////

	protected static final	int SMUFS_RAW_IMAGE_SIZE						=	(256 * 360);									// No.of bytes in raw image array coming from the sensor
	/**
	 * SMUFS_RAW_IMAGE_SIZE is width times height: 256 * 360 = 92160 bytes, so one byte per pixel.
	 */
	protected static final	int SMUFS_IMAGE_WIDTH							=	256;											// Image width coming from device
	protected static final	int SMUFS_IMAGE_HEIGHT						=	360;											// Image height coming from device

    /**
     * The header with CRC is the 16-byte header plus a 4-byte data CRC. DataPacket.getPacket reads
     * that CRC from bytes 16 to 19 and the data from byte 20.
     */
    protected static final byte SMUFS_PACKET_HEADER_SIZE_WITHCRC         =   20;     // Packet header size with CRC
    protected static final byte SMUFS_PACKET_HEADER_SIZE_WITHOUTCRC      =   16;     // Packet header size without CRC

    protected static final    int PROPERTY_BLOCK_SIZE	= 256;
// Commands for device operation
    protected static final byte SMUFS_OPENSESSION                        =   0x08;                                       // Opensession command
    protected static final byte SMUFS_ERROR                              =   0x00;                                       // Error command
    protected static final byte SMUFS_GET_DEVICE_PROPERTIES              =   0x11;                                       // command to  get device properties
    protected static final byte SMUFS_DEVICE_PROPERTIES                  =   0x03;
    protected static final byte SMUFS_OPENSESSION_RESPONSE               =   0x50;                                       // Opensession sesponse
    /**
     * DataPacket.IsValidResponse accepts every code from 0x30 to 0x35 as a response.
     */
    protected static final byte SMUFS_GRABIMAGE_RESPONSE				=	0x30;											// Complete image response
    protected static final byte SMUFS_GRABIMAGE_RESPONSE_FD				=	0x31;											// Non fragmented image response
    protected static final byte SMUFS_GRABIMAGE_RESPONSE_P1				=	0x32;											// Fragment packet(P1)
    protected static final byte SMUFS_GRABIMAGE_RESPONSE_P2				=	0x33;											// Fragment packet(P2)
    protected static final byte SMUFS_GRABIMAGE_RESPONSE_P3				=	0x34;											// Fragment packet(P3)
    protected static final byte SMUFS_GRABIMAGE_RESPONSE_P4				=	0x35;											// Fragment packet(P4)
    protected static final byte SMUFS_SUCCESS                            =   0x01;                                       // command to denote success
    protected static final byte SMUFS_GET_DEVICE_PROPERTIES_RESPONSE     =   0x54;                                       // Device properties response
    protected static final byte SMUFS_CLOSE_SENSOR_PWR   				=   0x26;                                       // command to close sensor power
    protected static final byte SMUFS_START_SENSOR_PWR                   =   0x25;                                       // command to start sensor Power
    protected static final byte SMUFS_CLRPWD                             =   0x07;                                       // command to clear password
    /**
     * SMUFS_SETPWD and SMUFS_REQUEST_COMPLETED share 0x06, so the value alone cannot tell a sent
     * command from a completion status.
     */
    protected static final byte SMUFS_SETPWD                             =   0x06;                                       // command to set password
    protected static final byte SMUFS_REQUEST_COMPLETED                  =   0x06;                                       // Request sucessfull
    protected static final byte SMUFS_CONNECT_STATE                      =   0x02;                                       // Actual connect state
    /**
     * Negative values are the signed form of unsigned bytes: -108 is 0x94 (256 - 108 = 148), and
     * -104 is 0x98.
     */
    protected static final byte SMUFS_INVALID_SESSION                    =   -108;
    protected static final byte SMUFS_INVALID_PASSWORD                   =   -107;
    protected static final byte SMUFS_SESSION_ALREADY_EXISTS             =   -106;
    protected static final byte SMUFS_PASSWORD_ALREADYSET                =   -105;
    protected static final byte SMUFS_PASSWORD_INVALIDLEN                =   -104;
    protected static final byte SMUFS_DEVICE_SERIAL_NUMBER               =   0x04;
    protected static final byte SMUFS_DEVICE_BATERRY                     =   0x05;
    protected static final byte SMUFS_AREYOUALIVE                        =   0x10;
    protected static final byte SMUFS_SET_DEVICE_PROPERTIES              =   0x12;
    protected static final byte SMUFS_GRABIMAGE                          =   0x15;
    protected static final byte SMUFS_SHUTDOWN                           =   0x14;

    /**
     * 0xFD does not fit a signed byte, so the cast stores -3. Comparisons against a received byte
     * work only because both sides are bytes.
     */
    protected static final byte SMUFS_ERROR_PACKET                       =   (byte) (0xFD);
    /**
     * DeviceProperties reads this data at fixed offsets up to index 206.
     */
    protected static final int SMUFS_DEVICE_PROPERTIES_RESPONSEDATA_LEN  =   276;
    protected static final byte SMUFS_ERRORPACKET_DATA_LEN				=	21;



    //errors
    protected static final byte SMUFS_ERROR_INITSENSOR = -109; // 0x93, returned when InitSensor Fails
    /**
     * These continue downward from SMUFS_ERROR_INITSENSOR (-109): -110 is 0x92, -111 is 0x91, -112
     * is 0x90.
     */
    protected static final byte SMUFS_ERROR_INVALID_COMMAND=    -110;                 // the command that was sent is invalid
    protected static final byte SMUFS_ERROR_INVALID_ARGUMENT = -111; //                //,if data  is not proper
    protected static final byte SMUFS_ERROR_SUCCESS=   -112;      //the cmd is succesfull


}
