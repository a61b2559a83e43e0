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

public class BluetoothManager extends CommunicationManagerBase {

	/**
	 * Set by the reply handling; after each wait only DOWNLOAD_SEND_OK lets the download go on.
	 */
	private enum DownLoadState {
		DOWNLOAD_START,

		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,

		DOWNLOAD_ERROR;
	}

	private boolean mOpenState = false;

	private boolean needWaitDataTimeout = true;

	private List<Byte> dataArray = new ArrayList<>();

	private ConditionVariable mDownLoadCondition = new ConditionVariable();

	private byte[] downloadRcvData = new byte[512];

	private int downloadRcvLen = 0;

	private boolean downloadFlag = false;

	private boolean downloadSendFramFlag = false;

	private DownloadCallback dlCallback = null;

	private DownloadCallback dlCallback_temp = null;

	private int AllFileTotalFrame = 0;

	private int currentDownloadFrame = 0;

	private boolean isUnsFileDownload = false;

	/**
	 * Sent as the finish frame only after every file succeeded.
	 */
	private byte[] downloadFinishData = {96, 85, 85, 85, 85};

	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	/**
	 * Downloads one file or a LANDI-UNS package on the calling thread. It checks the file, sends a
	 * start frame carrying a CRC, sends each file, then sends a finish frame, waiting up to 10 s
	 * for a reply after each control frame. Error codes: -6 not open, -4 file not found, -5 read
	 * or close failure, -1 too short, unknown type or bad package header, -13 package CRC
	 * mismatch, -2 bad table entry or unknown inner type, -3 start frame not sent, -100 finish
	 * frame not sent.
	 */
	public void downLoad_old(final String path, DownloadCallback dlCB) {
		int ret = 0;
		int i = 0;
		int fileNum = 0;
		int type = -1;
		byte[] rawFileData = null;
		// dlCallback is not replaced until the device is known to be open, so this error reaches
		// the caller's callback while dlCallback stays unchanged.
		dlCallback_temp = dlCB;

		if (mOpenState == false) {
			BluetoothLog.e("BluetoothCommManager", "downLoad_old-1-: Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;
			// Callbacks run on a new thread, so they may fire after this method returns. The error
			// callbacks below read dlCallback when the thread runs, not when it is started.
			new Thread() {
				public void run() {
					if (dlCallback_temp != null)
						dlCallback_temp.onDownloadError(-6);
				}
			}.start();
			return;
		}

        dlCallback = dlCB;
		downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		// Clears the 512-byte receive buffer so no bytes from a previous reply remain.
		for (int j = 0; j < downloadRcvData.length; j++) {
			downloadRcvData[j] = 0;
		}

		BluetoothLog.w("BluetoothCommManager", "downLoad_old-3-: filePath=" + path);
		FileInputStream is;

		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-4-:downLoad FileNotFoundException");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null)
						dlCallback.onDownloadError(-4);
				}
			}.start();
			return;
		}

		int size;
		try {
			// available() is taken as the file length; a read returning fewer bytes fails with -5.
			size = is.available();
		} catch (IOException e2) {
			e2.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-5-:downLoad IOException");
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
					if (dlCallback != null)
						dlCallback.onDownloadError(-5);
				}
			}.start();
			return;
		}

		rawFileData = new byte[size];
		try {
			ret = is.read(rawFileData);
		} catch (IOException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "downLoad_old-6-: is.read failed--IOException--");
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
					if (dlCallback != null)
						dlCallback.onDownloadError(-5);
				}
			}.start();
			return;
		}
		if (ret != size) {
			BluetoothLog.e("BluetoothCommManager",
					"downLoad_old-7-: file size!=readLen,size=" + size + ",readLen=" + ret);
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
					if (dlCallback != null)
						dlCallback.onDownloadError(-5);
				}
			}.start();
			return;
		}
		// The first 16 bytes hold the type name, so shorter files are refused.
		if (rawFileData.length < 16) {
			BluetoothLog.e("BluetoothCommManager", "downLoad_old-8-:fileLen<16, no surport this file");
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
					if (dlCallback != null)
						dlCallback.onDownloadError(-1);
				}
			}.start();
			return;
		}
		try {
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "downLoad_old-9-: is.close() failed--IOException--11--");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null)
						dlCallback.onDownloadError(-5);
				}
			}.start();
			return;
		}
		// the first 16 bytes of a file name its type
		byte[] fileTypeData = new byte[16];
		for (int j = 0; j < 16; j++) {
			fileTypeData[j] = rawFileData[j];
		}


		String fileTypeString = null;

		try {
			// First match wins, so the order matters: a name holding both "CTRL" and "USER" is a
			// CTRL file, and "PAR" also matches "PARA". UTF-8 is always supported in Java, so the
			// catch below does not run in practice; if it did, type would stay -1 and the
			// single-file path would be taken.
			fileTypeString = new String(fileTypeData, new String("UTF-8"));
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-10-:fileTypeString=" + fileTypeString);
			if (fileTypeString.contains("CTRL")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-11-:file is CTRL file");
				type = 0;
			} else if (fileTypeString.contains("USER")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-12-:file is USER file");
				type = 1;
			} else if (fileTypeString.contains("PAR")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-13-:file is PARA file");
				type = 2;
			} else if (fileTypeString.contains("LANDI-UNS")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-14-:file is UNS file");
				type = 3;
			} else if (fileTypeString.contains("FONT")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-15-:file is FONT file");
				type = 4;
			} else if (fileTypeString.contains("USCFG")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-16-:file is USCFG file");
				type = 5;
			} else if (fileTypeString.contains("DBCFG")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-17-:file is DBCFG file");
				type = 6;
			} else if (fileTypeString.contains("PMPT")) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-18-:file is PROMPT file");
				type = 7;
			} else {
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-19-:no surport type");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;

				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						if (dlCallback != null)
							dlCallback.onDownloadError(-1);
					}
				}.start();
				return;
			}
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "downLoad_old-20-:download:UnsupportedEncodingException");
		}

		byte[] fileData;
		short data_CRC16;
		byte data_CRC16_hi, data_CRC16_low;
		if (type == 3) {
			// UNS package: CRC16 at bytes 16-17, file count at 18-19, file table from byte 128 (32 bytes per entry)
			isUnsFileDownload = true;
			// Bytes 16-19, holding the CRC and the file count, must exist.
			if (rawFileData.length < 20) {
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-21-:uns header too short, len=" + rawFileData.length);
				downloadFailed(-1);
				return;
			}
			byte uns_CRC16_low, uns_CRC16_hi;
			uns_CRC16_low = rawFileData[16];
			uns_CRC16_hi = rawFileData[17];

			// The file count is a little-endian 16-bit value at bytes 18-19, and the masks undo
			// Java byte sign extension. Example: byte 18 = 0x02 and byte 19 = 0x01 give 0x0102 =
			// 258, so the range is 0 to 65535.
			fileNum = (int) (((rawFileData[19] * 256) & 0xff00) + (rawFileData[18] & 0xff));
			// Each table entry is 32 bytes starting at byte 128, so 3 files need at least 224
			// bytes. With fileNum 0 there is no table, and the flow goes straight from the start
			// frame to the finish frame.
			if (fileNum > 0 && rawFileData.length < 128 + fileNum * 32) {
				BluetoothLog.e("BluetoothCommManager", "downLoad_old-21-:uns file table out of range, fileNum=" + fileNum);
				downloadFailed(-1);
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-21-:rawFileData[16]=" + rawFileData[16]
					+ ",rawFileData[17]=" + rawFileData[17] + ",rawFileData[18]=" + rawFileData[18]
					+ ",rawFileData[19]=" + rawFileData[19]);
			BluetoothLog.w("BluetoothCommManager",
					"downLoad_old-22-:((int)rawFileData[18])&0xff=" + ((int) rawFileData[18] & 0xff));

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-23-:fileNum=" + fileNum);
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-24-:uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low="
					+ uns_CRC16_low);

			// The CRC covers byte 18 to the end, so the 16-byte name and the stored CRC itself are
			// excluded. The stored CRC is low byte first (byte 16), then high byte (byte 17).
			byte[] unsCrcData = new byte[rawFileData.length - 18];
			for (int j = 18; j < rawFileData.length; j++) {
				unsCrcData[j - 18] = rawFileData[j];
			}

			CRC16 verify_crc16 = new CRC16();
			short cac_uns_CRC16 = verify_crc16.getCrc(unsCrcData);
			byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
			byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
			BluetoothLog.w("BluetoothCommManager",
					"downLoad_old-25-:cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff) + ",cac_uns_CRC16_low="
							+ (cac_uns_CRC16_low & 0xff) + ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));

			if ((cac_uns_CRC16_low != uns_CRC16_low) || (cac_uns_CRC16_hi != uns_CRC16_hi)) {

				BluetoothLog.e("BluetoothCommManager", "downLoad_old-26-:uns CRC wrong");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;

				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null)
							dlCallback.onDownloadError(-13);
					}
				}.start();
				return;
			}



			AllFileTotalFrame = 0;
			currentDownloadFrame = 0;
			int fileLen, fileOffSet, k, singleFileTotalFrame;

			// First pass: every entry is validated and the frame total counted before anything is
			// sent, so a bad table fails without contacting the device. There is no LANDI-UNS
			// branch here, so a nested package entry fails with -2.
			for (k = 0; k < fileNum; k++) {
				// Entry bytes 0-3 are the file offset and bytes 4-7 its length, both little-endian
				// 32-bit. Example: 00 10 00 00 gives offset 4096.
				fileOffSet = (int) (((rawFileData[131 + k * 32] * 256 * 256 * 256) & 0xff000000)
						+ ((rawFileData[130 + k * 32] * 256 * 256) & 0x00ff0000)
						+ ((rawFileData[129 + k * 32] * 256) & 0x0000ff00) + (rawFileData[128 + k * 32] & 0x000000ff));
				fileLen = (int) (((rawFileData[135 + k * 32] * 256 * 256 * 256) & 0xff000000)
						+ ((rawFileData[134 + k * 32] * 256 * 256) & 0x00ff0000)
						+ ((rawFileData[133 + k * 32] * 256) & 0x0000ff00) + (rawFileData[132 + k * 32] & 0x000000ff));

				BluetoothLog.w("BluetoothCommManager",
						"downLoad_old-27-:k=" + k + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);
				// Written as offset > length - fileLen so that offset + fileLen cannot overflow
				// int. A fileLen below 16 is refused because each entry starts with a 16-byte type
				// name, and this also rejects negative lengths. The second pass relies on this
				// check and does not repeat it.
				if (fileOffSet < 0 || fileLen < 16 || fileOffSet > rawFileData.length - fileLen) {
					BluetoothLog.e("BluetoothCommManager",
							"downLoad_old-27-:k=" + k + ",file entry out of range");
					downloadFailed(-2);
					return;
				}
				for (int j = 0; j < 16; j++) {
					fileTypeData[j] = rawFileData[j + fileOffSet];
				}
				type = -1;
				try {
					fileTypeString = new String(fileTypeData, new String("UTF-8"));
					BluetoothLog.w("BluetoothCommManager",
							"downLoad_old-28-:k=" + k + ",fileTypeString=" + fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-29-:k=" + k + ",file is CTRL file");
						type = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-30-:k=" + k + ",file is USER file");
						type = 1;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-31-:k=" + k + ",file is PARA file");
						type = 2;
						// PAR files are cut to 8192 bytes. The same cap is applied in the second
						// pass and in the single-file path, so the frame counts match.
						if (fileLen > 8192) {
							BluetoothLog.w("BluetoothCommManager", "downLoad_old-32-:k=" + k + ",PARA file--fileLen="
									+ fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							BluetoothLog.w("BluetoothCommManager", "downLoad_old-33-:k=" + k + ",PARA file--fileLen="
									+ fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-34-:k=" + k + ",file is FONT file");
						type = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-35-:k=" + k + ",file is USCFG file");
						type = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-36-:k=" + k + ",file is DBCFG file");
						type = 6;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-37-:k=" + k + ",file is PROMPT file");
						type = 7;
					} else {
						BluetoothLog.e("BluetoothCommManager",
								"downLoad_old-38-:k=" + k + ",no surport type--0");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;

						mDownloadState = DownLoadState.DOWNLOAD_END;

						new Thread() {
							public void run() {
								if (dlCallback != null)
									dlCallback.onDownloadError(-2);
							}
						}.start();
						return;

					}

				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
					BluetoothLog.e("BluetoothCommManager",
							"downLoad_old-39-:i=" + i + ",UnsupportedEncodingException--11");
				}
				// Frames are 4096 bytes, rounded up: 10000 bytes gives 3 frames, and a capped PAR
				// file of 8192 bytes gives 2.
				singleFileTotalFrame = (fileLen + 4096 - 1) / 4096;
				AllFileTotalFrame = AllFileTotalFrame + singleFileTotalFrame;
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-40-:k=" + k + ",fileLen=" + fileLen
						+ ",singleFileTotalFrame=" + singleFileTotalFrame);
			}
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-41-:AllFileTotalFrame=" + AllFileTotalFrame);

			dataArray.clear();
			byte tmpdata;

			// Start frame: 112, then the CRC high byte, then the low byte. For a package this is
			// the header CRC from bytes 16-17, not a CRC of the whole file.
			tmpdata = 112;
			dataArray.add(tmpdata);

			tmpdata = uns_CRC16_hi;
			dataArray.add(tmpdata);

			tmpdata = uns_CRC16_low;
			dataArray.add(tmpdata);
			// Both flags are set before each control frame is sent and reset on every exit.
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-42-:downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;

				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						if (dlCallback != null)
							dlCallback.onDownloadError(-3);
					}
				}.start();
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-43-:mDownLoadCondition block");
			// Waits up to 10 s for the reply handling to set mDownloadState. close() re-arms the
			// condition so the next block waits again instead of returning at once. If nothing
			// arrives, the state stays DOWNLOAD_START and the default branch handles it.
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-44-:mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-45-:mDownloadState=" + mDownloadState);

			// Only DOWNLOAD_SEND_OK continues. All three branches reset state the same way and,
			// unlike the earlier failures, fire no callback.
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-46-:DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-47-:DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				default:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-48-:default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				}

				return;
			}

			// Second pass: offsets are re-read, and bounds were already checked in the first pass.
			// fileData holds the full entry length even for PAR files.
			for (i = 0; i < fileNum; i++) {

				fileOffSet = (int) (((rawFileData[131 + i * 32] * 256 * 256 * 256) & 0xff000000)
						+ ((rawFileData[130 + i * 32] * 256 * 256) & 0x00ff0000)
						+ ((rawFileData[129 + i * 32] * 256) & 0x0000ff00) + (rawFileData[128 + i * 32] & 0x000000ff));
				fileLen = (int) (((rawFileData[135 + i * 32] * 256 * 256 * 256) & 0xff000000)
						+ ((rawFileData[134 + i * 32] * 256 * 256) & 0x00ff0000)
						+ ((rawFileData[133 + i * 32] * 256) & 0x0000ff00) + (rawFileData[132 + i * 32] & 0x000000ff));
				BluetoothLog.w("BluetoothCommManager",
						"downLoad_old-49-:i=" + i + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);


				fileData = new byte[fileLen];
				for (int j = fileOffSet; j < fileOffSet + fileLen; j++) {
					fileData[j - fileOffSet] = rawFileData[j];
				}

				for (int j = 0; j < 16; j++) {
					fileTypeData[j] = fileData[j];
				}
				type = -1;
				try {
					fileTypeString = new String(fileTypeData, new String("UTF-8"));
					BluetoothLog.w("BluetoothCommManager",
							"downLoad_old-50-:i=" + i + ",fileTypeString=" + fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-51-:i=" + i + ",file is CTRL file");
						type = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-52-:i=" + i + ",file is USER file");
						type = 1;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-53-:i=" + i + ",file is PARA file");
						type = 2;
						if (fileLen > 8192) {
							BluetoothLog.w("BluetoothCommManager", "downLoad_old-54-:i=" + i + ",PARA file--fileLen="
									+ fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							BluetoothLog.w("BluetoothCommManager", "downLoad_old-55-:i=" + i + ",PARA file--fileLen="
									+ fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-56-:i=" + i + ",file is FONT file");
						type = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-57-:i=" + i + ",file is USCFG file");
						type = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-58-:i=" + i + ",file is DBCFG file");
						type = 6;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w("BluetoothCommManager", "downLoad_old-59-:i=" + i + ",file is PROMPT file");
						type = 7;
					} else {
						BluetoothLog.e("BluetoothCommManager",
								"downLoad_old-60-:i=" + i + ",no surport type--0");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;

						mDownloadState = DownLoadState.DOWNLOAD_END;

						new Thread() {
							public void run() {
								if (dlCallback != null)
									dlCallback.onDownloadError(-2);
							}
						}.start();
						return;

					}

				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", 
							"downLoad_old-61-:i=" + i + ",UnsupportedEncodingException--11");
				}

				// Only the first fileLen bytes are sent, which after the 8192 cap can be fewer
				// than fileData holds.
				if(type == 2){
					byte[] par_fileData = new byte[fileLen];
					for (int j = 0; j < fileLen; j++) {
						par_fileData[j] = fileData[j];
					}
					// A nonzero result stops the loop with i at the failing index, so i != fileNum
					// and the failure path below runs.
					ret = downLoadSingleFile(par_fileData,  type, fileLen);
					if (ret != 0){
						break;
					}
				}else{
					ret = downLoadSingleFile(fileData,  type, fileLen);
					if (ret != 0){
						break;
					}
				}
				singleFileTotalFrame = (fileLen + 4096 - 1) / 4096;
				currentDownloadFrame = currentDownloadFrame + singleFileTotalFrame;

			}

		} else {
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-62-: not uns file");
			// Outside a package the CRC covers the whole file, including its 16-byte name.
			CRC16 verify_crc16 = new CRC16();
			data_CRC16 = verify_crc16.getCrc(rawFileData);
			data_CRC16_low = (byte) (data_CRC16 & 0xff);
			data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xff);

			BluetoothLog.w("BluetoothCommManager",
					"downLoad_old-63-:0x70+crc-- data_CRC16 = "
							+ (data_CRC16 & 0xffff) + ",data_CRC16_hi=" + (data_CRC16_hi & 0xff) + ",data_CRC16_low="
							+ (data_CRC16_low & 0xff));
			dataArray.clear();
			byte tmpdata;

			tmpdata = 112;
			dataArray.add(tmpdata);

			tmpdata = data_CRC16_hi;
			dataArray.add(tmpdata);

			tmpdata = data_CRC16_low;
			dataArray.add(tmpdata);
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-64-:downloadSendData failed-");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;

				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						if (dlCallback != null)
							dlCallback.onDownloadError(-3);
					}
				}.start();
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-65-:mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-66-:mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-67-:mDownloadState=" + mDownloadState);
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {

				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-68-:DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-69-:DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				default:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-70-:default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				}
				return;
			}


			// i counts files sent successfully; for a single file it must reach 1 before the
			// finish frame is sent.
			fileNum = 1;
			i = 0;
			currentDownloadFrame = 0;
			isUnsFileDownload = false;

			if (type == 2) {
				if (size > 8192) {
					BluetoothLog.w("BluetoothCommManager", "downLoad_old-71-:PARA file--size=" + size + ",set it to 8192");
					size = 8192;
				} else {
					BluetoothLog.w("BluetoothCommManager", "downLoad_old-72-:PARA file--fileLen=" + size);
				}
				AllFileTotalFrame = (size + 4096 - 1) / 4096;
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-73-:AllFileTotalFrame=" + AllFileTotalFrame);
				byte[] par_fileData = new byte[size];
				for (int k = 0; k < size; k++) {
					par_fileData[k] = rawFileData[k];
				}
				ret = downLoadSingleFile(par_fileData,  type, size);
				if (ret == 0) {
					i++;
				}
			} else {
				AllFileTotalFrame = (size + 4096 - 1) / 4096;
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-74-:AllFileTotalFrame=" + AllFileTotalFrame);
				ret = downLoadSingleFile(rawFileData,  type, size);
				if (ret == 0) {
					i++;
				}

			}
		}
		BluetoothLog.w("BluetoothCommManager", "downLoad_old-75-:fileNum=" + fileNum + ",i=" + i);

		// The finish frame goes out only when every file succeeded.
		if (i == fileNum)
		{
			dataArray.clear();
			for (int k = 0; k < downloadFinishData.length; k++) {
				dataArray.add(downloadFinishData[k]);
			}
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", "downLoad_old-76-:downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;

				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						if (dlCallback != null)
							dlCallback.onDownloadError(-100);
					}
				}.start();
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-77-:mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-78-:mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-79-:mDownloadState=" + mDownloadState);

			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {

				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-80-:DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-81-:DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				default:
					BluetoothLog.e("BluetoothCommManager", "downLoad_old-82-:default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;

					mDownloadState = DownLoadState.DOWNLOAD_END;
					break;
				}
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "downLoad_old-83-:Download successful");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null)
						dlCallback.onDownloadComplete();
				}
			}.start();

			// Only the success path calls closeResource().
			closeResource();
		} else {
			BluetoothLog.w("BluetoothCommManager", "downLoad_old-84-:Download failed--" + i + " files downloaded");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;

			mDownloadState = DownLoadState.DOWNLOAD_END;
		}
	}

	/**
	 * Applies the same reset as the inline failure paths, then reports errorCode on a new thread.
	 */
	private void downloadFailed(final int errorCode) {
		dataArray.clear();
		downloadFlag = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		needWaitDataTimeout = true;

		mDownloadState = DownLoadState.DOWNLOAD_END;
		new Thread() {
			public void run() {
				if (dlCallback != null)
					dlCallback.onDownloadError(errorCode);
			}
		}.start();
	}
}
