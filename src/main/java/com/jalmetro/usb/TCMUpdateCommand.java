package com.jalmetro.usb;

import android.content.Context;

import com.jalmetro.ftdi.FTDICommand;

/** 
 * Commands to the TCM for spi, used to update the tcm application on spi Flash.
*/
class TCMUpdateCommand{
	
	/* main command for spi. */
	public final static byte MAINCMD_SPI = 0x02;
	
    /* Command for update Flash,include sub command. */
     public final static byte CMD_FLASH = (byte) 0x81;
    /* update sub-command. */
    public final static byte SUBCMD_GET_VERSION = 0x04;
    /**
     * MAINCMD_SPI has the same value, 0x02, as MAINCMD_SCHEDULETASK, so only sub-commands 0x04 to
     * 0x07 tell update requests apart.
     */
    public final static byte SUBCMD_BEGIN_UPDATE = 0x05;
    public final static byte SUBCMD_STOP_UPDATE = 0x06;
    public final static byte SUBCMD_TRANSMIT = 0x07;
    
    /*update stage indicate subcmd*/
    public static final byte SUB_CMD_FLASH_PACK_DONE = (byte)0x0A; 
    public static final byte SUB_CMD_FLASH_WRITE_DONE = (byte)0x0B;
    public static final byte SUB_CMD_FLASH_ERASE_DONE = (byte)0x0C;
    
    
    /**get version,begin update,stop update,transmit app data
     */
    
    public static byte[] getVersion(Context context){
		return FTDICommand.generateCommand(context,MAINCMD_SPI,SUBCMD_GET_VERSION,null);
    }
    
    public static byte[] beginUpdate(Context context){
		return FTDICommand.generateCommand(context,MAINCMD_SPI, SUBCMD_BEGIN_UPDATE, null);
    }
    public static byte[] completeUpdate(Context context){
		return FTDICommand.generateCommand(context,MAINCMD_SPI,SUBCMD_STOP_UPDATE,null);
    }
    /**
     * Unlike the other builders, this takes no Context and passes the length separately. For a
     * length of 100 (0x64), the value sent is 0x8065.
     */
    public static byte[] transmitData(byte[] buffer,int length){
    	/* the value is sent offset by 0x8001 */
    	length +=0x8001;
		return FTDICommand.generateCommand(MAINCMD_SPI,SUBCMD_TRANSMIT, buffer, length);
    
    }
    
}
