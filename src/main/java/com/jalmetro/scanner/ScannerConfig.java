package com.jalmetro.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalmetro.constants.PeripheralConstants;

/**
 * <p>Scanner flag and constants</p>
 *
 */
public class ScannerConfig {
    /**
     * Every setting below shares this SharedPreferences file, so renaming it loses all saved
     * values.
     */
    private static final String ScannerConfigName = "ScannerConfigName";

    /**
     * The flag reads as all bits clear when nothing is stored or the context is null.
     */
    private static final int DefaultScannerFlag = 0x00000000;
    private static final int DefaultScannerInterval = 1000;
    private static final String DefaultScannerHeader = "";
    private static final String DefaultScannerFooter = "";

    public static final int SCANNER_GAP = 2000;

    /**
     * <p>Get scanner flag from localStorage</p>
     * @param c : activity/context
     */
    public static int getScannerFlag(Context c){
        return getConfig(c, PeripheralConstants.Scanner.SCN_CFG_KEY_SCAN_FLAG, DefaultScannerFlag);

    }

    /**
     * <p>Set scanner flag to localStorage</p>
     * @param c : activity/context
     * @param newFlagData : newData
     */
    public static void setScannerFlag(Context c, int newFlagData){
        setConfig(c, PeripheralConstants.Scanner.SCN_CFG_KEY_SCAN_FLAG, newFlagData);
    }

    /**
     * <p>Get de-duplication interval from localStorage</p>
     * @param c : activity/context
     * @return return interval
     */
    public static long getScannerInterval(Context c){
        // The value is stored as an int and widened to long on read, and it defaults to 1000 when
        // unset.
        return getConfig(c, PeripheralConstants.Scanner.SCN_CFG_KEY_DE_DUPLICATION_INTERVAL, DefaultScannerInterval);
    }

    /**
     * <p>Set de-duplication interval to localStorage</p>
     * @param c : activity/context
     * @param newInterval newInterval
     */
    public static void setScannerInterval(Context c, long newInterval){
        // The value is narrowed to int for storage, so only the low 32 bits remain; for example,
        // 4294968296 is saved as 1000.
        setConfig(c, PeripheralConstants.Scanner.SCN_CFG_KEY_DE_DUPLICATION_INTERVAL, (int)newInterval);
    }


    /**
     * <p>get scanner user-define header data</p>
     * @param c : activity/context
     * @return : returne scanner header string
     */
    public static String getScannerHeader(Context c){
        return getConfig(c, PeripheralConstants.Scanner.SCN_CFG_KEY_SCAN_HEADER, DefaultScannerHeader);
    }

    /**
     * <p>Set scanner header data to localStorage</p>
     * @param c : activity/context
     * @param str : newString
     */
    public static void setScannerHeader(Context c, String str){
        setConfig(c, PeripheralConstants.Scanner.SCN_CFG_KEY_SCAN_HEADER, str);
    }

    /**
     * <p>get scanner user-define footer data</p>
     * @param c : activity/context
     * @return : returne scanner footer string
     */
    public static String getScannerFooter(Context c){
        return getConfig(c, PeripheralConstants.Scanner.SCN_CFG_KEY_SCAN_FOOTER, DefaultScannerFooter);
    }

    /**
     * <p>Set scanner footer data to localStorage</p>
     * @param c : activity/context
     * @param str : newString
     */
    public static void setScannerFooter(Context c, String str){
        setConfig(c, PeripheralConstants.Scanner.SCN_CFG_KEY_SCAN_FOOTER, str);
    }

    /**
     * Unlike the getters, this has no null check, so a null context throws. apply() updates memory
     * at once and writes to disk in the background.
     */
    private static void setConfig(Context c, String key, int ref){
        SharedPreferences pref = c.getSharedPreferences(ScannerConfig.ScannerConfigName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, ref);
        editor.apply();
    }

    /**
     * A null context yields the default without touching storage.
     */
    private static int getConfig(Context c, String key,int defaultVal){
        if( c == null ){
            return defaultVal;
        }
        SharedPreferences pref = c.getSharedPreferences(ScannerConfig.ScannerConfigName, Context.MODE_PRIVATE);
        return pref.getInt(key,defaultVal);
    }
    /**
     * The String overload uses the same file and the same asynchronous apply() as the int version.
     */
    private static void setConfig(Context c, String key, String ref){
        SharedPreferences pref = c.getSharedPreferences(ScannerConfig.ScannerConfigName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, ref);
        editor.apply();
    }

    /**
     * A null context yields the default without touching storage.
     */
    private static String getConfig(Context c, String key, String defaultVal){
        if( c == null ){
            return defaultVal;
        }
        SharedPreferences pref = c.getSharedPreferences(ScannerConfig.ScannerConfigName, Context.MODE_PRIVATE);
        return pref.getString(key,defaultVal);
    }
}
