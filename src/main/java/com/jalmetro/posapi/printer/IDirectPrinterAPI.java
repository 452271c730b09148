/*
 * Declares a printer job API bracketed by beginTranscation and endTranscation, and endTranscation
 * returns an int. Between them, add calls set alignment, line spacing, text size, bold and
 * underline, and feed by lines or dots. Other add calls insert text, QR codes, barcodes, bitmaps,
 * raw command bytes and a cut.
 */
package com.jalmetro.posapi.printer;

import android.graphics.Bitmap;

public interface IDirectPrinterAPI {
    public void beginTranscation();

    public void addTextAlignLeft();
    public void addTextAlignRight();
    public void addTextAlignCenter();

    public void addLineSpace(int space);

    public void addText(String text);

    public void addTextSize(int size);
    public void addTextBold();
    public void addTextBoldCancel();
    public void addUnderLineOn();
    public void addUnderLineOff();

    public void addFeedLine(int line);
    public void addFeedDots(int dots);
    public void addQRCode(String text, int correction, int size);
    public void addBarcode(String text, int style, int height);
    public void addImage(Bitmap bitmap, int nWidth, int nMode);
    public void addCommand(byte[] btCmd);
    public void addCut();
    public int endTranscation();

}
