package com.landicorp.emv.comm.api;

import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth link manager that pushes a firmware file to the device. It drives the command/reply
 * exchange with a condition variable and shared receive buffers.
 */
public class BluetoothManager extends CommunicationManagerBase {
    private boolean mOpenState = false;

    private boolean needWaitDataTimeout = true;

    /**
     * Outgoing command bytes. Every step clears and refills this one list before calling
     * downloadSendData, so it holds only the latest command.
     */
    private List<Byte> dataArray = new ArrayList<>();

    /**
     * Each command is followed by block(10000) and then close(). block returns when another thread
     * opens the variable, or after 10000 ms. close re-arms it so the next wait blocks again.
     */
    private ConditionVariable mDownLoadCondition = new ConditionVariable();

    private byte[] downloadRcvData = new byte[512];//用于接收下载数据。
    private int downloadRcvLen = 0;
    private boolean downloadFlag = false;
    private boolean downloadSendFramFlag = false;
    private DownloadCallback dlCallback = null;
    private DownloadCallback dlCallback_temp = null;
    /**
     * tempValue1 and tempValue2 pass the frame index and frame count into the progress thread. The
     * loop variable i is not effectively final, so the anonymous class cannot capture it.
     */
    private int tempValue1 = 0;
    private int tempValue2 = 0;
    /*
    *  下载相关变量
    */
    private boolean bDownloadSuspend = false;//true 时，停止固件更新
    private boolean bDownloadClear = false; //true 时，是标准的更新；否则是继续更新；

    /**
     * End-of-transfer command, sent only after every frame. A successful reply starts with 0x60
     * 0x05.
     */
    private byte[] downloadFinishData = {0x60, 0x55, 0x55, 0x55, 0x55};

    /**
     * Each wait reads this state afterwards. Handshake waits go on only on DOWNLOAD_RECEIVE.
     * Data-frame waits go on only on DOWNLOAD_SEND_OK. Any other value, including DOWNLOAD_START
     * or DOWNLOAD_END left over when nothing replied, falls to the default branch and ends the
     * download with an error.
     */
    private enum DownLoadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR,
    }

    private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;


    /**
     * Sends a whole UNS file in this order: optional buffer clear, size/CRC request, 0x06 'B'
     * confirm, then 4096-byte frames in two halves, then the finish command. The method blocks the
     * caller for up to 10 s per wait. Results always reach the callback from a new thread, never
     * as a return value. Error codes: -6 not open, -4 file missing, -5 read or close failure, -1
     * file too short or not UNS, -16 clear failed, -3 handshake failed, -12 frame timeout, -14/-15
     * suspended, -100 other.
     */
    public void downLoad_new(String filePath, DownloadCallback dlCB) {
        int ret = 0;
        FileInputStream is = null;

        // The not-open branch below returns before dlCallback is assigned, so that error goes
        // through this copy instead.
        dlCallback_temp = dlCB;
        final int SEG_SIZE = 1024 * 4;

        // Every exit path repeats the same reset: clear dataArray, drop both flags, zero
        // downloadRcvLen, set needWaitDataTimeout, and set DOWNLOAD_END. Keep new exits consistent
        // with it.
        if (!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-1-: Device is not open");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            // Each callback thread reads dlCallback when it runs, not when it is created.
            new Thread() {
                public void run() {
                    if (dlCallback_temp != null) {
                        dlCallback_temp.onDownloadError(-6);
                    }
                }
            }.start();
            return;
        }

        // From here on, every callback reads dlCallback.
        dlCallback = dlCB;

        downloadFlag = true;
        mDownloadState = DownLoadState.DOWNLOAD_START;
        needWaitDataTimeout = false;
        downloadSendFramFlag = false;
        downloadRcvLen = 0;
        // The receive buffer starts zeroed, so the byte checks after each wait cannot match stale
        // reply bytes.
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }

        int type = -1;
        int size = 0;
        int readLen = 0;
        int i = 0;
        int frameno = 0;

        BluetoothLog.w("BluetoothCommManager", "downLoad_new-3-:filePath=" + filePath);
        try {
            is = new FileInputStream(filePath);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-4-:downLoad FileNotFoundException--1");

            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-4);
                    }
                }
            }.start();

            return;
        }
        try {
            // For a FileInputStream, available() gives the bytes left, which is the whole file
            // here. The file is then read into memory in one array.
            size = is.available();
        } catch (IOException e2) {
            e2.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-5-:downLoad IOException--1");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();

            return;
        }
        byte[] rawFileData = new byte[size];
        try {
            readLen = is.read(rawFileData);
        } catch (IOException e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-6-: is.read failed--IOException--");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();

            return;
        }

        // A single read() may return fewer bytes than requested. A short read is treated as a
        // failure here, with no retry.
        if (readLen != size) {
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-7-: file size!=readLen" + ",size=" + size
                    + ",readLen=" + readLen);
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();

            return;
        }

        // The type check below reads bytes 0..15, so a file shorter than 16 bytes cannot be
        // checked.
        if (readLen < 16) {
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-8-:fileLen<16, no surport this file");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-1);
                    }
                }
            }.start();

            return;
        }

        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-9-: is.close() failed--IOException--11--");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-5);
                    }
                }
            }.start();

            return;
        }

        // Only the first 16 bytes are decoded. The marker must lie wholly inside them.
        byte[] fileTypeData = new byte[16];

        for (int j = 0; j < 16; j++) {
            fileTypeData[j] = rawFileData[j];
        }

        String fileTypeString;
        try {
            fileTypeString = new String(fileTypeData, new String("UTF-8"));
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-10-:fileTypeString=" + fileTypeString);
            // The only accepted file type. Anything else fails with -1.
            if (fileTypeString.contains("LANDI-UNS")) {

                type = 3;
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-11-:file is UNS file");

            } else {
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-12-:no surport type");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-1);
                        }
                    }
                }.start();

                return;
            }
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "downLoad_new-13-:UnsupportedEncodingException");

        }


//////////////////////////////////////////////////////////////////////////////
//////
//////  如果bDownloadClear == true,先清空设备缓存;
/////
//////////////////////////////////////////////////////////////////////////////
        if (bDownloadClear) {
            // Clear step: send 0x30 'C' and expect a reply that starts 0x30 0x05. Only the failure
            // paths in this block reset bDownloadClear, so on success it stays true.
            BluetoothLog.d("BluetoothCommManager", "downLoad_new-16-0-clear device buffer");
            dataArray.clear();
            dataArray.add((byte) 0x30);
            dataArray.add((byte) 'C');

            // Reset the receive side before sending, so only this command's reply gets checked.
            downloadRcvLen = 0;
            for (i = 0; i < downloadRcvData.length; i++) {
                downloadRcvData[i] = 0;
            }
            downloadSendFramFlag = false;
            needWaitDataTimeout = true;
            ret = downloadSendData(dataArray, 10000);
            if (ret < 0) {
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-16-1-:downloadSendData failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                bDownloadClear = false;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-16);
                        }
                    }
                }.start();

                return;
            }
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-17-1-:mDownLoadCondition block");
            mDownLoadCondition.block(10000);
            mDownLoadCondition.close();
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-18-1-:mDownLoadCondition close");
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-19-1-:mDownloadState=" + mDownloadState);
            // On a timeout with no reply, the state stays as set at the start, so the default
            // branch reports the failure.
            switch (mDownloadState) {
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-20-1-:DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }.start();

                    return;

                case DOWNLOAD_RECEIVE:
                    break;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-21-1-:DOWNLOAD_ERROR");

                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }.start();

                    return;

                default:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-22-1-:default--DOWNLOAD_ERROR");

                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadClear = false;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-16);
                            }
                        }
                    }.start();

                    return;

            }

            if (downloadRcvData[0] != 0x30 || downloadRcvData[1] != 0x05) {
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-23-1-:clear device buf failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                bDownloadClear = false;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-16);
                        }
                    }
                }.start();

                return;
            } else {
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-23-2-:clear device buf successful");
            }

        }

//////////////////////////////////////////////////////////////////////////
////
//// 发送更新请求
//// 如果bDownloadClear == true，则是标准的更新；否则是继续更新
////
//////////////////////////////////////////////////////////////////////////
        CRC16 verify_crc16 = new CRC16();
        short cac_uns_CRC16;
        byte cac_uns_CRC16_low;
        byte cac_uns_CRC16_hi;
        // The CRC covers the whole file, not only the part still to send. For a CRC of 0x1234, hi
        // = 0x12 and low = 0x34.
        cac_uns_CRC16 = verify_crc16.getCrc(rawFileData);
        cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
        cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-14-:" + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff) +
                ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xff) + ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));
        // Rounds up to whole 4096-byte frames. For example, size 10000 gives (10000 + 4095) / 4096
        // = 3 frames.
        int totalframe = (size + SEG_SIZE - 1) / SEG_SIZE;
        // The array holds 20 bytes, but the loop below sends only data[0..6].
        byte[] data = new byte[20];

        // Request layout: 0x70, CRC hi, CRC low, then the file size as 4 big-endian bytes. For
        // example, size 10000 = 0x00002710 gives 00 00 27 10.
        data[0] = 0x70;
        data[1] = (byte) cac_uns_CRC16_hi;
        data[2] = (byte) cac_uns_CRC16_low;

        data[3] = (byte) ((size >> 24) & 0xff);
        data[4] = (byte) ((size >> 16) & 0xff);
        data[5] = (byte) ((size >> 8) & 0xff);
        data[6] = (byte) ((size) & 0xff);
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-15-:" + "size=" + size + ",data[3]="
                + (data[3] & 0xff) + ",data[4]=" + (data[4] & 0xff) + ",data[5]=" + (data[5] & 0xff)
                + ",data[6]=" + (data[6] & 0xff));
        dataArray.clear();
        for (i = 0; i < 7; i++) {
            dataArray.add(data[i]);
        }

        downloadRcvLen = 0;
        for (i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
        ret = downloadSendData(dataArray, 10000);
        if (ret < 0) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-16-:downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-3);
                    }
                }
            }.start();

            return;
        }
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-17-:mDownLoadCondition block");
        mDownLoadCondition.block(10000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-18-:mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-19-:mDownloadState=" + mDownloadState);
        switch (mDownloadState) {
            case DOWNLOAD_TIMEOUT:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-20-:DOWNLOAD_TIMEOUT");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;

                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();

                return;

            case DOWNLOAD_RECEIVE:
                break;
            case DOWNLOAD_ERROR:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-21-:DOWNLOAD_ERROR");

                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;

                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();

                return;

            default:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-22-:default--DOWNLOAD_ERROR");

                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;

                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();

                return;

        }

        byte tmprcv;

        // Expected reply layout: 0x70, the device's CRC hi and low, then a big-endian frame number
        // to resume from.
        tmprcv = downloadRcvData[0];
        if (tmprcv != 0x70) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-23-:hand shake failed,tmprcv!=0x70");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-3);
                    }
                }
            }.start();

            return;
        }
        byte rcv_CRC16_hi;
        byte rcv_CRC16_low;
        rcv_CRC16_hi = downloadRcvData[1];
        rcv_CRC16_low = downloadRcvData[2];
        // 帧号按无符号字节解析
        frameno = (downloadRcvData[3] & 0xff) * 256 + (downloadRcvData[4] & 0xff);
        // 65535 is mapped to frame 0, so the transfer starts from the beginning.
        if (frameno == 65535) {
            frameno = 0;
        }
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-24-: rcv_CRC16_hi = " + rcv_CRC16_hi
                + ",rcv_CRC16_low=" + rcv_CRC16_low
                + ",rcvFrameno=" + frameno
        );
        boolean sendAllFrame = false;

        // If the device reports a different CRC, it holds another image, so every frame is sent.
        // If the CRC matches, frames below frameno are skipped.
        if (cac_uns_CRC16_hi != rcv_CRC16_hi || cac_uns_CRC16_low != rcv_CRC16_low) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-25-: receive crc!=send crc");
            sendAllFrame = true;
        } else {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-26-: receive crc==send crc");
            sendAllFrame = false;
        }

        // Confirm command 0x06 0x42 ('B'). The device must echo the same two bytes before any data
        // goes out.
        dataArray.clear();
        byte tmpdata = 0x06;
        dataArray.add(tmpdata);
        tmpdata = 0x42;
        dataArray.add(tmpdata);

        downloadRcvLen = 0;
        for (i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
        ret = downloadSendData(dataArray, 10000);
        if (ret < 0) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-27-:downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;

            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-3);
                    }
                }
            }.start();


            return;
        }
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-28-:mDownLoadCondition block");
        mDownLoadCondition.block(10000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-29-:mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", "downLoad_new-30-:mDownloadState=" + mDownloadState);
        switch (mDownloadState) {
            case DOWNLOAD_TIMEOUT:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-31-:DOWNLOAD_TIMEOUT");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;

                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();

                return;

            case DOWNLOAD_RECEIVE:
                break;
            case DOWNLOAD_ERROR:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-32-:DOWNLOAD_ERROR");

                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();
                return;

            default:
                BluetoothLog.e("BluetoothCommManager", "downLoad_new-33-:default--DOWNLOAD_ERROR");

                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-3);
                        }
                    }
                }.start();
                return;

        }

        if (downloadRcvData[0] != 0x06 || downloadRcvData[1] != 0x42) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-34-:hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-3);
                    }
                }
            }.start();
            return;
        }
        try {
            // The 100 ms pause comes after the confirm and before the first frame. An interrupt
            // here aborts with -100.
            Thread.sleep(100);
        } catch (InterruptedException e3) {
            e3.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-35-:downLoad IOException");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-100);
                    }
                }
            }.start();
            return;
        }
        // Each 4096-byte frame goes out as two 2048-byte halves. sendData has 4 header bytes in
        // front of the payload.
        byte[] bulk = new byte[SEG_SIZE / 2];
        byte[] sendData = new byte[SEG_SIZE / 2 + 4];//数据命令+4字节 = 2048+4 B

        int sendLen = 0;
        // sendLen and sendLeft track the file offset across all halves, including skipped ones.
        int sendLeft = size;
        for (i = 0; i < totalframe; i++) {
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-36-: totalFrame=" + totalframe + ",rcvFrameno=" + frameno + ",i=" + i);
            // j takes only the values 0 and 2048, one pass per half of frame i.
            for (int j = 0; j < SEG_SIZE; j += SEG_SIZE / 2) {
                // The suspend request is checked before every half. The device's answer picks -14
                // (suspend succeeded) or -15, and the flag is cleared for the next download.
                if (bDownloadSuspend) {
                    int retValue = downloadSuspend_internal();
                    if (retValue == 0) {
                        BluetoothLog.w("BluetoothCommManager", "downLoad_new-36-1-: downLoadSuspend ok");
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(-14);
                                }
                            }
                        }.start();
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "downLoad_new-36-2-: downLoadSuspend failed");
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(-15);
                                }
                            }
                        }.start();
                    }
                    dataArray.clear();

                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    bDownloadSuspend = false;
                    return;
                }

                int realsize = 0;
                int h = 0;
                int singleSendLen = 0;
                // A half carries at most 2048 bytes, and fewer at the end of the file. For
                // example, size 5000 leaves 904 bytes for frame 1's first half.
                if (sendLeft > SEG_SIZE / 2) {
                    singleSendLen = SEG_SIZE / 2;
                } else {
                    singleSendLen = sendLeft;
                }
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-37-: h=" + h + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);

                // Copy into bulk and advance the offset before the skip test. Skipped frames must
                // still move sendLen, or resumed frames would carry the wrong file bytes.
                for (h = 0; h < singleSendLen; h++) {
                    bulk[h] = rawFileData[h + sendLen];
                }
                realsize = h;
                sendLen = sendLen + realsize;
                sendLeft = size - sendLen;

                // When resuming, frames below frameno are neither sent nor reported as progress.
                if (sendAllFrame == false) {
                    if (i < frameno) {
                        continue;//不需要更新
                    }
                }
                //发送
                int k;
                // Frame number as 2 big-endian bytes. Only values 0..65535 fit.
                sendData[0] = (byte) (i / 256);
                sendData[1] = (byte) (i % 256);

                // Flag byte: 0x00 marks a full first half, and 0x80 marks a second half or any
                // short half. So a short first half at the end of the file also carries 0x80.
                if (j != SEG_SIZE / 2 && realsize >= SEG_SIZE / 2) {
                    sendData[2] = (byte) 0x00;
                } else {
                    sendData[2] = (byte) 0x80;
                }

                sendData[3] = (byte) 0x00;
                BluetoothLog.w("BluetoothCommManager", "sendData[2]=" + sendData[2] + ",sendData[3]=" + sendData[3] + ",realsize=" + realsize);
                System.arraycopy(bulk, 0, sendData, 4, realsize);
                dataArray.clear();

                // Only realsize + 4 bytes go out. sendData may still hold bytes from a longer
                // earlier half beyond that point.
                for (k = 0; k < (realsize + 4); k++) {
                    dataArray.add(sendData[k]);
                }
                // Data halves set downloadSendFramFlag and clear needWaitDataTimeout, unlike
                // handshake commands. The wait below then expects DOWNLOAD_SEND_OK rather than
                // DOWNLOAD_RECEIVE.
                downloadSendFramFlag = true;//发送数据命令
                needWaitDataTimeout = false;
                ret = downloadSendData(dataArray, 1000);
                if (ret < 0) {
                    BluetoothLog.w("BluetoothCommManager", "downLoad_new-38-:downloadSendData failed");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;

                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-100);
                            }
                        }
                    }.start();


                    return;
                }

                BluetoothLog.w("BluetoothCommManager", "downLoad_new-39-:mDownLoadCondition block");
                mDownLoadCondition.block(10000);
                mDownLoadCondition.close();
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-40-:mDownLoadCondition close");
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-42-:mDownloadState=" + mDownloadState);

                // A timeout on a data half gives -12. Every other failure here gives -100.
                switch (mDownloadState) {
                    case DOWNLOAD_SEND_OK:
                        break;
                    case DOWNLOAD_TIMEOUT:
                        BluetoothLog.e("BluetoothCommManager", "downLoad_new-43-:DOWNLOAD_TIMEOUT");
                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(-12);
                                }
                            }
                        }.start();

                        return;

                    case DOWNLOAD_ERROR:
                        BluetoothLog.e("BluetoothCommManager", "downLoad_new-44-:DOWNLOAD_ERROR");

                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(-100);
                                }
                            }
                        }.start();
                        return;

                    default:
                        BluetoothLog.e("BluetoothCommManager", "downLoad_new-45-:default--DOWNLOAD_ERROR");

                        dataArray.clear();
                        downloadFlag = false;
                        downloadSendFramFlag = false;
                        downloadRcvLen = 0;
                        needWaitDataTimeout = true;
                        mDownloadState = DownLoadState.DOWNLOAD_END;
                        new Thread() {
                            public void run() {
                                if (dlCallback != null) {
                                    dlCallback.onDownloadError(-100);
                                }
                            }
                        }.start();
                        return;

                }
                // 30 ms pause between halves. An interrupt aborts with -100.
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                    BluetoothLog.w("BluetoothCommManager", "downLoad_new-46-:downLoad IOException");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-100);
                            }
                        }
                    }.start();
                    return;
                }
            }
            //显示进度
            if (sendAllFrame == true || i >= frameno) {
                tempValue1 = i;
                tempValue2 = totalframe;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadProgress(tempValue1 + 1, tempValue2);
                        }
                    }
                }.start();

            }
        }

        // The loop exits normally only with i equal to totalframe. Every early exit returns inside
        // it.
        if (i == totalframe) {
            //尾帧发送结束帧:
            dataArray.clear();
            for (int t = 0; t < downloadFinishData.length; t++) {
                dataArray.add(downloadFinishData[t]);
            }

            // Reset the receive side so the reply check reads only the finish reply.
            downloadRcvLen = 0;
            for (int p = 0; p < downloadRcvData.length; p++) {
                downloadRcvData[p] = 0;
            }
            downloadSendFramFlag = false;
            needWaitDataTimeout = true;//数据传输完成需要等待应答
            ret = downloadSendData(dataArray, 10000);
            if (ret < 0) {
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-47-:downloadSendData failed");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;

                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-100);
                        }
                    }
                }.start();
                return;
            }
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-48-:mDownLoadCondition block");
            mDownLoadCondition.block(10000);
            mDownLoadCondition.close();
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-49-:mDownLoadCondition close");
            BluetoothLog.w("BluetoothCommManager", "downLoad_new-50-:mDownloadState=" + mDownloadState);
            switch (mDownloadState) {
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-51-:DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-100);
                            }
                        }
                    }.start();
                    return;

                case DOWNLOAD_RECEIVE:
                    break;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-52-:DOWNLOAD_ERROR");

                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-100);
                            }
                        }
                    }.start();
                    return;

                default:
                    BluetoothLog.e("BluetoothCommManager", "downLoad_new-53-:default--DOWNLOAD_ERROR");

                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    new Thread() {
                        public void run() {
                            if (dlCallback != null) {
                                dlCallback.onDownloadError(-100);
                            }
                        }
                    }.start();
                    return;

            }

            // Success requires the finish reply to start 0x60 0x05. Any other bytes fail with
            // -100.
            if ((downloadRcvData[0] == 0x60) && (downloadRcvData[1] == 0x05)) {
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-55-:Download successful");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadComplete();
                        }
                    }
                }.start();


                // Called only after a successful finish reply, after the completion thread has
                // been started.
                closeResource();
            } else {
                BluetoothLog.w("BluetoothCommManager", "downLoad_new-54-:download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
                dataArray.clear();
                downloadFlag = false;
                downloadSendFramFlag = false;
                downloadRcvLen = 0;
                needWaitDataTimeout = true;
                mDownloadState = DownLoadState.DOWNLOAD_END;
                new Thread() {
                    public void run() {
                        if (dlCallback != null) {
                            dlCallback.onDownloadError(-100);
                        }
                    }
                }.start();

                return;
            }


        } else {
            BluetoothLog.w("BluetoothCommManager",
                    "downLoad_new-56-:Download failed--" + i + " files downloaded");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            new Thread() {
                public void run() {
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(-100);
                    }
                }
            }.start();


        }
    }

}
