package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;

/**
 * JC3Api constants
 */
public interface JC3ApiConstants {
	
	/** size of command to C3 */
	final static int C3CMDE_SIZE = 384;
	/** size of extended command to C3 */
	final static int C3CMDE_EXTENDED_SIZE = 1024;
	/** size of response from C3 */
	final static int C3RSPN_SIZE = 512;
	/** size of extended response from C3 */
	final static int C3RSPN_EXTENDED_SIZE = 1024;
	
	/** hexadecimal value for character ENQ (enquiry) */
	static final ByteBuffer ENQ = new ByteBuffer(0x05);
	/** hexadecimal value for character EOT (end of transmission) */
	static final ByteBuffer EOT = new ByteBuffer(0x04);
	/** hexadecimal value for character ACK (acknowledgement) */
	static final ByteBuffer ACK = new ByteBuffer(0x06);
	/** hexadecimal value for character NAK (negative acknowledgement) */
	static final ByteBuffer NAK = new ByteBuffer(0x15);
	/** hexadecimal value for character SOH (start of header) */
	static final ByteBuffer SOH = new ByteBuffer(0x01);
	/** hexadecimal value for character STX (start of text) */
	static final ByteBuffer STX = new ByteBuffer(0x02);
	/** hexadecimal value for character ETB (end of text block) */
	static final ByteBuffer ETB = new ByteBuffer(0x17);
	/** hexadecimal value for character ETX (end of text) */
	static final ByteBuffer ETX = new ByteBuffer(0x03);
	
	/* JC3API setting names */
	
	// general to all C3 connections
	final static String C3PARAM_LOG4J_LEVEL = "jc3api.log4j.level";
	final static String C3PARAM_LOG4J_LEVEL_OFF = "OFF";
	final static String C3PARAM_LOG4J_LEVEL_ERROR = "ERROR";
	final static String C3PARAM_LOG4J_LEVEL_FATAL = "FATAL";
	final static String C3PARAM_LOG4J_LEVEL_WARN = "WARN";
	final static String C3PARAM_LOG4J_LEVEL_INFO = "INFO";
	final static String C3PARAM_LOG4J_LEVEL_DEBUG = "DEBUG";
	final static String C3PARAM_LOG4J_LEVEL_ALL = "ALL";
	final static String C3PARAM_LOG4J_LEVEL_DEFAULT = "";
	/**
	 * Ordered from least to most verbose (OFF to ALL), which differs from the order the constants
	 * are declared in. The empty default is not in this list.
	 */
	final static String[] C3PARAM_LOG4J_LEVEL_VALUES = { C3PARAM_LOG4J_LEVEL_OFF, C3PARAM_LOG4J_LEVEL_FATAL, C3PARAM_LOG4J_LEVEL_ERROR, C3PARAM_LOG4J_LEVEL_WARN, C3PARAM_LOG4J_LEVEL_INFO, C3PARAM_LOG4J_LEVEL_DEBUG, C3PARAM_LOG4J_LEVEL_ALL };
	final static String C3PARAM_LOG4J_PROPERTIES = "jc3api.log4j.properties";
	final static String C3PARAM_LOG4J_PROPERTIES_DEFAULT = "jc3api-log4j.properties";
	final static String C3PARAM_C3TPV_FROM = "jc3api.c3tpv.from";
	final static String C3PARAM_C3TPV_FROM_FROMC3CMDE = "fromc3cmde";
	final static String C3PARAM_C3TPV_FROM_FROMFILE = "fromfile";
	final static String C3PARAM_C3TPV_FROM_FROMPARAMS = "fromparams";
	/**
	 * Of the three modes in C3PARAM_C3TPV_FROM_VALUES, the default is fromc3cmde.
	 */
	final static String C3PARAM_C3TPV_FROM_DEFAULT = C3PARAM_C3TPV_FROM_FROMC3CMDE;
	final static String[] C3PARAM_C3TPV_FROM_VALUES = { C3PARAM_C3TPV_FROM_FROMC3CMDE, C3PARAM_C3TPV_FROM_FROMFILE, C3PARAM_C3TPV_FROM_FROMPARAMS };
	final static String C3PARAM_C3TPV_FROMFILE = "jc3api.c3tpv.fromfile";
	final static String C3PARAM_C3TPV_FROMFILE_PROPERTY = "jc3api.c3tpv.fromfile.property";
	// for fromparams mode only !!
	final static String C3PARAM_C3TPV_FROMPARAMS = "jc3api.c3tpv.fromparams";
	
	// for C3 local
	// C3DLL stand for driver component
	final static String C3PARAM_C3DLL_COMPONENT = "jc3api.c3dll.component";
	/**
	 * Every setting value here is a string, including numbers and booleans, so readers of these
	 * defaults must parse them.
	 */
	final static String C3PARAM_C3DLL_COMPONENT_DEFAULT = "c3driverdll";
	final static String C3PARAM_C3DLL_APIVERSION = "jc3api.c3dll.apiversion";
	final static String C3PARAM_C3DLL_APIVERSION_DEFAULT = "1";
	final static String C3PARAM_C3DLL_PATH = "jc3api.c3dll.path";
	/**
	 * Same directory as C3PARAM_C3NET_PATH_BIN_DEFAULT_WINDOWS, so moving the Windows install
	 * location means changing both defaults.
	 */
	final static String C3PARAM_C3DLL_PATH_DEFAULT_WINDOWS = "C:\\Program Files\\Ingenico\\C3Driver\\bin";
	/**
	 * Same directory as C3PARAM_C3NET_PATH_LIB_DEFAULT_LINUX.
	 */
	final static String C3PARAM_C3DLL_PATH_DEFAULT_LINUX = "/opt/ingenico/c3driver/lib";
	// path of the RXTX native library
	final static String C3PARAM_RXTXDLL_PATH = "jc3api.rxtxdll.path";
	/**
	 * A relative path, unlike the absolute driver install defaults.
	 */
	final static String C3PARAM_RXTXDLL_PATH_DEFAULT = "lib";
	// C3 local extended mode
	final static String C3PARAM_C3API_EXTENDED = "jc3api.c3api.extended";
	final static String C3PARAM_C3API_EXTENDED_DEFAULT = "false";
	
	// for C3 NET
	// C3NET stand for driver_net component (C3Net context)
	final static String C3PARAM_C3NET_COMPONENT = "jc3api.c3net.component";
	final static String C3PARAM_C3NET_COMPONENT_DEFAULT = "c3driver_net";
	final static String C3PARAM_C3NET_ADDRESS = "jc3api.c3net.address";
	/**
	 * Loopback host with port 9518. This is the same port as C3PARAM_PCLBRIDGE_TCPPORT_DEFAULT.
	 */
	final static String C3PARAM_C3NET_ADDRESS_DEFAULT = "127.0.0.1:9518";
	final static String C3PARAM_C3NET_PATH_LIB = "jc3api.c3net.path.lib";
	final static String C3PARAM_C3NET_PATH_LIB_DEFAULT_LINUX = "/opt/ingenico/c3driver/lib";
	final static String C3PARAM_C3NET_PATH_BIN = "jc3api.c3net.path.bin";
	final static String C3PARAM_C3NET_PATH_BIN_DEFAULT_WINDOWS = "C:\\Program Files\\Ingenico\\C3Driver\\bin";
	final static String C3PARAM_C3NET_PATH_BIN_DEFAULT_LINUX = "/opt/ingenico/c3driver/bin";
	final static String C3PARAM_C3NET_STARTBEFORE = "jc3api.c3net.startbefore";
	final static String C3PARAM_C3NET_STARTBEFORE_DEFAULT = "false";
	final static String C3PARAM_C3NET_STARTDIR = "jc3api.c3net.startdir";
	final static String C3PARAM_C3NET_STARTDIR_DEFAULT = ".";
	/**
	 * Used instead of the relative default "." on Android.
	 */
	final static String C3PARAM_C3NET_STARTDIR_DEFAULT_ANDROID = "/sdcard/com.alnolix.c3driver";
	final static String C3PARAM_C3NET_STARTDELAY = "jc3api.c3net.startdelay";
	final static String C3PARAM_C3NET_STARTDELAY_DEFAULT = "1500";
	final static String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY = "jc3api.c3net.startbefore.posdisplay";
	/**
	 * Default terminal messages are in French and are sent as text to the display.
	 */
	final static String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY_DEFAULT = "DEMARRAGE MONETIQUE";
	final static String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY_ERR = "jc3api.c3net.startbefore.posdisplay.err";
	final static String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY_ERR_DEFAULT = "ECHEC DEMARRAGE MONETIQUE";
	final static String C3PARAM_C3NET_STOPAFTER = "jc3api.c3net.stopafter";
	final static String C3PARAM_C3NET_STOPAFTER_DEFAULT = "false";
	final static String C3PARAM_C3NET_STOPDELAY = "jc3api.c3net.stopdelay";
	final static String C3PARAM_C3NET_STOPDELAY_DEFAULT = "0";
	final static String C3PARAM_C3NET_STOPAFTER_POSDISPLAY = "jc3api.c3net.stopafter.posdisplay";
	final static String C3PARAM_C3NET_STOPAFTER_POSDISPLAY_DEFAULT = "ARRET MONETIQUE";
	final static String C3PARAM_C3NET_STOPAFTER_POSDISPLAY_ERR = "jc3api.c3net.stopafter.posdisplay.err";
	final static String C3PARAM_C3NET_STOPAFTER_POSDISPLAY_ERR_DEFAULT = "ECHEC ARRET MONETIQUE";
	final static String C3PARAM_C3NET_POLLKEY_FREQUENCY = "jc3api.c3net.pollkey.frequency";
	final static String C3PARAM_C3NET_POLLKEY_FREQUENCY_DEFAULT = "100";
	final static String C3PARAM_C3NET_POLLKEY_METHOD = "jc3api.c3net.pollkey.method";
	final static String C3PARAM_C3NET_POLLKEY_METHOD_RXLOOP = "rxloop";
	final static String C3PARAM_C3NET_POLLKEY_METHOD_THREAD = "thread";
	final static String C3PARAM_C3NET_POLLKEY_METHOD_DEFAULT = C3PARAM_C3NET_POLLKEY_METHOD_RXLOOP;
	final static String[] C3PARAM_C3NET_POLLKEY_METHOD_VALUES = { C3PARAM_C3NET_POLLKEY_METHOD_RXLOOP, C3PARAM_C3NET_POLLKEY_METHOD_THREAD };
	final static String C3PARAM_C3NET_TIMEOUT = "jc3api.c3net.timeout";
	/**
	 * The download timeout default (600000) is more than three times the general timeout default
	 * (180000).
	 */
	final static String C3PARAM_C3NET_TIMEOUT_DEFAULT = "180000";
	final static String C3PARAM_C3NET_TIMEOUT_DOWNLOAD = "jc3api.c3net.timeout.download";
	final static String C3PARAM_C3NET_TIMEOUT_DOWNLOAD_DEFAULT = "600000";
	final static String C3PARAM_C3NET_PRINTTICKET_FILE = "jc3api.c3net.printticket.file";
	final static String C3PARAM_C3NET_PRINTTICKET_FILE_DEFAULT = "true";
	final static String C3PARAM_C3NET_RS232_BLOCKSIZE = "jc3api.c3net.rs232.blocksize";
	final static String C3PARAM_C3NET_RS232_BLOCKSIZE_240 = "240";
	final static String C3PARAM_C3NET_RS232_BLOCKSIZE_512 = "512";
	final static String C3PARAM_C3NET_RS232_BLOCKSIZE_1024 = "1024";
	/**
	 * Must be one of the values in C3PARAM_C3NET_RS232_BLOCKSIZE_VALUES: 240, 512 or 1024.
	 */
	final static String C3PARAM_C3NET_RS232_BLOCKSIZE_DEFAULT = C3PARAM_C3NET_RS232_BLOCKSIZE_1024;
	final static String[] C3PARAM_C3NET_RS232_BLOCKSIZE_VALUES = { C3PARAM_C3NET_RS232_BLOCKSIZE_240,C3PARAM_C3NET_RS232_BLOCKSIZE_512,C3PARAM_C3NET_RS232_BLOCKSIZE_1024 };
	
	// for Concert Pos Sale 
	final static String C3PARAM_CONCERT_ADDRESS = "jc3api.concert.address";
	/**
	 * Serial notation: port com1 at 9600 baud, 7 data bits, even parity, 1 stop bit.
	 */
	final static String C3PARAM_CONCERT_ADDRESS_DEFAULT = "rs232a:com1,9600,7,e,1,n";
	final static String C3PARAM_CONCERT_PROTOCOL = "jc3api.concert.protocol";
	/**
	 * Written as a literal rather than as C3PARAM_CONCERT_PROTOCOL_E, so the two must be kept
	 * equal by hand.
	 */
	final static String C3PARAM_CONCERT_PROTOCOL_DEFAULT = "E";
	final static String C3PARAM_CONCERT_PROTOCOL_6 = "6";
	final static String C3PARAM_CONCERT_PROTOCOL_5 = "5";
	final static String C3PARAM_CONCERT_PROTOCOL_E = "E";
	final static String C3PARAM_CONCERT_PROTOCOL_E_EXT = "E+";
	/**
	 * Accepted protocol values; "E+" is listed alongside "E" as a separate value.
	 */
	final static String[] C3PARAM_CONCERT_PROTOCOL_VALUES = { C3PARAM_CONCERT_PROTOCOL_5, C3PARAM_CONCERT_PROTOCOL_6, C3PARAM_CONCERT_PROTOCOL_E, C3PARAM_CONCERT_PROTOCOL_E_EXT };
	final static String C3PARAM_CONCERT_TIMEOUT = "jc3api.concert.timeout";
	final static String C3PARAM_CONCERT_TIMEOUT_DEFAULT = "180000";
	
	// for PCL
	// PCLDLL stand for PCL component
	final static String C3PARAM_PCLDLL_COMPONENT = "jc3api.pcldll.component";
	final static String C3PARAM_PCLDLL_COMPONENT_DEFAULT = "PCLService";
	final static String C3PARAM_PCLDLL_PATH = "jc3api.pcldll.path";
	/**
	 * This default is a Windows path only; no Linux default is defined for the PCL component.
	 */
	final static String C3PARAM_PCLDLL_PATH_DEFAULT = "C:\\Program Files\\SDK30\\Add-on PCL for Windows 1.02\\Bin\\WinXP\\x86";
	final static String C3PARAM_PCLLOG_ENABLED = "jc3api.pcllog.enabled";
	final static String C3PARAM_PCLLOG_ENABLED_DEFAULT = "false";
	final static String C3PARAM_PCLCONNECT_METHOD = "jc3api.pclconnect.method";
	final static String C3PARAM_PCLCONNECT_METHOD_POLLING = "polling";
	final static String C3PARAM_PCLCONNECT_METHOD_EVENT = "event";
	final static String C3PARAM_PCLCONNECT_METHOD_DEFAULT = C3PARAM_PCLCONNECT_METHOD_POLLING;
	/**
	 * Polling is the default of the two connect methods.
	 */
	final static String[] C3PARAM_PCLCONNECT_METHOD_VALUES = { C3PARAM_PCLCONNECT_METHOD_POLLING, C3PARAM_PCLCONNECT_METHOD_EVENT };
	final static String C3PARAM_PCLPAIRING_FILE = "jc3api.pclpairing.file";
	final static String C3PARAM_PCLPAIRING_FILE_DEFAULT = "pairing_addr.txt";
	// TCP port of the PCL bridge
	final static String C3PARAM_PCLBRIDGE_TCPPORT = "jc3api.pclbridge.tcpport";
	final static String C3PARAM_PCLBRIDGE_TCPPORT_DEFAULT = "9518";
	final static String C3PARAM_PCL_STARTBEFORE = "jc3api.pcl.startbefore";
	final static String C3PARAM_PCL_STARTBEFORE_DEFAULT = "false";
	final static String C3PARAM_PCL_STARTBEFORE_POSDISPLAY = "jc3api.pcl.startbefore.posdisplay";
	final static String C3PARAM_PCL_STARTBEFORE_POSDISPLAY_DEFAULT = "ETABLISSEMENT COMMUNICATION";
	final static String C3PARAM_PCL_STARTBEFORE_POSDISPLAY_ERR = "jc3api.pcl.startbefore.posdisplay.err";
	final static String C3PARAM_PCL_STARTBEFORE_POSDISPLAY_ERR_DEFAULT = "ECHEC ETABLISSEMENT COMMUNICATION";
	final static String C3PARAM_PCL_STOPAFTER = "jc3api.pcl.stopafter";
	final static String C3PARAM_PCL_STOPAFTER_DEFAULT = "false";
	final static String C3PARAM_PCL_STOPAFTER_POSDISPLAY = "jc3api.pcl.stopafter.posdisplay";
	final static String C3PARAM_PCL_STOPAFTER_POSDISPLAY_DEFAULT = "ARRET COMMUNICATION";
	final static String C3PARAM_PCL_STOPAFTER_POSDISPLAY_ERR = "jc3api.pcl.stopafter.posdisplay.err";
	final static String C3PARAM_PCL_STOPAFTER_POSDISPLAY_ERR_DEFAULT = "ECHEC ARRET COMMUNICATION";
	
	/**
	 * Read once, when the interface is first initialised; later changes to these system properties
	 * are not seen.
	 */
	final static String CWD = System.getProperty("user.dir");
	final static String FS = System.getProperty("file.separator");
	final static String LS = System.getProperty("line.separator");
	
	/** AXIS settings */
	final static String C3SETTINGS_AXIS = "3";
	/** All settings */
	final static String C3SETTINGS_ALL = "1";
	/** Terminal settings items */
	final static String C3SETTINGS_TERMINAL = "2";
	/** ECR settings items */
	final static String C3SETTINGS_ECR = "4";
	/** for Cheque settings */
	final static String C3SETTINGS_CHEQUE = "5";
	/** for TMS settings */
	final static String C3SETTINGS_TMS = "6";
	/** for ADS settings */
	final static String C3SETTINGS_ADS = "7";
	/** for C3 Config settings */
	final static String C3SETTINGS_C3CONFIG = "C";
	
	/** NET module return code : OK */
	public final static int C3NET_RET_OK                        = 0;
	/** NET module return code : KO */
	public final static int C3NET_RET_KO                        = 1;
	/** NET module return code : CONNECT TIMEOUT */
	public final static int C3NET_RET_CONNECT_TIMEOUT           = 2;
	/** NET module return code : CONNECT REFUSED */
	public final static int C3NET_RET_CONNECT_REFUSED           = 3;
	/** NET module return code : READ TIMEOUT */
	public final static int C3NET_RET_READ_TIMEOUT              = 4;
	/** NET module return code : WRITE TIMEOUT */
	public final static int C3NET_RET_WRITE_TIMEOUT             = 5;
	/** NET module return code : CONNECTION CLOSED BY PEER */
	public final static int C3NET_RET_CONN_CLOSEDBYPEER         = 6;
	/** NET module return code : CONN ABORTED BY PEER */
	public final static int C3NET_RET_CONN_ABORTEDBYPEER        = 7;
	/** NET module return code : CONN ACCEPTED NOT CONFIRMED */
	public final static int C3NET_RET_CONN_ACCEPTED_NOTCONFIRMED= 8;
	/** Padding for C3 NET responses */
	public final static int C3RSPN_C3NET_PADDING = 1024;
	
	/** value for PCS_SetKey to cancel PCL transaction */
	public final static int C3KEY_CANCELLATION = 'A';
	/** value for PCS_SetKey to correct in an entry */
	public final static int C3KEY_CORRECTION = 'E';
	/** value for PCS_SetKey no key to set to PCL */
	public final static int C3KEY_NOKEY     = 'C';
	/** value for PCS_SetKey to validate an entry */
	public final static int C3KEY_VALIDATION = 0x12;
	/** value for PCS_SetKey to set '0' to PCL */
	public final static int C3KEY_NUMERIC_0 = 0x30;
	/** value for PCS_SetKey to set '1' to PCL */
	public final static int C3KEY_NUMERIC_1 = 0x31;
	/** value for PCS_SetKey to set '2' to PCL */
	public final static int C3KEY_NUMERIC_2 = 0x32;
	/** value for PCS_SetKey to set '3' to PCL */
	public final static int C3KEY_NUMERIC_3 = 0x33;
	/** value for PCS_SetKey to set '4' to PCL */
	public final static int C3KEY_NUMERIC_4 = 0x34;
	/** value for PCS_SetKey to set '5' to PCL */
	public final static int C3KEY_NUMERIC_5 = 0x35;
	/** value for PCS_SetKey to set '6' to PCL */
	public final static int C3KEY_NUMERIC_6 = 0x36;
	/** value for PCS_SetKey to set '7' to PCL */
	public final static int C3KEY_NUMERIC_7 = 0x37;
	/** value for PCS_SetKey to set '8' to PCL */
	public final static int C3KEY_NUMERIC_8 = 0x38;
	/** value for PCS_SetKey to set '9' to PCL */
	public final static int C3KEY_NUMERIC_9 = 0x39;	

	/**
	 * Terminal key names as strings, separate from the int C3KEY_* codes passed to PCS_SetKey.
	 */
	final static String C3KEY_TERMINAL_VALIDATION = "VAL";
	final static String C3KEY_TERMINAL_F3 = "F3";
	final static String C3KEY_TERMINAL_F2 = "F2";
	final static String C3KEY_TERMINAL_F1 = "F1";
	final static String C3KEY_TERMINAL_DOT = ".";
	final static String C3KEY_TERMINAL_CORRECTION = "COR";
	final static String C3KEY_TERMINAL_CANCELLATION = "CAN";
	
	/** value for PCS_Display to wait no key */
	public final static int C3DSP_WAIT_NONE       = 0x00;
	/** value for PCS_Display to wait any key */
	public final static int C3DSP_WAIT_KEY        = 0x01;
	/** value for PCS_Display to wait 1 second just after display */
	public final static int C3DSP_WAIT_1SEC       = 0x02;
	/** value for PCS_Display to wait validation */
	public final static int C3DSP_WAIT_VAL        = 0x81;
	/** value for PCS_Display to wait announcement */
	public final static int C3DSP_WAIT_ANN        = 0x82;
	/** value for PCS_Display to wait correction */
	public final static int C3DSP_WAIT_COR        = 0x84;
	/** value for PCS_Display to wait validation then announcement (entry) */
	public final static int C3DSP_WAIT_VAL_ANN    = 0x83; // = C3DSP_WAIT_VAL | C3DSP_WAIT_ANN;
	/** value for PCS_Display to wait numeric entry */
	public final static int C3DSP_WAIT_NUM        = 0x88;
	/** value for PCS_Display to wait validation then announcement then correction */
	public final static int C3DSP_WAIT_VAL_ANN_COR = 0x87; // = C3DSP_WAIT_VAL_ANN | C3DSP_WAIT_COR;

}
