/*
 * Shared debug logger whose bit-mask level decides where output goes: bit 0 sends text lines to a
 * file, bit 1 sends them to logcat, and bit 2 writes byte or short sample data to files. Every
 * writer ends in one of the synchronized methods, which check mCDL and hand the work to LogUtil
 * with the current output directory. That directory defaults to a folder named after manufacturer
 * and model under external storage, and setDebugOutputDir can replace it.
 */
package com.landicorp.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class Logger implements ICommDebug {

    /**
     * Starts at 0, so nothing is logged until a bit is set; for example 0b011 logs text to both
     * file and logcat but drops sample data.
     */
    private int mCDL = 0;
    private File mOutputDir = null;

    private Logger() {

        String outputDirStr = "CommDebug_";

        outputDirStr += Build.MANUFACTURER;
        outputDirStr += "_" + Build.MODEL;

        File sdCardSystemRootDir = Environment.getExternalStorageDirectory();
        mOutputDir = new File(sdCardSystemRootDir.getPath()+File.separator+outputDirStr);

        LogUtil.mkdirs(mOutputDir);
    }
	

	@Override
	public synchronized boolean setDebugLevel(int cdl) {
		// Any int is accepted; only the lowest three bits are ever tested.
		mCDL = cdl;
		return true;
	}
	
	@Override
	public synchronized int getCurrentDebugLevel() {
		return mCDL;
	}
	
	@Override
	public synchronized boolean setDebugOutputDir(String debugDir) {
		File temp = new File(debugDir);
		if(LogUtil.mkdirs(temp)){
			// The directory changes only when it exists or could be made; otherwise the old one
			// stays.
			mOutputDir = temp;
			return true;
		} else return false;
	}
	
	@Override
	public String getCurrentDebugOutputDir() {
		return mOutputDir.getAbsolutePath();
	}
	
    private static Logger mInstanceLogger = null;
    public static Logger shareInstance() {
        // Created lazily on the first call and reused after that.
        if(mInstanceLogger == null) mInstanceLogger = new Logger();
        return mInstanceLogger;
    }
	
    public void writeLog (String inWhat) {
        // Here "StrDebugLog.txt" serves as both the file name and the logcat tag.
        writeLog("StrDebugLog.txt", inWhat);
    }

    public synchronized void writeLog (String byWho, String inWhat) {

        Date date = new Date();
        String byString = date.toLocaleString();

        if((mCDL & 0b001) != 0) {
            // byWho is passed as the file name and the timestamp as the bracketed tag inside the
            // line.
            LogUtil.writeLog(mOutputDir.getAbsolutePath(), byWho, byString, inWhat);
        }

        if((mCDL & 0b010) != 0) {
            if(byWho == null) {
                // With no name, the timestamp is used as the logcat tag.
                Log.d(byString, inWhat);
                return;
            }

            // The first letter of the name selects the logcat level (I/W/E, else debug)
            switch (byWho.getBytes()[0]) {
                // Upper and lower case are both matched, so a tag "error" goes to Log.e, and
                // "StrDebugLog.txt" falls through to Log.d.
                case 73:
                case 105:
                    Log.i(byWho, inWhat);
                    break;
                case 87:
                case 119:
                    Log.w(byWho, inWhat);
                    break;
                case 69:
                case 101:
                    Log.e(byWho, inWhat);
                    break;
                default:
                    Log.d(byWho, inWhat);
            }
        }
    }

    public void writeLog(byte[] byteArray) {
        // Raw samples go to AudioLog.pcm and are appended, not overwritten.
        writeLog("AudioLog.pcm", byteArray);
    }

    public void writeLog(String fileName, short[] byteArray) {
        writeLog(fileName, byteArray, true);
    }

    public void writeLog(String fileName, byte[] byteArray) {
        writeLog(fileName, byteArray, true);
    }

    public synchronized void writeLog(String fileName, short[] byteArray, boolean apnend) {
        if((mCDL & 0b100) != 0) {
            // Written only when bit 2 of the level is set; the shorts are converted to bytes by
            // LogUtil.
            LogUtil.writeLog(mOutputDir.getAbsolutePath(), fileName, byteArray, apnend);
        }
    }

    public synchronized void writeLog(String fileName, byte[] byteArray, boolean apnend) {
        if((mCDL & 0b100) != 0) {
            LogUtil.writeLog(mOutputDir.getAbsolutePath(), fileName, byteArray, apnend);
        }
    }
}
