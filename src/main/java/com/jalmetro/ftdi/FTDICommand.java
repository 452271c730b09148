package com.jalmetro.ftdi;

import android.content.Context;

public class FTDICommand
{
	private static final String TAG = FTDICommand.class.getSimpleName();
	
	/// Command header and framing
	public static final byte[] FTDI_HEADER_PROTOCOL = { 0x7E };
	public static final int FTDI_HEADER_PROTOCOL_LENGTH = FTDI_HEADER_PROTOCOL.length;
	/**
	 * The header is the protocol byte, two length bytes and a header checksum: 1 + 3 = 4 bytes.
	 */
	public static final int FTDI_HEADER_LENGTH = FTDI_HEADER_PROTOCOL_LENGTH + 3;
	/**
	 * A command is at least 9 bytes: the header, main and sub command, two frame bytes and the
	 * trailing checksum.
	 */
	public static final int FTDI_COMMAND_MIN_LENGTH = FTDI_HEADER_LENGTH + 5;
	
	//Byte Index of fields
	public static final int FTDI_DATALENGTH_INDEX = FTDI_HEADER_PROTOCOL_LENGTH;	
	public static final int FTDI_MAINCMD_INDEX = FTDI_HEADER_LENGTH;
	public static final int FTDI_SUBCMD_INDEX = FTDI_HEADER_LENGTH + 1;
	public static final int FTDI_FRAME_INDEX = FTDI_HEADER_LENGTH + 2;
	/**
	 * The payload starts at 8, after the two frame bytes at 6 and 7.
	 */
	public static final int FTDI_DATASTART_INDEX = FTDI_HEADER_LENGTH + 4;
	public static final int FTDI_SUCCESS_INDEX = FTDI_HEADER_LENGTH + 4;	/// For SUCCESS response, it will contain a status byte as payload
	
	/**
	 * Generate command with auto increased frame index, we should choose this whenever possible
	 * 
	 * @param mainCmd
	 * @param subCmd
	 * @param extra
	 * @return
	 */
	public static byte[] generateCommand(Context context, byte mainCmd, byte subCmd, byte[] extra)
	{
		byte[] frame = FTDIUtil.getAutoIncreaseIndexW(context);
		return generateCommand(mainCmd, subCmd, extra, frame);
	}
	
	/**
	 * Generate command with manually defined frame index, don't choose this unless you have specific reason
	 * 
	 * @param mainCmd
	 * @param subCmd
	 * @param extra
	 * @return
	 */
	public static byte[] generateCommand(byte mainCmd, byte subCmd, byte[] extra, int index)
	{
		byte[] frame = FTDIUtil.hexStringToByteArray(Integer.toHexString(index));
		return generateCommand(mainCmd, subCmd, extra, frame);
	}
	
	/**
	 * Calculate sum of bytes value
	 * 
	 * @param data
	 * @param startIndex   zero-based index
	 * @param endIndex     exclusive end index
	 * @return
	 */
	public static byte checksum(byte[] data, int startIndex, int endIndex)
	{
		// The sum wraps modulo 256 in a byte; for example, a header of 0x7E, 0x00, 0x07 gives
		// 0x85.
		byte ret = 0x00;
		if(startIndex < 0)
		{
			startIndex = 0;
		}
		
		if(endIndex > data.length)
		{
			endIndex = data.length;
		}
		
		for(int index = startIndex; index < endIndex; index++)
		{
			ret += data[index];
		}
		
		return ret;
	}
		
	/**
	 * Generate command to be sent to FTDI devices
	 * 
	 * @param mainCmd
	 * @param subCmd
	 * @param extra
	 * @return
	 */
	private static byte[] generateCommand(byte mainCmd, byte subCmd, byte[] extra, byte[] frame)
	{
		int extraLength = (extra != null) ? extra.length : 0;
		// There are five fixed data bytes: main, sub, two frame bytes and the checksum. Three
		// extra bytes make dataLength 8 and a 12-byte command.
		int dataLength  = 5 + extraLength;
		int cmdLength   = FTDI_HEADER_LENGTH + dataLength; 
		byte[] cmd = new byte[cmdLength];
		
		int index = 0;
		
		/// Header
		for(index = 0; index < FTDI_HEADER_PROTOCOL_LENGTH; index++)
		{
			cmd[index] = FTDI_HEADER_PROTOCOL[index];
		}
		
		cmd[index++] = (byte) ((dataLength >> 8) & 0xFF);			/// hi byte
		cmd[index++] = (byte) ((dataLength >> 0) & 0xFF);           /// lo byte
		// The header checksum covers only the protocol byte and both length bytes, so it must be
		// written after them.
		cmd[index++] = checksum(cmd, 0, FTDI_HEADER_PROTOCOL_LENGTH + 2);
		cmd[index++] = (byte) mainCmd;
		cmd[index++] = (byte) subCmd;
		
		/// frame index
		if(frame != null && frame.length == 1){
			cmd[index++] = 0x00;
			cmd[index++] = frame[0];
		} else if(frame != null && frame.length == 2) {
			cmd[index++] = frame[0];
			cmd[index++] = frame[1];
		}
		
		if(extra != null)
		{
			System.arraycopy(extra, 0, cmd, 4 + FTDI_HEADER_LENGTH, extraLength);
		}
		
		/// checksum
		cmd[cmdLength - 1] = checksum(cmd, FTDI_HEADER_LENGTH, cmdLength - 1);
				
		return cmd;
	}
}
