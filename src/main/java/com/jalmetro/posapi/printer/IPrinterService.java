/*
 * Declares how a client registers status and finish receivers and obtains the IPrinterAPI used to
 * build print jobs.
 */
package com.jalmetro.posapi.printer;

public interface IPrinterService {

    public void registerStatusListener(PrinterStatusReceiver receiver);

    public void registerFinishListener(PrinterFinishReceiver receiver);

    public IPrinterAPI getPrinter();
}
