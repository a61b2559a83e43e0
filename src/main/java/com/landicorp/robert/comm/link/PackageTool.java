package com.landicorp.robert.comm.link;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits data into sub-frames (see CommPackage) and joins them again. Data is cut into pieces of
 * at most the pack size, one sub-frame each (one empty sub-frame for no data), numbered from the
 * pack number up by one; every sub-frame but the last has the more flag. A received sub-frame
 * continues the data being joined when it has the same type and the next number; any other
 * sub-frame starts new data. A data (D) sub-frame with the number of the last one taken is a
 * repeat.
 */
public class PackageTool implements IToolPack, IToolPackContext, IToolUnPack {
	private static final int PACK_SIZE_DEFAULT = 256;
	private static final byte TYPE_DATA = 68;

	private static final int UNPACK_COMPLETE = 0;
	private static final int UNPACK_NOT_OVER = -10;
	private static final int UNPACK_REPEAT = -11;

	// pack
	private int mPackSize = PACK_SIZE_DEFAULT;
	private short mPackNum = 0;
	private List<CommPackage> mPacks = new ArrayList<CommPackage>();

	// unpack
	private ByteArrayOutputStream mJoinData = new ByteArrayOutputStream();
	private boolean mJoining = false;
	private byte mJoinType = 0;
	private int mJoinNum = 0;
	private boolean mHaveLastData = false;
	private int mLastDataNum = 0;
	private byte[] mUnpackData = null;

	@Override
	public synchronized void ResetContext() {
		mPackSize = PACK_SIZE_DEFAULT;
		mPackNum = 0;
		mPacks.clear();
		mJoinData.reset();
		mJoining = false;
		mHaveLastData = false;
		mUnpackData = null;
	}

	@Override
	public synchronized void SetPackSize(int size) {
		mPackSize = size;
	}

	@Override
	public synchronized void SetPackNum(short num) {
		mPackNum = num;
	}

	@Override
	public synchronized short GetPackNum() {
		return mPackNum;
	}

	@Override
	public synchronized int PackData(byte packType, byte[] data) {
		mPacks.clear();
		int total = (data == null) ? 0 : data.length;
		int offset = 0;
		short num = mPackNum;
		do {
			int len = Math.min(mPackSize, total - offset);
			int lengthField = len | ((offset + len < total) ? CommPackage.MORE_FLAG : 0);
			byte[] frame = new byte[CommPackage.HEAD_LENGTH + len + 2];
			frame[0] = 0x02;
			frame[1] = packType;
			frame[2] = (byte) (num >> 8);
			frame[3] = (byte) num;
			frame[4] = (byte) (lengthField >> 8);
			frame[5] = (byte) lengthField;
			if (len > 0) {
				System.arraycopy(data, offset, frame, CommPackage.HEAD_LENGTH, len);
			}
			frame[frame.length - 2] = lrc(frame, frame.length - 2);
			frame[frame.length - 1] = 0x03;
			mPacks.add(new CommPackage(frame));
			mPackNum = num;
			num++;
			offset += len;
		} while (offset < total);
		return mPacks.size();
	}

	@Override
	public synchronized CommPackage GetPackByIndex(int index) {
		return mPacks.get(index);
	}

	@Override
	public synchronized int AddPack(CommPackage pack) {
		byte[] frame = pack.getPackData();
		int check = checkFrame(frame);
		if (check != 0) {
			return check;
		}
		byte type = pack.getFrameType();
		int num = pack.getFrameNumber() & 0xFFFF;
		if (type == TYPE_DATA && mHaveLastData && num == mLastDataNum) {
			return UNPACK_REPEAT;
		}
		if (!(mJoining && type == mJoinType && num == ((mJoinNum + 1) & 0xFFFF))) {
			mJoinData.reset();
		}
		mJoinData.write(frame, CommPackage.HEAD_LENGTH, pack.getFrameLength());
		mJoining = pack.hasMore();
		mJoinType = type;
		mJoinNum = num;
		if (type == TYPE_DATA) {
			mHaveLastData = true;
			mLastDataNum = num;
		}
		if (mJoining) {
			mUnpackData = null;
			return UNPACK_NOT_OVER;
		}
		mUnpackData = mJoinData.toByteArray();
		mJoinData.reset();
		return UNPACK_COMPLETE;
	}

	@Override
	public synchronized byte[] UnPackData() {
		return mUnpackData;
	}

	/**
	 * @return 0, or -1 STX, -2 length, -3 frame type, -4 LRC, -5 ETX
	 */
	private static int checkFrame(byte[] frame) {
		if (frame == null || frame.length == 0 || frame[0] != 0x02) {
			return -1;
		}
		if (frame.length < CommPackage.HEAD_LENGTH + 2) {
			return -2;
		}
		boolean known = false;
		for (byte t : CommPackage.COMMPACKTYPE) {
			known |= (t == frame[1]);
		}
		if (!known) {
			return -3;
		}
		int len = new CommPackage(frame).getFrameLength();
		if (frame.length != CommPackage.HEAD_LENGTH + len + 2) {
			return -2;
		}
		if (lrc(frame, frame.length - 2) != frame[frame.length - 2]) {
			return -4;
		}
		if (frame[frame.length - 1] != 0x03) {
			return -5;
		}
		return 0;
	}

	/**
	 * XOR of the bytes from the type up to end (exclusive).
	 */
	private static byte lrc(byte[] frame, int end) {
		byte lrc = 0;
		for (int i = 1; i < end; i++) {
			lrc ^= frame[i];
		}
		return lrc;
	}
}
