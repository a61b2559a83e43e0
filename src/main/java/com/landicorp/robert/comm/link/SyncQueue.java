package com.landicorp.robert.comm.link;

import java.util.LinkedList;

/**
 * A first-in first-out queue between threads; taking from it waits for an element.
 */
public class SyncQueue<T> {
	private final LinkedList<T> mQueue = new LinkedList<T>();

	public synchronized void increase(T item) {
		mQueue.addLast(item);
		notifyAll();
	}

	/**
	 * Waits until an element is there.
	 * 
	 * @return the oldest element, or null when the waiting thread is interrupted
	 */
	public T decrease() {
		return decrease(0);
	}

	/**
	 * @param timeout milliseconds to wait at most; 0 waits without limit
	 * @return the oldest element, or null on timeout or interrupt
	 */
	public synchronized T decrease(long timeout) {
		long deadline = System.currentTimeMillis() + timeout;
		try {
			while (mQueue.isEmpty()) {
				if (timeout == 0) {
					wait();
				} else {
					long left = deadline - System.currentTimeMillis();
					if (left <= 0) {
						return null;
					}
					wait(left);
				}
			}
		} catch (InterruptedException e) {
			return null;
		}
		return mQueue.removeFirst();
	}

	public synchronized void clear() {
		mQueue.clear();
	}

	public synchronized int getCurrentCount() {
		return mQueue.size();
	}
}
