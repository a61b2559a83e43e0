/*
 * Appends text lines and raw bytes to files in one folder under external storage, and reads such a
 * file back whole. The shorter writers add a timestamp tag or a default file name and pass on to
 * the longest forms, which build the paths, create the folder and file when the folder is missing,
 * then write. Every I/O failure is caught and ignored, so callers get no sign that a write was
 * lost.
 */
package com.landicorp.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LogFile {
	/**
	 * Folder name relative to the external storage root, used by every read and write here.
	 */
	private static String logFolder = new String("LogOfSwipJar");
	
	public LogFile() {
		
	}
	
	public static void writeLog (String inWhat) {
		Date date = new Date();
		// The local date-time string becomes the bracketed tag of the line.
		writeLog(date.toLocaleString(), inWhat);
	}
	
	public static void writeLog (String byWho, String inWhat) {
		writeLog("StringLog.txt", byWho, inWhat);
	}
	
	public static void writeLog (String fileName, String byWho, String inWhat) {
		File sdCardSystemRootDir, folder, file;
		FileWriter fw;
		
		sdCardSystemRootDir = Environment.getExternalStorageDirectory();
		folder = new File(sdCardSystemRootDir.getPath()+File.separator+logFolder);
		file = new File(sdCardSystemRootDir.getPath()+File.separator+logFolder+File.separator+fileName);
		
		// The file is only created here when the folder is missing; if the folder exists,
		// FileWriter in append mode creates the file on its own.
		if(!folder.exists()) {
			@SuppressWarnings("unused")
			boolean result = folder.mkdirs();
			@SuppressWarnings("unused")
			boolean created;
			try {
				created = file.createNewFile();
			} catch (IOException e) {
			}
		}
	
		try {
			fw = new FileWriter(file, true);
			try {
				// Each entry is one line of the form "[tag] : text" ended by CR LF.
				fw.write("["+byWho+"] : "+inWhat+"\r\n");
			} finally {
				fw.close();
			}
		} catch (IOException e) {
		}              
	}

	public static void writeLog(byte[] byteArray) {
		Date date = new Date();
		// The name joins getMonth (0-based), getDay (day of week, 0 to 6) and getHours with no
		// separators, so month index 2, day 5 and hour 14 give "byteLog2514".
		writeLog("byteLog"+date.getMonth()+date.getDay()+date.getHours(), byteArray);
	}
	
	public static void writeLog(String fileName, byte[] byteArray) {
		writeLog(fileName, byteArray, true);
	}
	
	public static void writeLog(String fileName, byte[] byteArray, boolean apnend) {
		File sdCardSystemRootDir, folder, file;
		
		sdCardSystemRootDir = Environment.getExternalStorageDirectory();
		folder = new File(sdCardSystemRootDir.getPath()+File.separator+logFolder);
		file = new File(sdCardSystemRootDir.getPath()+File.separator+logFolder+File.separator+fileName);
		
		if(!folder.exists()) {
			@SuppressWarnings("unused")
			boolean result = folder.mkdirs();
			@SuppressWarnings("unused")
			boolean created;
			try {
				created = file.createNewFile();
			} catch (IOException e) {
			}
		}
	
		try {
			// With apnend false the existing file is truncated and replaced by byteArray.
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, apnend)));
			try {
				dos.write(byteArray);
			} finally {
				dos.close();
			}
		} catch (Exception e) {
		}              
	}
	
	public static byte[] readLog(String fileName) {
		File sdCardSystemRootDir, file;
		
		sdCardSystemRootDir = Environment.getExternalStorageDirectory();
		file = new File(sdCardSystemRootDir.getPath()+File.separator+logFolder+File.separator+fileName);
		
		// A missing file yields null, as does any failure to open or read it.
		if(!file.exists())
			return null;
		else {
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(file);
				try {
					// The buffer is sized from the file length and filled by a single read call.
					byte[] data = new byte[(int) file.length()];
					inStream.read(data);
					return data;
				} finally {
					inStream.close();
				}
			} catch (FileNotFoundException e1) {
				return null;
			} catch (IOException e1) {
				return null;
			} 
		}
	}
	
}
