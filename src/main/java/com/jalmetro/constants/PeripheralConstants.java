package com.jalmetro.constants;

/**
 * Each nested class is its own namespace, and constants with the same name differ between them, so
 * a status only means something against its own peripheral's constants.
 */
public class PeripheralConstants
{
	public static class Printer
	{
		/// keys of parameters for printer's configuration
		public static final String PRT_CFG_KEY_WIDTH_MODE 	   = "WIDTH_MODE";			
		
		/// values of parameters for printer's configuration
		public static final String PRT_CFG_VAL_WIDTH_MODE_58  = "WIDTH_MODE_58";		/// printing width is 58mm
		/**
		 * These are the values for the WIDTH_MODE key, compared as strings.
		 */
		public static final String PRT_CFG_VAL_WIDTH_MODE_80  = "WIDTH_MODE_80";		/// printing width is 80mm
		public static final String PRT_CFG_VAL_WIDTH_MODE_112 = "WIDTH_MODE_112";		/// printing width is 112mm
		
		/// The printer work status
		public static final int STATUS_OK_NEAR_PAPER = 1;
		/**
		 * Zero and positive statuses mean the printer is usable and negative ones are errors, so
		 * callers can test status >= 0.
		 */
		public static final int STATUS_OK            = 0;
		public static final int STATUS_ERR_PAPER     = -1;
		public static final int STATUS_ERR_EXPOSE    = -2;
		public static final int STATUS_ERR_OFFLINE   = -3;
		public static final int STATUS_ERR_BUSY      = -4;
		public static final int STATUS_ERR_UNKOWN    = -10;
		
		/// The printer alignment
		public static final int ALIGN_LEFT    = 0;
		public static final int ALIGN_CENTER  = 1;
		public static final int ALIGN_RIGHT   = 2;
		
		/// The printer language codepage
		public static final int LANG_zhCN   = 1;
		public static final int LANG_enUS   = 2;
		
		/// The separator line's type
		public static final int DASH_LINE   = 0;		/// dash line, '-'
		public static final int THIN_LINE   = 1;		/// thin line, '_' 
		public static final int THICK_LINE  = 2;		/// thick line, ===
		public static final int EMPTY_LINE  = 3;		/// empty line
	}
	
	public static class Scanner
	{
		/// keys of parameters for Scanner's configuration
		public static final String SCN_CFG_KEY_SCAN_FLAG 	            = "SCAN_FLAG";
		public static final String SCN_CFG_KEY_DE_DUPLICATION_INTERVAL  = "DE_DUPLICATION_INTERVAL";
		public static final String SCN_CFG_KEY_SCAN_HEADER     			= "SCAN_HEADER";
		public static final String SCN_CFG_KEY_SCAN_FOOTER     			= "SCAN_FOOTER";
		
		/// Values of parameters for Scanner's configuration
		/// Disable functions
		public static final int SCN_CFG_VAL_SCAN_FLAG_DISABLE_QR_CODE 	= 1;    // Disable QR_CODE
		/**
		 * Each flag is its own power of two, so several combine with OR into one SCAN_FLAG value:
		 * disabling QR code and EAN-13 gives 1 | 4 = 5, and all nine together give 511.
		 */
		public static final int SCN_CFG_VAL_SCAN_FLAG_DISABLE_EAN8  	= 2;    // Disable EAN-8
		public static final int SCN_CFG_VAL_SCAN_FLAG_DISABLE_EAN13  	= 4;    // Disable EAN-13
		public static final int SCN_CFG_VAL_SCAN_FLAG_DISABLE_CODE39   	= 8;    // Disable Code39
		public static final int SCN_CFG_VAL_SCAN_FLAG_DISABLE_CODE128   = 16;   // Disable Code128
		public static final int SCN_CFG_VAL_SCAN_FLAG_DISABLE_GS1	    = 32;   // Disable GS1
		public static final int SCN_CFG_VAL_SCAN_FLAG_DISABLE_UPC_A	    = 64;   // Disable UPC-A
		public static final int SCN_CFG_VAL_SCAN_FLAG_DISABLE_UPC_E	    = 128;  // Disable UPC-E
		public static final int SCN_CFG_VAL_SCAN_FLAG_DISABLE_WWW		= 256;  // Disable WWW
	}
	
	public static class Light
	{
		/// Status of Light
		public static final String STATUS_OFF  			= "OFF";
		/**
		 * Light states are strings, not ints like the printer's, so compare them with equals().
		 */
		public static final String STATUS_ON_BLUE   	= "ON_BLUE";		
		public static final String STATUS_ON_RED  		= "ON_RED";			
		public static final String STATUS_ON_YELLOW   	= "ON_YELLOW";
		public static final String STATUS_ON_GREEN   	= "ON_GREEN";
		public static final String STATUS_BLINK_BLUE 	= "BLINK_BLUE";
		public static final String STATUS_BLINK_RED 	= "BLINK_RED";
		public static final String STATUS_BLINK_YELLOW 	= "BLINK_YELLOW";
		public static final String STATUS_BLINK_GREEN 	= "BLINK_GREEN";
		public static final String STATUS_BREATH_BLUE 	= "BREATH_BLUE";
		public static final String STATUS_BREATH_RED 	= "BREATH_RED";
		public static final String STATUS_BREATH_GREEN 	= "BREATH_GREEN";
		public static final String STATUS_ERR_OFFLINE   = "ERR_OFFLINE";	/// The Light has been offline, maybe it has been disconnected from device
		public static final String STATUS_ERR_UNKOWN    = "ERR_UNKOWN";		/// An unknown exception is happened, needs further investigating
	}
	
	public static class PhysicalKey
	{
		/// Type of Key
		public static final int KEY_TYPE_HELP 		= 1;
		
		/// Status of Key
		public static final String STATUS_OFF  			= "OFF";
		/**
		 * The OFF and ERR strings are the same as Light's, so a bare status string does not tell
		 * which peripheral it came from.
		 */
		public static final String STATUS_ON   			= "ON";			
		public static final String STATUS_BLINK 		= "BLINK";			
		public static final String STATUS_ERR_OFFLINE   = "ERR_OFFLINE";	/// The Key has been offline, maybe it has been disconnected from device
		public static final String STATUS_ERR_UNKOWN    = "ERR_UNKOWN";		/// An unknown exception is happened, needs further investigating
	}
	
	public static class Bagger
	{
		/// Position
		public static final int POSITION_ONE   			= 1;			
		public static final int POSITION_TWO   			= 2;			
		
		/// Status of Bagger
		public static final int STATUS_ERR_OFFLINE  	= -3;
		public static final int STATUS_ERR_UNKOWN   	= -2;
		public static final int STATUS_ERR_EXPOSE		= -1;		
		/**
		 * Here 0 is a bag error and OK is 1, unlike Printer where 0 is OK.
		 */
		public static final int STATUS_ERR_BAG			= 0;
		public static final int STATUS_OK				= 1;		
	}
	
	public static class CashBox
	{
		/// Status of Cash box
		public static final int STATUS_ERR_OFFLINE  	= -3;
		public static final int STATUS_ERR_UNKOWN   	= -2;
		public static final int STATUS_ERR_EXPOSE		= -1;		
		/**
		 * OK is 0 again, while the error codes match Bagger's.
		 */
		public static final int STATUS_OK				= 0;		
	}
	
	public static class Sensor
	{
	}
	
}
