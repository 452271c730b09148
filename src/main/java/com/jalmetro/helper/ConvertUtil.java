package com.jalmetro.helper;

public class ConvertUtil
{
	/**
	 * four byte integer to byte array
	 * 
	 * @param val
	 * @return
	 */
	public static byte[] integer2Bytes(int val)
	{
		// Big-endian: 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}, the order bytes2Integer reads
		// back.
		byte[] ret = new byte[4];
		
		/// big-endian
		ret[0] = (byte) ((val >> 24) & 0xFF);
		ret[1] = (byte) ((val >> 16) & 0xFF);
		ret[2] = (byte) ((val >> 8) & 0xFF);
		ret[3] = (byte) ((val >> 0) & 0xFF);
		
		return ret;
	}
	
	/**
	 * Byte array to four byte integer
	 * 
	 * @param bytes
	 * @param offset	bytes's offset to start to parse
	 * @return
	 */
	public static long bytes2Integer(byte[] bytes, int offset)
	{
		long val = 0;
		
		// If fewer than four bytes remain after offset, the exception is caught and the bytes read
		// so far are returned.
		try
		{
			val |= ((0xFF & bytes[offset + 0]) << 24);
			val |= ((0xFF & bytes[offset + 1]) << 16);
			val |= ((0xFF & bytes[offset + 2]) << 8);
			val |= ((0xFF & bytes[offset + 3]) << 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return val;
	}
}
