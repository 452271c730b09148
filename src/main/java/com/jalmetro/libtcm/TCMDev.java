package com.jalmetro.libtcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.jalmetro.service.TCMService;
import com.jalmetro.usb.EloTCM_FTDI_Device;
import com.jalmetro.usb.EloUsbDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Owns one TCM FTDI device and the TCMService built over its device list.
 */
public class TCMDev
{
	//////////////////////////////////////////////////////////////
	/// Constants
	//////////////////////////////////////////////////////////////
	private static final String INTENT_PERMISSION = "com.elo.sdk.USB_PERMISSION";  /// 애플리케이션의 USB 권한을 위해 정의된 인텐트
 
	//////////////////////////////////////////////////////////////
	/// Variables
	//////////////////////////////////////////////////////////////
	private Context _context 		  = null;           
	private UsbManager _usbManager 	  = null;					/// android usb manager 
	private IntentFilter _intentFilter= null;					/// intent filter 설정    
                                                                
	private EloTCM_FTDI_Device _tcmDevice; 						/// TCM FTDI device implementation
	private TCMService _tcmService;								/// TCM device service
		
	//////////////////////////////////////////////////////////////
	/// Public functions
	//////////////////////////////////////////////////////////////
	public TCMDev(Context context)
	{
		////// Retrieve application context
		_context = context.getApplicationContext();
				
		////// USB Manager to enumerate the different USB devices
		_usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
		
		////// FTDI device implementation
		_tcmDevice = new EloTCM_FTDI_Device();
		// No USB device is attached until open() finds a permitted one.
		_tcmDevice.setUsbDevice(null);
		_tcmDevice.setUsbManager(_usbManager);
		_tcmDevice.setContext(_context);
		
		////// TCM service
		ArrayList<EloUsbDevice> devs = _tcmDevice.getDevices();
		for(EloUsbDevice dev : devs)
		{
			dev.setContext(_context);
		}
		
		// The service receives the device list at construction, before any device is open.
		_tcmService = new TCMService(_context, devs);
	}
	
	public TCMService getService()
	{
		return _tcmService;
	}

	public void open()
	{                                               
		/// Enumerate connected USB devices
		HashMap<String, UsbDevice> map = _usbManager.getDeviceList();
		Collection<UsbDevice> collection =  map.values(); 
                                                                     
		/// iterate through the connected usb devices
		for (UsbDevice device : collection)
		{
			// Every matching device is passed to openDevice; with several, each permitted one
			// replaces the previous one on the same _tcmDevice.
			if (_tcmDevice.isInstance(device))
			{                                                   
				openDevice(device);
			} 
		}
	}
	
	public void close()
	{                                               
		/// Close device
		closeDevice();                                              
	}

	public boolean isOpen()
	{
		return _tcmDevice.isOpened();
	}
	
	//////////////////////////////////////////////////////////////
	/// Private functions
	//////////////////////////////////////////////////////////////
	private void openDevice(UsbDevice device)
	{
		///// check if we have the permission to talk with the device  
		if (!_usbManager.hasPermission(device))
		{
			// Without permission the device is only requested, not opened; open() has to run again
			// once permission is granted.
			checkDevicesPermission(device);                                                                    
		}
		else
		{
			// The USB device must be set before openDevice(), and online is signalled only if
			// opening succeeds.
			_tcmDevice.setUsbDevice(device);
			if(_tcmDevice.openDevice())
				_tcmDevice.onDeviceOnline();
		}
	}	

	private void closeDevice()
	{
		if(_tcmDevice != null)
		{
			// Offline is signalled after the device is closed and cleared, even if it was never
			// opened.
			_tcmDevice.closeDevice();
			_tcmDevice.setUsbDevice(null);
			_tcmDevice.onDeviceOffline();
		}                                                      
	}

	/**
	 * Request application's USB device permission 
	 * 
	 * @param device
	 */
	private void checkDevicesPermission(UsbDevice device)
	{ 
		/// create a intent and request permission for this device                                                         
		PendingIntent permissionIntent = PendingIntent.getBroadcast(_context, 0, new Intent(INTENT_PERMISSION), 0);
		// The answer arrives as a broadcast with the INTENT_PERMISSION action.
		_usbManager.requestPermission(device, permissionIntent);
	}
}
