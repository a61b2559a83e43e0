package com.landicorp.robert.comm.adapter;

/**
 * Searches the communication parameters that work with the attached device.
 *
 * @param <T> the parameter type
 */
public abstract class CommAdapter<T> {

	/**
	 * Events of a search.
	 */
	public interface ICommAdapterListener<T> {
		/**
		 * @param percentage 0 to 1
		 */
		public void onProgress(double percentage);

		public void onInformation(String info, T param);

		/**
		 * @param result 0 on success
		 */
		public void onComplete(int result, T param);
	}

	/**
	 * @return false when the listener cannot be set now
	 */
	public abstract boolean registerAdapterListener(ICommAdapterListener<T> lsn);

	/**
	 * @return false when no search was started
	 */
	public abstract boolean startAdapt();

	public abstract void stopAdapt();
}
