/*
 * Declares the full printer job API, with the same beginTranscation and endTranscation bracket and
 * the same add calls as IDirectPrinterAPI. It adds column text in plain and auto-wrapping forms,
 * each taking width, alignment and text arrays, plus addTextWithoutEnter, left, right and
 * left-right placed text, a language choice, and normal, double and width-by-height sizes. It also
 * covers PDF data and horizontal lines, and a commit call takes a flag and returns an int.
 */
package com.jalmetro.posapi.printer;

import android.graphics.Bitmap;

public interface IPrinterAPI {
    public void beginTranscation();

    public void addTextAlignLeft();

    public void addTextAlignRight();

    public void addTextAlignCenter();

    public void addLineSpace(int space);

    public void addText(String text);
    public void addTexts(float[] widths, int[] aligns, String[] texts);
    public void addTextsAutoWrap(float[] widths, int[] aligns, String[] texts);

    public void addTextWithoutEnter(String text);

    public void addTextAtRight(String text);

    public void addTextAtLeft(String text);

    public void addTextLeftRight(String leftText, String rightText);

    public void addTextLang(int lang);

    public void addTextSizeNormal();

    public void addTextSizeDouble();

    public void addTextSize(int size);

    public void addTextSizeWidthHeight(int width, int height);


    public void addTextBold();

    public void addTextBoldCancel();

    public void addUnderLineOn();

    public void addUnderLineOff();

    public void addFeedLine(int line);

    public void addFeedDots(int dots);

    public void addQRCode(String text, int correction, int size);

    public void addBarcode(String text, int style, int height);

    public void addImage(Bitmap bitmap, int nWidth, int nMode);

    public void addPDF(byte[] data);

    public void addHorizontalLine(int yPosition);

    public void addCommand(byte[] btCmd);

    public void addCut();

    public int endTranscation();

    public int commit(int flag);
}
