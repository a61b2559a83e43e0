package com.landicorp.util;

/**
 * Debug output control of the communication library.
 */
public interface ICommDebug {
    /**
     * @param cdl bit mask: 0b001 text file, 0b010 logcat, 0b100 binary files
     */
    public boolean setDebugLevel(int cdl);

    public int getCurrentDebugLevel();

    public boolean setDebugOutputDir(String debugDir);

    public String getCurrentDebugOutputDir();
}
