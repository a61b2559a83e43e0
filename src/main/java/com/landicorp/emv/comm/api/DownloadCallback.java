package com.landicorp.emv.comm.api;

/**
 * Events of a firmware download.
 */
public interface DownloadCallback {
	public void onDownloadProgress(int current, int total);

	public void onDownloadComplete();

	public void onDownloadError(int code);
}
