/*
 * Reads whole files into byte arrays and renders bytes as uppercase hex through FTDIUtil.
 */
package com.jalmetro.helper;

import com.jalmetro.ftdi.FTDIUtil;

import java.io.File;
import java.nio.file.Files;

public class EloHelper
{
	/**
	 * Whole content of the file, or null when it can't be read.
	 * 
	 * @param path
	 * @return
	 */
	public static byte[] readFromStorage(String path)
	{
		try
		{
			return Files.readAllBytes(new File(path).toPath());
		}
		catch(Exception e)
		{
			// Any failure, a missing file included, is printed and turns into a null result that
			// callers must check.
			e.printStackTrace();
		}
		return null;
	}
	
	public static String toHexString(byte[] data)
	{
		return FTDIUtil.byteArrayToHexString(data);
	}
}
