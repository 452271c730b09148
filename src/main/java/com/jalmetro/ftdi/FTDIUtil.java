/*
 * Keeps the running frame index for board commands in SharedPreferences, and converts between hex
 * text and bytes. getAutoIncreaseIndexW hands out the stored index and advances it. storeNextIndex
 * resets it from the frame number of a reply. The two methods share one preference key and are
 * synchronized on the class, so a read-and-advance never interleaves with a reset.
 */
package com.jalmetro.ftdi;

import android.content.Context;
import android.content.SharedPreferences;

public class FTDIUtil
{
	private static final String PREF_NAME = "FTDIUtil";
	private static final String KEY_NEXT_INDEX = "NEXT_INDEX";
	/**
	 * Frame indexes from 0x8001 up carry firmware packs (TCMUpdateCommand.transmitData), so the
	 * auto-increased index wraps before it.
	 */
	private static final int INDEX_LIMIT = 0x8001;
	
	/**
	 * Next frame index as two big-endian bytes; the stored index moves on by one.
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized byte[] getAutoIncreaseIndexW(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Starts at 0 when nothing has been stored yet.
		int index = pref.getInt(KEY_NEXT_INDEX, 0);
		// Wraps so that 0x8000 is followed by 0. apply updates the in-memory value at once and
		// writes to disk later.
		pref.edit().putInt(KEY_NEXT_INDEX, (index + 1) % INDEX_LIMIT).apply();
		// For example, index 0x1234 gives {0x12, 0x34} and 0x8000 gives {0x80, 0x00}.
		return new byte[] { (byte) ((index >> 8) & 0xFF), (byte) (index & 0xFF) };
	}
	
	/**
	 * After a reply with frame N, the next request continues with N + 1.
	 * 
	 * @param context
	 * @param frame
	 */
	public static synchronized void storeNextIndex(Context context, int frame)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// A reply with frame 0x8000 leaves 0 as the next index.
		pref.edit().putInt(KEY_NEXT_INDEX, (frame + 1) % INDEX_LIMIT).apply();
	}
	
	/**
	 * "8065" gives {0x80, 0x65}; an odd-length string reads as if it had a leading 0.
	 * 
	 * @param hex
	 * @return
	 */
	public static byte[] hexStringToByteArray(String hex)
	{
		if(hex.length() % 2 != 0)
		{
			hex = "0" + hex;
		}
		
		// An empty string gives an empty array.
		byte[] data = new byte[hex.length() / 2];
		for(int index = 0; index < data.length; index++)
		{
			// Any pair that is not hex digits throws NumberFormatException.
			data[index] = (byte) Integer.parseInt(hex.substring(2 * index, 2 * index + 2), 16);
		}
		return data;
	}
	
	public static String byteArrayToHexString(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for(byte b : data)
		{
			// The mask keeps negative bytes to two digits: (byte) 0x80 prints as "80", not a
			// sign-extended value.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
