package com.landicorp.emv.comm.api;

import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import java.util.ArrayList;
import java.util.List;

public class BluetoothManager extends CommunicationManagerBase{
	
	private enum DownLoadState {
		DOWNLOAD_START,DOWNLOAD_END,DOWNLOAD_SEND_OK,DOWNLOAD_RECEIVE,DOWNLOAD_TIMEOUT,DOWNLOAD_ERROR
	};
	/**
	 * Sends one file to the station in three steps: a handshake with the port byte, a header with
	 * CRC and length, then the data as 4096-byte frames. Returns 0 when every frame has been
	 * walked through, otherwise -1, and resets the shared download state on every failure.
	 * fileLength must not exceed rawFileData.length, because bytes are copied from it up to
	 * fileLength.
	 */
	private int downLoadSingleFile(final byte[] rawFileData,final int commasPort, final int fileLength)
	{
		// Clears state and the reply buffer before each file, so bytes left over from an earlier
		// exchange are never read as this file's reply.
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		for(int i = 0; i < downloadRcvData.length; ++i)
		{
			downloadRcvData[i] = 0;
		}

		dataArray.clear();
		byte tmpdata = 0x50;
		dataArray.add(tmpdata);

		// Port 3 and any value outside 0..7 fall through to the unsupported branch and report
		// error -1.
		if (commasPort == 0) {
			tmpdata = (byte) 0x43;
			dataArray.add(tmpdata);
		} else if (commasPort == 1) {
			tmpdata = (byte) 0x55;
			dataArray.add(tmpdata);
		} else if (commasPort == 2) {
			tmpdata = (byte) 0x50;
			dataArray.add(tmpdata);
		} else if (commasPort == 4) {
			tmpdata = 0x44;
			dataArray.add(tmpdata);
		} else if (commasPort == 5) {
			tmpdata = 0x47;
			dataArray.add(tmpdata);
		} else if (commasPort == 6) {
			tmpdata = 0x48;
			dataArray.add(tmpdata);
		} else if (commasPort == 7) {
			tmpdata = 0x4F;
			dataArray.add(tmpdata);
		}
		else {
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-1-:no surport type");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// The callback runs on a new thread, so it may fire after this method has already
			// returned.
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-1);
				}
			}.start();

			return -1;
		}

		needWaitDataTimeout = true;
		
		int ret = downloadSendData(dataArray, 5 * 1000);
		if(ret < 0)
		{
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-2-:downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-3);

				}
			}.start();

			return -1;
		}
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-3-:mDownLoadCondition block");						
		// Waits up to 10 s for the reply. close() re-arms the condition; without it, the next
		// block() would return at once while the condition is still open.
		mDownLoadCondition.block(10 * 1000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-4-:mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-5-:mDownloadState=" + mDownloadState);
		switch (mDownloadState) {
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_TIMEOUT:{
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-6-:DOWNLOAD_TIMEOUT");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-3);
				}
			}.start();

			return -1;
		}
		case DOWNLOAD_ERROR:{
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-7-:DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-3);

				}
			}.start();

			return -1;
		}
		default:
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-8-:default--DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-3);
				}
			}.start();
			return -1;
		}
		
	
		// check receive data whether is right
		byte tmprcv = downloadRcvData[0];
		if (tmprcv != 0x50) {
			BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-9-:hand shake failed,tmprcv!=0x50");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-3);
				}
			}.start();
			return -1;
		}
		// analyze receive data
		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		// Frame number is big-endian in reply bytes 3..4. For example, 0x00 0x05 gives 5. The
		// value 0xFFFF is treated as 0, so sending starts from the first frame.
		int frameno = (downloadRcvData[3] & 0xFF) * 256 + (downloadRcvData[4] & 0xFF);
		if (frameno == 0xFFFF)
			frameno = 0;
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-10-: rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + frameno);

		// step 2, send 0x06 to station
		dataArray.clear();
		byte[] data = new byte[20];
		data[0] = 0x06;


		CRC16 verify_crc16 = new CRC16();
		// The CRC covers the whole rawFileData array, not just the first fileLength bytes.
		short data_CRC16 = verify_crc16.getCrc(rawFileData);

		byte data_CRC16_low = (byte) (data_CRC16 & 0xFF);
		byte data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xFF);
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-11-: data_CRC16 = " + (data_CRC16 & 0xFFFF) + ",data_CRC16_hi=" + (data_CRC16_hi & 0xFF) + ",data_CRC16_low="
		+ (data_CRC16_low & 0xFF));
		boolean sendAllFrame = false;
		// If the station's CRC differs from the local CRC, every frame is resent. If it matches,
		// frames below frameno are skipped, so the download resumes.
		if (data_CRC16_hi != rcv_CRC16_hi || data_CRC16_low != rcv_CRC16_low) {
			sendAllFrame = true;
		}
		data[1] = data_CRC16_hi;
		data[2] = data_CRC16_low;
		// each frame is 4096 bytes, sent as two 2048-byte blocks
		int totalframe = (fileLength + 4096 - 1) / 4096;
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-12-: size = " + fileLength + ",totalframe=" + totalframe +
		",rcvFrameno=" + frameno);
		// The length goes in bytes 3..6, big-endian. For example, 10000 becomes 00 00 27 10.
		data[3] = (byte) ((fileLength >> 24) & 0xFF);
		data[4] = (byte) ((fileLength >> 16) & 0xFF);
		data[5] = (byte) ((fileLength >> 8) & 0xFF);
		data[6] = (byte) (fileLength  & 0xFF);
		for(int i = 0; i < 7; ++i)
		{
			dataArray.add(data[i]);
		}
		needWaitDataTimeout = true;
		 ret = downloadSendData(dataArray, 5 * 1000);
		if(ret < 0)
		{
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-3);
				}
			}.start();
			return -1;
		}
		
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-13-:mDownLoadCondition block");
		mDownLoadCondition.block(10 * 1000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-14-:mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-15-:mDownloadState=" + mDownloadState);
		switch (mDownloadState) {
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_TIMEOUT:{
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-16-:DOWNLOAD_TIMEOUT");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-3);
				}
			}.start();
			return -1;
		}
		case DOWNLOAD_ERROR:{
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-17-:DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-3);
				}
			}.start();
			return -1;
		}
		default:
			BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-18-:default--DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-3);
				}
			}.start();

			return -1;
		}
		
		// check receive data whether is right
		tmprcv = downloadRcvData[0];
		if (tmprcv != 0x06) {
			BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-19-:hand shake failed,tmprcv!=0x06");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-3);
				}
			}.start();

			return -1;
		}
		try {
			Thread.sleep(20 * 5);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-20-:downLoad IOException");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (null != dlCallback)
						dlCallback.onDownloadError(-100);
				}
			}.start();
			return -1;
		}
		// send data to station ,step3,frame by frame
		byte[] bulk = new byte[2048];
		// Four header bytes: frame index high and low, a block flag, and a zero byte, followed by
		// up to 2048 data bytes.
		byte[] sendData = new byte[2048 + 4];
		
		int j = 0, k = 0, i = 0;
		int sendLen = 0;
		int sendLeft = fileLength;
		for (i = 0; i < totalframe;) {
			BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-21-: totalFrame=" + totalframe + ",rcvFrameno=" + frameno + ",i=" + i);
			// Each frame is sent as two blocks, j = 0 and j = 2048. If the data ends within the
			// first block, the second pass sends a block with only the 4-byte header.
			for (j = 0; j < 4096; j += 2048) {
				downloadSendFramFlag = true;
				int h = 0;
				int singleSendLen = 0; 
				if (sendLeft > 2048)
					singleSendLen = 2048;
				else {
					singleSendLen = sendLeft;
				}
				BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-22-: h=" + h + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
				for (h = 0; h < singleSendLen; h++) {
					bulk[h] = rawFileData[h + sendLen];
				}
				int realsize = h;
				// The offset moves forward before the skip check, so skipped blocks still keep
				// sendLen lined up with the file.
				sendLen += realsize;
				sendLeft = fileLength - sendLen;
				// frames the station already holds are skipped
				if (!sendAllFrame) {
					if (i < frameno) {
						continue;
					}
				}
				// The frame index is a 16-bit big-endian value, so frames beyond 65535 would wrap.
				sendData[0] = (byte) (i / 256);
				sendData[1] = (byte) (i % 256);
				// The flag is 0 only for a full first block. A second block, or a short first
				// block, gets 1.
				if ((j != 2048) && (realsize >= 2048)) {
					sendData[2] = 0;
				} else {
					sendData[2] = 1;
				}
				sendData[3] = 0;

				System.arraycopy(bulk, 0, sendData, 4, realsize);

				dataArray.clear();
				for(k = 0; k < realsize + 4; ++k)
				{
					dataArray.add(sendData[k]);
				}
				// Frame replies are expected to end in DOWNLOAD_SEND_OK. Handshake replies are
				// expected to end in DOWNLOAD_RECEIVE.
				needWaitDataTimeout = false;
				ret = downloadSendData(dataArray, 1 * 1000);
				if(ret < 0)
				{
					BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-23-:downloadSendData failed");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread() {
						@Override
						public void run() {
							if (null != dlCallback)
								dlCallback.onDownloadError(-100);
						}
					}.start();

					return -1;
					
				}
				BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-24-:mDownLoadCondition block");
				
				mDownLoadCondition.block(10 * 1000);
				mDownLoadCondition.close();
				BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-25-:mDownLoadCondition close");
				
				BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-26-:mDownloadState=" + mDownloadState);
				
				switch (mDownloadState) {
				case DOWNLOAD_SEND_OK:
					break;
				// Unlike the other failure paths, these three return without calling dlCallback.
				case DOWNLOAD_TIMEOUT:{
					BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-27-:DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					
					return -1;
				}
				case DOWNLOAD_ERROR:{
					BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-28-:DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					
					return -1;
				}
				default:
					BluetoothLog.e("BluetoothCommManager", "downLoadSingleFile-29-:default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					
					return -1;
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
					BluetoothLog.w("BluetoothCommManager", "downLoadSingleFile-30-:downLoad IOException");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread() {
						@Override
						public void run() {
							if (null != dlCallback)
								dlCallback.onDownloadError(-100);
						}
					}.start();

					return -1;
				}
				
			}
			
			// Progress is reported only for frames that were actually sent.
			if(sendAllFrame || (i >= frameno))
			{
				// For the isUnsFileDownload case, progress is cumulative over all files. For
				// example, currentDownloadFrame 10 and i = 2 report 13 out of AllFileTotalFrame.
				if(isUnsFileDownload)
				{
					// The progress thread reads these values from fields, not from locals.
					tempValue1 = i;
					tempValue2 = currentDownloadFrame;
					new Thread() {
						@Override
						public void run() {
							if (null != dlCallback)
							{
								int temp1 = tempValue1;
								int temp2 = tempValue2;
								int temp3 = AllFileTotalFrame;
								
								
								dlCallback.onDownloadProgress(temp1 + 1 + temp2, temp3);
							}
						}
					}.start();
				}
				else
				{
					tempValue1 = i;
					tempValue2 = totalframe;
					new Thread() {
						@Override
						public void run() {
							if (null != dlCallback)
							{
								int temp1 = tempValue1;
								int temp2 = tempValue2;
								dlCallback.onDownloadProgress(temp1 + 1, temp2);
							}
						}
					}.start();
				}
			}
			i++;
			
		}
		if(i == totalframe)
			return 0;
		else
			return -1;
	}
	private boolean needWaitDataTimeout = true;
	private List<Byte> dataArray = new ArrayList<Byte>();
	private ConditionVariable mDownLoadCondition = new ConditionVariable();
	/**
	 * Reply bytes are checked at indexes 0..4; byte 0 echoes the command, 0x50 or 0x06.
	 */
	private byte[] downloadRcvData = new byte[512];
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownloadCallback dlCallback = null;
	private int AllFileTotalFrame = 0;
	private int currentDownloadFrame = 0;
	private boolean isUnsFileDownload = false;
	private int tempValue1 = 0;
	private int tempValue2 = 0;
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

}
