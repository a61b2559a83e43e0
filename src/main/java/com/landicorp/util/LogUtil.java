/*
 * Makes sure a directory exists, then appends tagged text lines or writes raw sample data to a
 * file inside it. mkdirs is the shared check behind setOutputDir and both writers. The writers
 * take their directory path on every call instead of using the stored outputDir. The private
 * constructor builds a default folder named after brand and model under external storage, while
 * setOutputDir replaces outputDir only when the new path ends up as a directory.
 */
package com.landicorp.util;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtil {
    private static LogUtil instance = null;
    private static File outputDir = null;

    /**
     * The folder name has the form CommDebug_<brand>_<model>, so brand "acme" and model "X1" give
     * "CommDebug_acme_X1".
     */
    private LogUtil() {
        String outputDirStr = "CommDebug_";

        outputDirStr += Build.BRAND;
        outputDirStr += "_" + Build.MODEL;
        
        File sdCardSystemRootDir = Environment.getExternalStorageDirectory();
        outputDir = new File(sdCardSystemRootDir.getPath()+File.separator+outputDirStr);

        if(!outputDir.exists()) {
            outputDir.mkdirs();
            try {
                outputDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only if dir is a directory after the attempt; a null argument gives false, and
     * so does a path taken by a regular file, because mkdirs cannot turn it into a directory.
     */
    public static boolean mkdirs(File dir) {
        if(dir != null) {
            if(!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            if(dir.isDirectory()) return true;
            else return false;
        }
        return false;
    }

    public static boolean setOutputDir(String outputDirStr) {
        File temp = new File(outputDirStr);
        // If the directory cannot be made, outputDir keeps its previous value and the call returns
        // false.
        if(mkdirs(temp)) {
            outputDir = temp;
            return true;
        } else  return  false;
    }

    public static void writeLog (String outputDirStr, String fileName, String byWho, String inWhat) {
        File dir, f;
        FileWriter fw;

        dir = new File(outputDirStr);

        if(mkdirs(dir)) {
            f = new File(dir.getPath()+File.separator+fileName);
            try {
                // createNewFile returns false for an existing file and leaves its content alone,
                // so the write below appends to it.
                f.createNewFile();
                try {
                    fw = new FileWriter(f, true);
                    try {
                        fw.write("["+byWho+"] : "+inWhat+"\r\n");
                    } finally {
                        fw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // If the file cannot be created, the write is skipped after the stack trace is
                // printed.
                return;
            }
        } else  return;
    }

    public static void writeLog(String outputDirStr, String fileName, short[] data, boolean apnend) {
        // The shorts are turned into bytes by StringUtil, then the byte writer does the rest.
        writeLog(outputDirStr, fileName, StringUtil.shortArrayToByteArray(data), apnend);
    }

    public static void writeLog(String outputDirStr, String fileName, byte[] data, boolean apnend) {
        File f, dir;

        dir = new File(outputDirStr);

        if(mkdirs(dir)) {
            f = new File(dir.getPath()+File.separator+fileName);
            try {
                if(!f.exists() || !f.isFile()) f.createNewFile();
                try {
                    // apnend false overwrites the file; errors while writing are dropped silently,
                    // while a failure to create the file is printed.
                    DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f, apnend)));
                    try {
                        dos.write(data);
                    } finally {
                        dos.close();
                    }
                } catch (Exception e) {
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else return;
    }
    
}
