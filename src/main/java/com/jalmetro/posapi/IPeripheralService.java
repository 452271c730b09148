/*
 * Declares the entry point to the peripheral API. It reports an int API version and has one getter
 * each for the printer, light, scanner and TCM service interfaces.
 */
package com.jalmetro.posapi;

import com.jalmetro.posapi.light.ILightService;
import com.jalmetro.posapi.printer.IPrinterService;
import com.jalmetro.posapi.scaner.IScannerService;
import com.jalmetro.posapi.tcm.ITCMService;

public interface IPeripheralService {
    public int getApiVersion();
    public IPrinterService getPrinterService();
    public ILightService getLightService();
    public IScannerService getScannerService();
    public ITCMService getTCMService();
}
