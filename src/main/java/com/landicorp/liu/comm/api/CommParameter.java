package com.landicorp.liu.comm.api;

/**
 * Bluetooth connection parameters with their save and load as XML through CommParamLoader.
 */
public class CommParameter
{
	private static final String STR_COMM_BLUETOOTH_NAME = "bluetooth";

	private BluetoothCommParam mBluetoothCommParam = new BluetoothCommParam();

	private CommParamLoader<BluetoothCommParam> mCommParamLoader = new CommParamLoader<BluetoothCommParam>(STR_COMM_BLUETOOTH_NAME);

	public CommParameter()
	{
	}

	public CommParameter(BluetoothCommParam param)
	{
		mBluetoothCommParam = param;
	}

	public BluetoothCommParam getBluetoothCommParam()
	{
		return mBluetoothCommParam;
	}

	/**
	 * A failed load leaves the parameter null.
	 */
	public synchronized boolean load(String fileUrl)
	{
		mBluetoothCommParam = mCommParamLoader.LoadFromFileSystem(fileUrl);
		return null != mBluetoothCommParam;
	}

	public synchronized boolean save(String fileUrl)
	{
		if (null == mBluetoothCommParam)
			return false;

		return mCommParamLoader.SaveToFileSystem(fileUrl, mBluetoothCommParam);
	}
}
