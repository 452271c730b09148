/*
 * Defines the string keys and one-byte codes that describe a scheduled TCM service action: what to
 * do, to which device, and when. Action codes and device codes are separate sets, so equal byte
 * values can appear in both.
 */
package com.jalmetro.constants;

/**
 * Constants for scheduled actions of the TCM service
 */
public interface ITCMServiceConsts
{	
	/**
	 * Each key's string value is identical to its constant name.
	 */
	public static final String SCHEDULED_ACTION = "SCHEDULED_ACTION";
	public static final String SCHEDULED_DEVICE = "SCHEDULED_DEVICE";
	public static final String SCHEDULED_TIME	= "SCHEDULED_TIME";
	
	/**
	 * Action codes run from 0x00 to 0x03, with 0x00 meaning no action.
	 */
	public static final byte ACTION_NOACTION   = 0x00;
	public static final byte ACTION_TURNON     = 0x01;
	public static final byte ACTION_TURNOFF    = 0x02;
	public static final byte ACTION_RESET      = 0x03;
	
	/**
	 * Device codes run consecutively from 0x01 to 0x10 with no gaps.
	 */
	public static final byte DEVICE_TCM			  = 0x01;
	public static final byte DEVICE_SCANNER       = 0x02;
	public static final byte DEVICE_PRINTER       = 0x03;
	public static final byte DEVICE_PHYSICALKEY   = 0x04;
	public static final byte DEVICE_LIGHT         = 0x05;
	public static final byte DEVICE_BAGGER        = 0x06;
	public static final byte DEVICE_EAS           = 0x07;
	public static final byte DEVICE_SENSORS       = 0x08;
	public static final byte DEVICE_SPEAKER       = 0x09;
	public static final byte DEVICE_FANS          = 0x0a;
	public static final byte DEVICE_ANDROID       = 0x0b;
	/**
	 * The four USB entries take the consecutive codes 0x0c through 0x0f.
	 */
	public static final byte DEVICE_USB_1		  = 0x0c;
	public static final byte DEVICE_USB_2		  = 0x0d;
	public static final byte DEVICE_USB_3		  = 0x0e;
	public static final byte DEVICE_USB_4		  = 0x0f;
	public static final byte DEVICE_AUDIO         = 0x10;
	
}
